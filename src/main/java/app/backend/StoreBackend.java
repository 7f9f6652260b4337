package app.backend;

/**
 * The storage that a ConfigStore is given.
 */
public interface StoreBackend {
}
