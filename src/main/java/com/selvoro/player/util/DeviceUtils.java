package com.selvoro.player.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class DeviceUtils {

    /**
     * Creates a unique device identifier from the Android id, the manufacturer
     * and the model.
     *
     * @param context the context used to read the Android id.
     * @return the hex encoded MD5 digest of the identifier.
     */
    public static String getDeviceId(Context context) {
        // A missing Android id concatenates as the text "null", so the digest still gets computed.
        final String androidId = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
        
        final String manufacturer = Build.MANUFACTURER + Build.MODEL;
        // getBytes() uses the platform charset; the 16-byte MD5 always encodes to 32 lowercase hex
        // characters.
        return new String(Hex.encodeHex(DigestUtils.md5((androidId+manufacturer).getBytes())));
    }

    /**
     * Turns the first character of a string to upper case.
     *
     * @param value the string to capitalize.
     * @return the capitalized value, or an empty string for null or empty input.
     */
    public static String capitalize(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }

        char first = value.charAt(0);
        // An already upper-case first letter returns the same string; "abc" becomes "Abc".
        return (Character.isUpperCase(first)) ? value
                : Character.toUpperCase(first) + value.substring(1);
    }
}
