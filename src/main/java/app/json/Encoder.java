/*
 * The shared shape of object and value encoders; C selects the kind of context.
 */
package app.json;

import java.io.IOException;

/**
 * Writes one value of type T into a context.
 */
public interface Encoder<T, C> {
    void encode(T value, C context) throws IOException;
}
