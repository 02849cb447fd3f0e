/*
 * Holds shared singleton instances of the built-in value types, maps type names to them, and
 * checks strings against a StringType.Format. The three lookup methods each map a fixed set of
 * names to those singletons and return null for any other name. They differ in which names they
 * accept and in which date instance "date" gives. validateString is the entry point for string
 * checks: it picks one checker by format, and each checker returns one ValidationError, or null
 * when the text passes.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;
import com.brinorio.util.IdUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

public abstract class Primitive<T> extends Type<T> {

    public static final StringType STRING = new StringType();
    public static final IntegerType INT = new IntegerType();
    public static final DecimalType DECIMAL = new DecimalType();
    public static final LocationType LOCATION = new LocationType();
    /**
     * DATE and DATE_DAY are separate instances of one class that differ only in their constructor
     * flag, and the lookup methods choose between them.
     */
    public static final DateType DATE = new DateType(false);
    public static final DateType DATE_DAY = new DateType(true);
    public static final DateTimeType DATETIME = new DateTimeType();
    public static final AttachmentType PHOTO = new AttachmentType("image/jpeg");
    public static final AttachmentType SIGNATURE = new AttachmentType("image/svg+xml");

    /**
     * Case-insensitive email pattern: a local part of letters, digits and the listed symbols,
     * possibly in dot-separated runs, then @, then one or more dot-terminated labels and a final
     * label; a label may contain hyphens but may not begin or end with one.
     */
    private static final Pattern rfc2822 = Pattern.compile(
            "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE
    );


    protected Primitive(Class<T> klass) {
        super(klass);
    }

    /**
     * Returns the type with the given name
     */
    public static Primitive getTypeOld(String name) {
        // Accepts "decimal", "int" and "string"; a null name throws NullPointerException from
        // equals.
        return
                name.equals("date") ? DATE :
                        name.equals("datetime") ? DATETIME :
                                name.equals("decimal") ? DECIMAL :
                                        name.equals("int") ? INT :
                                                name.equals("string") ? STRING :
                                                        name.equals("location") ? LOCATION : null;
    }


    public static Primitive getType(String name) {
        // Accepts "number", "integer" and "text", and gives DATE_DAY rather than DATE for "date".
        return
                name.equals("date") ? DATE_DAY :
                        name.equals("datetime") ? DATETIME :
                                name.equals("number") ? DECIMAL :
                                        name.equals("integer") ? INT :
                                                name.equals("text") ? STRING :
                                                        name.equals("location") ? LOCATION :
                                                                null;
    }

    public static Primitive getType3_0(String name) {
        // Takes "decimal" and DATE as getTypeOld does, but "integer" and "text" as getType does.
        return
                name.equals("date") ? DATE :
                        name.equals("datetime") ? DATETIME :
                                name.equals("decimal") ? DECIMAL :
                                        name.equals("integer") ? INT :
                                                name.equals("text") ? STRING :
                                                        name.equals("location") ? LOCATION : null;
    }

    public static ValidationError validatePhoneNumber(String number, StringType.Format format) {
        try {
            // Only whether the parse succeeds matters: any text BigInteger rejects, including the
            // empty string, fails here, while a leading sign is still accepted.
            new BigInteger(number);
        } catch (NumberFormatException e) {
            return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER);
        }

        // "0821234567" passes; "821234567" fails the start check, and "082123456" fails the length
        // check.
        if (format == StringType.Format.PHONE_NUMBER_ZA_CELL) {
            if (!number.startsWith("0"))
                return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER_START);
            if (number.length() != 10)
                return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER_DIGITS);
        }
        return null;
    }

    public static ValidationError validateEmailAddress(String email) {
        return rfc2822.matcher(email).matches() ? null : new ValidationError(ValidationError.ValidationType.INVALID_EMAIL);
    }

    public static ValidationError validateNumericString(String text, StringType.Format format) {
        // Unlike the phone check, empty text skips the integer parse; an empty SOUTH_AFRICAN_ID
        // still fails below on length.
        if (text.length() > 0) {
            try {
                new BigInteger(text);
            } catch (NumberFormatException e) {
                return new ValidationError(ValidationError.ValidationType.INVALID_NUMBER);
            }
        }

        if (format == StringType.Format.SOUTH_AFRICAN_ID) {
            if (text.length() != 13)
                return new ValidationError(ValidationError.ValidationType.INVALID_ID_DIGITS);
            IdUtils.IdComponents result = IdUtils.parse(text);
            if (!result.isValid())
                return new ValidationError(ValidationError.ValidationType.INVALID_ID);
        }
        return null;
    }

    public static ValidationError validateDecimalString(String text, StringType.Format format) {
        if (text.length() > 0)
            try {
                new BigDecimal(text);
            } catch (NumberFormatException e) {
                return new ValidationError(ValidationError.ValidationType.INVALID_NUMBER);
            }
        return null;
    }

    public static ValidationError validateString(String text, StringType.Format format) {
        // Phone formats are tested first because they also report isInteger; if they were tested
        // later, a phone would go to validateNumericString and miss the cell-number rules. Formats
        // that match no branch, such as PLAIN, return null.
        return format.isPhone() ? validatePhoneNumber(text, format) :
                format.isInteger() ? validateNumericString(text, format) :
                        format.isDecimal() ? validateDecimalString(text, format) :
                                format == StringType.Format.EMAIL ? validateEmailAddress(text) : null;
    }

}
