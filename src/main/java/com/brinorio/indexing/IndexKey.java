package com.brinorio.indexing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The key of an object in one index: the JSON-form values of the index's fields. Its encoding
 * compares byte by byte (as SQLite compares BLOBs) in the order of the values: null first, then
 * booleans, numbers (all as doubles, so 2 and 2.0 are one key), text, and anything else as text.
 * Each value is self-delimiting, so a key for the first fields is a prefix of the full key.
 */
public class IndexKey {
    private static final int NULL = 1, BOOLEAN = 2, NUMBER = 3, TEXT = 4, OTHER = 5;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final List<Object> values;

    public IndexKey(List<Object> values) {
        this.values = values;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                out.write(NULL);
            } else if (value instanceof Boolean) {
                out.write(BOOLEAN);
                out.write((Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                out.write(NUMBER);
                // Adding 0.0 makes -0.0 into 0.0. Flipping the sign bit of positives and every bit
                // of negatives puts the bits in number order.
                long bits = Double.doubleToLongBits(((Number) value).doubleValue() + 0.0);
                bits ^= bits < 0 ? -1L : Long.MIN_VALUE;
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) (bits >>> shift));
                }
            } else {
                out.write(value instanceof String ? TEXT : OTHER);
                // Text ends with 0 0; a 0 inside it is written 0 FF, so it sorts after the end.
                for (byte b : String.valueOf(value).getBytes(UTF8)) {
                    out.write(b);
                    if (b == 0) {
                        out.write(0xFF);
                    }
                }
                out.write(0);
                out.write(0);
            }
        }
        return out.toByteArray();
    }
}
