/*
 * Checks a 13-digit identity number two ways: its first six digits must parse as a real yyMMdd
 * date, and all thirteen digits must pass a Luhn check; isValid needs both.
 */
package com.brinorio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * South African identity numbers: YYMMDD date of birth, four digits, citizenship, one digit and a
 * Luhn check digit.
 */
public class IdUtils {
    public static class IdComponents {
        private final Date dateOfBirth;
        private final boolean checksumValid;

        IdComponents(Date dateOfBirth, boolean checksumValid) {
            this.dateOfBirth = dateOfBirth;
            this.checksumValid = checksumValid;
        }

        public boolean isValid() {
            return dateOfBirth != null && checksumValid;
        }
    }

    public static IdComponents parse(String id) {
        // Null, or anything other than exactly 13 ASCII digits, fails before any parsing.
        if (id == null || !id.matches("[0-9]{13}")) {
            return new IdComponents(null, false);
        }
        Date dateOfBirth;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
            // Non-lenient parsing rejects a month of 13 instead of rolling it into the next year.
            format.setLenient(false);
            dateOfBirth = format.parse(id.substring(0, 6));
        } catch (ParseException e) {
            dateOfBirth = null;
        }
        return new IdComponents(dateOfBirth, luhnValid(id));
    }

    private static boolean luhnValid(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            // Counting from the right, every second digit is doubled, starting with the one before
            // the check digit; a result over 9 has 9 taken off, so 7 gives 14, then 5.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
