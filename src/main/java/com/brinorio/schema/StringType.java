/*
 * Text type refined by a Format that decides which extra validation applies. Formats are looked up
 * from two string keys, a spec and a subtype, through maps built once from the enum. An unknown
 * key falls back to PLAIN, and a null key gives the shared Primitive.STRING instance. validate
 * adds at most one format error to the base result, and valueToString treats a numeric format
 * string as a minimum width.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringType extends Primitive<String> {
    private static Map<String, Format> SPEC_MAPPING = new HashMap<String, Format>();
    private static Map<String, Format> SUBTYPE_MAPPING = new HashMap<String, Format>();
    private final Format format;

    static {
        for (Format format : Format.values()) {
            if (format.spec != null)
                SPEC_MAPPING.put(format.spec, format);
            if (format.subtype != null)
                SUBTYPE_MAPPING.put(format.subtype, format);
        }
    }

    protected StringType() {
        this(Format.PLAIN);
    }

    protected StringType(Format format) {
        super(String.class);
        this.format = format == null ? Format.PLAIN : format;
    }

    @Override
    public String getName() {
        // The name is "text" whatever the format, so a name alone cannot tell formats apart.
        return "text";
    }

    public static StringType get() {
        return Primitive.STRING;
    }

    public Format getFormat() {
        return format;
    }

    public static StringType withSpec(String typeSpec) {
        // One word can select different formats: withSpec("number") gives SIGNED_NUMBER, while
        // withSubtype("number") gives UNSIGNED_NUMBER.
        return typeSpec == null ? get() : new StringType(SPEC_MAPPING.get(typeSpec));
    }

    public static StringType withSubtype(String subtype) {
        return subtype == null ? get() : new StringType(SUBTYPE_MAPPING.get(subtype));
    }

    @Override public List<ValidationError> validate(String value) {
        List<ValidationError> parent = super.validate(value);
        List<ValidationError> list;
        ValidationError error = Primitive.validateString(value, format);
        if (error != null) {
            // The base list may be immutable, since Type.validate returns Collections.emptyList,
            // so the error is added to a copy.
            list = new ArrayList<ValidationError>(parent);
            list.add(error);
        } else {
            list = parent;
        }
        return list;
    }

    @Override
    protected String valueToString(String value, String format) {
        if (format != null && format.length() > 0) {
            // With format "6", "abc" becomes "abc" followed by three spaces; a non-numeric format
            // pads to 0 and leaves the value unchanged, and longer values are never cut.
            int padding = safeParseNumber(format, 0);
            value = padRight(value, ' ', padding);
        }
        return value;
    }

    @Override
    public Object asJSONImplementation(String value) {
        return value;
    }

    @Override
    protected String fromJSONImplementation(Object value) {
        return (String) value;
    }

    protected static String padRight(String value, char padCharacter, int minimumLength) {
        while (value.length() < minimumLength) {
            value += padCharacter;
        }
        return value;
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder v = Message.Value.newBuilder();
        v.setType(Message.Value.Type.TEXT);
        v.setText((String) value);
        return v.build();
    }

    @Override
    public String toString() {
        return "String";
    }

    /**
     * The constructor arguments are, in order, the subtype, the spec and the integer flag.
     */
    public enum Format {
        PLAIN(null, "text", false),
        EMAIL("email", "text.email", false),
        ADDRESS("address", "text.address", false),
        NAME("name", "text.name", false),
        URL("url", "text.url", false),
        PARAGRAPH("paragraph", "text.paragraph", false),
        SIGNED_NUMBER("signed-number", "number", true),
        UNSIGNED_NUMBER("number", null, true),
        SOUTH_AFRICAN_ID("south-african-id", "number.za_id", true),
        PHONE_NUMBER("phone-number", "phone", true),
        PHONE_NUMBER_ZA_CELL(null, "phone.za_cell", true),
        DECIMAL_NUMBER("decimal-number", "decimal", false),
        PASSWORD("password", "password", false),
        ;

        private final String subtype;
        private final String spec;
        private final boolean integer;

        Format(String subtype, String spec, boolean integer) {
            this.subtype = subtype;
            this.spec = spec;
            this.integer = integer;
        }

        public boolean isInteger() {
            return integer;
        }

        public boolean isDecimal() {
            return this == DECIMAL_NUMBER;
        }

        public boolean isPhone() {
            return this == PHONE_NUMBER || this == PHONE_NUMBER_ZA_CELL;
        }

        public boolean isUnsignedNumber() {
            return isPhone() || this == UNSIGNED_NUMBER || this == SOUTH_AFRICAN_ID;
        }

        /**
         * True for SIGNED_NUMBER and DECIMAL_NUMBER only: the phone and ID formats are integer but
         * also unsigned.
         */
        public boolean isSignedNumber() {
            return (isInteger() || isDecimal()) && !isUnsignedNumber();
        }
    }

}
