/*
 * Drives JsonValueWriter with a small set of encoders and checks the exact JSON it writes for each
 * kind of value. It also checks how ignoreNulls drops null fields, and the errors for non-String
 * map keys and for types with no encoder.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonValueWriterTest {
    static final class Point {
        final int x;
        final String label;

        Point(int x, String label) {
            this.x = x;
            this.label = label;
        }
    }

    enum Color { RED }

    enum Level implements IntEnum {
        HIGH;

        @Override
        public int getValue() {
            return 5;
        }
    }

    /**
     * Only Point, String and Boolean get encoders here; the expected output shows numbers, arrays,
     * maps and enums written without one.
     */
    private static String write(Object value, boolean ignoreNulls) throws IOException {
        HashMap<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        objectEncoders.put(Point.class, (ObjectEncoder<Point>) (point, context) ->
                context.add(new FieldDescriptor("x"), point.x).add(new FieldDescriptor("label"), point.label));
        HashMap<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
        valueEncoders.put(String.class, (ValueEncoder<String>) (text, context) -> context.add(text));
        valueEncoders.put(Boolean.class, (ValueEncoder<Boolean>) (flag, context) -> context.add(flag));
        StringWriter out = new StringWriter();
        JsonValueWriter writer = new JsonValueWriter(out, objectEncoders, valueEncoders, new FallbackEncoder(), ignoreNulls);
        writer.encodeValue(value);
        // The output is read only after the writer is flushed, since it may still hold buffered
        // text.
        writer.writer.flush();
        return out.toString();
    }

    @Test
    public void writesEachKindOfValue() throws IOException {
        // A LinkedHashMap keeps insertion order, so the expected string can list the keys in a
        // fixed order.
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("number", 1.5);
        all.put("ints", new int[] {1, 2});
        all.put("bytes", new byte[] {1, 2, 3});
        all.put("boxed", new Integer[] {4, null});
        all.put("list", Arrays.asList("a", true));
        all.put("point", new Point(3, null));
        all.put("color", Color.RED);
        all.put("level", Level.HIGH);
        all.put("none", null);
        // byte[] becomes a quoted string rather than an array, while other primitive and boxed
        // arrays become JSON arrays that keep null; Color.RED is written by name, Level.HIGH by
        // getValue as 5.
        assertEquals("{\"number\":1.5,\"ints\":[1,2],\"bytes\":\"AQID\",\"boxed\":[4,null],\"list\":[\"a\",true],"
                + "\"point\":{\"x\":3,\"label\":null},\"color\":\"RED\",\"level\":5,\"none\":null}",
                write(all, false));
        Map<String, Object> withNulls = new LinkedHashMap<>();
        withNulls.put("point", new Point(3, null));
        withNulls.put("skipped", null);
        withNulls.put("longs", new long[0]);
        // With ignoreNulls, null fields and null map entries are left out entirely, while an empty
        // long[] still writes [].
        assertEquals("{\"point\":{\"x\":3},\"longs\":[]}", write(withNulls, true));
    }

    @Test
    public void refusesNonStringKeysAndUnknownTypes() {
        Map<Object, Object> numbered = new HashMap<>();
        // An Integer key makes the whole write fail with EncodingException.
        numbered.put(1, "one");
        EncodingException key = assertThrows(EncodingException.class, () -> write(numbered, false));
        assertTrue(key.getMessage().startsWith("Only String keys"));
        // StringBuilder has no encoder, so FallbackEncoder's message names its class.
        EncodingException unknown = assertThrows(EncodingException.class,
                () -> write(Map.of("thread", new StringBuilder()), false));
        assertTrue(unknown.getMessage().contains("java.lang.StringBuilder"));
    }
}
