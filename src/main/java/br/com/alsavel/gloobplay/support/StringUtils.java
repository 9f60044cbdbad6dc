/*
 * Null-tolerant emptiness checks, case-insensitive comparison and URL form encoding.
 */
package br.com.alsavel.gloobplay.support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {


    public static String plain(String string) {
        // Lowercases with the default locale, then trims; throws on null.
        return string.toLowerCase().trim();
    }

    public static boolean equals(String fistString, String secondString) {
        // Two empty strings therefore compare as unequal.
        if (isNullOrEmpty(fistString) || isNullOrEmpty(secondString)) {
            return false;
        }

        return plain(fistString).equals(plain(secondString));
    }

    public static boolean isNullOrEmpty(String string) {
        return (string == null || string.isEmpty());
    }

    public static String encodeForUrl(String string) {
        String url = "";
        try {
            // Form encoding, so a space becomes "+".
            url = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
}
