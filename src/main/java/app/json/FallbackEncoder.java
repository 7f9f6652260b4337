/*
 * Always throws EncodingException with the value's canonical class name, as the StringBuilder case
 * in JsonValueWriterTest expects.
 */
package app.json;

import com.google.firebase.encoders.EncodingException;

/**
 * Used for objects that have no registered encoder: there is no way to write them.
 */
public final class FallbackEncoder implements ObjectEncoder<Object> {
    @Override
    public void encode(Object value, ObjectEncoderContext context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
