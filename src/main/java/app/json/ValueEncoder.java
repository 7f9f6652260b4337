package app.json;

/**
 * Writes an object as one bare value.
 */
public interface ValueEncoder<T> extends Encoder<T, ValueEncoderContext> {
}
