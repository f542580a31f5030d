/*
 * Validates, salts, hashes and checks numeric PINs with PBKDF2. A caller creates a salt with
 * newSalt, stores hash(pin, salt) beside it, and later passes both to matches. matches rehashes
 * the candidate and compares hex strings without stopping at the first differing character.
 */
package com.garvatia.app.core;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PBKDF2 PIN helper; stored outputs use a random salt. */
public final class Pin {
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private Pin() {}

    /** Return true when a candidate is four to six decimal digits. */
    public static boolean valid(String candidate) {
        if (candidate == null) return false;
        int length = candidate.length();
        // For example "1234" and "123456" pass, while "123" or "12a4" fail; Character.isDigit also
        // accepts non-ASCII digits.
        if (length < 4 || length > 6) return false;
        for (int i = 0; i < length; i++) if (!Character.isDigit(candidate.charAt(i))) return false;
        return true;
    }

    /** Generate a hex salt from a cryptographically secure random source. */
    public static String newSalt() {
        // 16 random bytes become a 32-character lowercase hex string.
        byte[] value = new byte[16];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    /** Hash a PIN with PBKDF2WithHmacSHA1; returns an empty string on failure. */
    public static String hash(String candidate, String salt) {
        try {
            // The UTF-8 bytes of the salt's hex text feed the derivation; the 256-bit key becomes
            // 64 hex characters.
            PBEKeySpec spec = new PBEKeySpec(candidate.toCharArray(), salt.getBytes("UTF-8"), ITERATIONS, KEY_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return hex(factory.generateSecret(spec).getEncoded());
        } catch (Exception ignored) {
            // Callers get an empty string instead of an exception when the algorithm or encoding
            // is unavailable.
            return "";
        }
    }

    /** Compare with fixed-cost equality. Null input never matches. */
    public static boolean matches(String candidate, String salt, String expected) {
        if (candidate == null || salt == null || expected == null) return false;
        return constantEquals(hash(candidate, salt), expected);
    }

    private static boolean constantEquals(String first, String second) {
        // Every character difference is ORed into delta, so the loop runs the full length wherever
        // the strings first differ.
        if (first.length() != second.length()) return false;
        int delta = 0;
        for (int i = 0; i < first.length(); i++) delta |= first.charAt(i) ^ second.charAt(i);
        return delta == 0;
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // Masking with 0x0f drops sign extension, so byte -1 becomes "ff".
            out.append(Character.forDigit((b >> 4) & 0x0f, 16));
            out.append(Character.forDigit(b & 0x0f, 16));
        }
        return out.toString();
    }
}
