/*
 * Encodes bytes as standard Base64 on one line, with no line breaks.
 */
package com.brinorio;

import android.util.Base64;

public class Encoding {
    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
