/*
 * Streams Java values as JSON through Android's JsonWriter. It serves both as the context that
 * field-by-field object encoders write into and as the context for bare value encoders.
 * encodeValue picks a form by runtime type: null, numbers, Base64 text for byte arrays, JSON
 * arrays for other arrays and collections, objects for String-keyed maps, then registered object
 * encoders, value encoders, a fallback encoder, and enums last. encodeField writes a name and then
 * calls encodeValue, and the two recurse into each other for nested data. Every write goes to one
 * shared JsonWriter, so calls must come in the order JSON needs: inside an object, a name before
 * each value.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {
    public final JsonWriter writer;
    /**
     * Looked up by the value's exact runtime class, so a subclass does not match an entry
     * registered for its parent.
     */
    public final Map objectEncoders;
    public final Map valueEncoders;
    /**
     * Used for any non-enum value with no registered encoder; encodeValue wraps its output in an
     * object.
     */
    public final ObjectEncoder fallbackEncoder;
    /**
     * When true, encodeField drops a null member entirely, name included; when false it writes the
     * name with a JSON null.
     */
    public final boolean ignoreNulls;
    /**
     * Final and set true in the constructor, so checkOpen passes for the life of this instance.
     */
    public final boolean open;

    public JsonValueWriter(Writer output, HashMap objectEncoders, HashMap valueEncoders, FallbackEncoder fallbackEncoder, boolean ignoreNulls) {
        this.open = true;
        this.writer = new JsonWriter(output);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, Object value) throws IOException {
        // Object values go through encodeField, so ignoreNulls applies to them; the primitive
        // overloads below always write their name.
        return encodeField(value, fieldDescriptor.name);
    }

    @Override
    public final ValueEncoderContext add(String value) throws IOException {
        // Writes a bare value with no name, as a value encoder needs.
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, int value) throws IOException {
        String fieldName = fieldDescriptor.name;
        checkOpen();
        JsonWriter jsonWriter = writer;
        // The name must come before the value: JsonWriter throws IllegalStateException for a value
        // inside an object that has no pending name.
        jsonWriter.name(fieldName);
        checkOpen();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean value) throws IOException {
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, long value) throws IOException {
        String fieldName = fieldDescriptor.name;
        checkOpen();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(fieldName);
        checkOpen();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, double value) throws IOException {
        String fieldName = fieldDescriptor.name;
        checkOpen();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(fieldName);
        checkOpen();
        // A non-lenient JsonWriter throws IllegalArgumentException here for NaN or infinite
        // values.
        jsonWriter.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, boolean value) throws IOException {
        String fieldName = fieldDescriptor.name;
        checkOpen();
        JsonWriter jsonWriter = writer;
        jsonWriter.name(fieldName);
        checkOpen();
        jsonWriter.value(value);
        return this;
    }

    public final JsonValueWriter encodeValue(Object value) throws IOException {
        String fieldName;
        JsonWriter jsonWriter = writer;
        // Array and collection elements reach here, so their nulls are kept as JSON null even when
        // ignoreNulls is true.
        if (value == null) {
            jsonWriter.nullValue();
            return this;
        }
        // Any Number, boxed or not, is written through its toString form.
        if (value instanceof Number) {
            jsonWriter.value((Number) value);
            return this;
        }
        int i = 0;
        if (value.getClass().isArray()) {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                checkOpen();
                // A byte[] becomes one Base64 string without line breaks, not a JSON array; for
                // example, bytes 1, 2, 3 give "AQID".
                jsonWriter.value(Base64.encodeToString(bytes, Base64.NO_WRAP));
            } else {
                // The loops below share i, which starts at 0; primitive elements are written
                // directly, and reference elements recurse.
                jsonWriter.beginArray();
                if (value instanceof int[]) {
                    int[] ints = (int[]) value;
                    int length = ints.length;
                    while (i < length) {
                        jsonWriter.value(ints[i]);
                        i++;
                    }
                } else if (value instanceof long[]) {
                    long[] longs = (long[]) value;
                    int length = longs.length;
                    while (i < length) {
                        long element = longs[i];
                        checkOpen();
                        jsonWriter.value(element);
                        i++;
                    }
                } else if (value instanceof double[]) {
                    double[] doubles = (double[]) value;
                    int length = doubles.length;
                    while (i < length) {
                        jsonWriter.value(doubles[i]);
                        i++;
                    }
                } else if (value instanceof boolean[]) {
                    boolean[] booleans = (boolean[]) value;
                    int length = booleans.length;
                    while (i < length) {
                        jsonWriter.value(booleans[i]);
                        i++;
                    }
                } else if (value instanceof Number[]) {
                    Number[] numbers = (Number[]) value;
                    int length = numbers.length;
                    while (i < length) {
                        encodeValue(numbers[i]);
                        i++;
                    }
                } else {
                    // Any other reference array, such as String[] or int[][], lands here; each
                    // element recurses, so int[][] {{1},{2}} becomes [[1],[2]].
                    Object[] objects = (Object[]) value;
                    int length = objects.length;
                    while (i < length) {
                        encodeValue(objects[i]);
                        i++;
                    }
                }
                jsonWriter.endArray();
            }
            return this;
        }
        if (value instanceof Collection) {
            Collection collection = (Collection) value;
            jsonWriter.beginArray();
            // Elements are written in the collection's iteration order.
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                encodeValue(it.next());
            }
            jsonWriter.endArray();
            return this;
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            jsonWriter.beginObject();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                try {
                    // A non-String key fails this cast, and the ClassCastException is turned into
                    // an EncodingException that names the key and its type.
                    fieldName = (String) key;
                    encodeField(entry.getValue(), fieldName);
                } catch (ClassCastException e) {
                    String message = String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass());
                    throw new EncodingException(message, e);
                }
            }
            jsonWriter.endObject();
            return this;
        }
        // A match is written as a JSON object whose members the encoder adds through the
        // add(FieldDescriptor, ...) overloads.
        Encoder objectEncoder = (ObjectEncoder) objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            jsonWriter.beginObject();
            objectEncoder.encode(value, this);
            jsonWriter.endObject();
            return this;
        }
        Encoder valueEncoder = (ValueEncoder) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            // A value encoder writes one bare value with no object wrapper, using the name-less
            // add methods.
            valueEncoder.encode(value, this);
            return this;
        }
        if (!(value instanceof Enum)) {
            jsonWriter.beginObject();
            fallbackEncoder.encode(value, this);
            jsonWriter.endObject();
            return this;
        }
        // IntEnum constants are written as their number; other enums are written as their constant
        // name, so a constant RED becomes "RED".
        if (value instanceof IntEnum) {
            int number = ((IntEnum) value).getValue();
            checkOpen();
            jsonWriter.value(number);
            return this;
        }
        String name = ((Enum) value).name();
        checkOpen();
        jsonWriter.value(name);
        return this;
    }

    public final JsonValueWriter encodeField(Object value, String name) throws IOException {
        // With nulls kept, the name is always written first, and a null value becomes JSON null.
        if (!ignoreNulls) {
            checkOpen();
            JsonWriter jsonWriter = writer;
            jsonWriter.name(name);
            if (value == null) {
                jsonWriter.nullValue();
            } else {
                encodeValue(value);
            }
            return this;
        }
        // With ignoreNulls set, a null member writes nothing, not even its name.
        if (value == null) {
            return this;
        }
        checkOpen();
        writer.name(name);
        encodeValue(value);
        return this;
    }

    /**
     * Guard run before writes; it throws IllegalStateException once open is false.
     */
    public final void checkOpen() {
        if (!open) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}
