package app.json;

/**
 * Writes an object's fields; the JSON writer adds the braces around them.
 */
public interface ObjectEncoder<T> extends Encoder<T, ObjectEncoderContext> {
}
