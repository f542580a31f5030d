/*
 * Keeps the login tokens and phone number in the private "auth" SharedPreferences, with both
 * tokens encrypted by an AES-GCM key held in AndroidKeyStore under one alias. save encrypts and
 * writes the values, token and refreshToken read and decrypt them, and both paths get the key
 * through key(), which creates the key on first use. Every encrypt or decrypt failure is
 * swallowed. Reads return null, and a failed save drops the stored access token, so callers see a
 * logged-out state instead of an exception.
 */
package com.garvatia.app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** JWT 加密落盘（SharedPreferences），密钥存于 AndroidKeyStore。 */
public final class TokenStore {
    private static final String PREFS = "auth";
    private static final String KEY_TOKEN = "token_enc";
    private static final String KEY_REFRESH = "refresh_enc";
    /**
     * Nothing in this class writes this entry; save and clear only delete it.
     */
    private static final String KEY_TOKEN_PLAIN = "token_plain";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ALIAS = "garvatia_token_key";

    private final Context context;

    public TokenStore(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(String accessToken, String refreshToken, String phone) {
        SharedPreferences.Editor editor = prefs().edit();
        try {
            // A null access token makes encrypt throw, which lands in the catch below and clears
            // the stored token.
            editor.putString(KEY_TOKEN, encrypt(accessToken)).remove(KEY_TOKEN_PLAIN);
            if (refreshToken != null && !refreshToken.isEmpty()) {
                editor.putString(KEY_REFRESH, encrypt(refreshToken));
            } else {
                editor.remove(KEY_REFRESH);
            }
        } catch (Exception ignored) {
            // Encryption failed, so the old access token is removed rather than left behind by
            // this save; the phone below is still written.
            editor.remove(KEY_TOKEN).remove(KEY_TOKEN_PLAIN);
        }
        if (phone != null) editor.putString(KEY_PHONE, phone);
        editor.apply();
    }

    public String token() {
        String stored = prefs().getString(KEY_TOKEN, null);
        if (stored == null) return null;
        try {
            return decrypt(stored);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Refresh token，与 access token 一同加密保存。 */
    public String refreshToken() {
        String stored = prefs().getString(KEY_REFRESH, null);
        if (stored == null) return null;
        try {
            return decrypt(stored);
        } catch (Exception ignored) {
            return null;
        }
    }

    public String phone() {
        return prefs().getString(KEY_PHONE, null);
    }

    public boolean hasToken() {
        // True only when a stored value decrypts to a non-empty string, so a stored but
        // undecryptable token counts as absent.
        String t = token();
        return t != null && !t.isEmpty();
    }

    public void clear() {
        prefs().edit().remove(KEY_TOKEN).remove(KEY_TOKEN_PLAIN).remove(KEY_REFRESH).remove(KEY_PHONE).apply();
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before aliases can be queried, and AndroidKeyStore takes no
        // input stream.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Because randomized encryption is required, the keystore picks the IV itself, which is
        // why encrypt reads it back with getIV instead of supplying one.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The stored blob is the IV followed by the ciphertext and the 16-byte GCM tag, and
        // decrypt expects a 12-byte IV. For example, a 20-byte token gives 12 + 20 + 16 = 48
        // bytes, which is 64 Base64 characters.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        byte[] blob = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
        return Base64.encodeToString(blob, Base64.NO_WRAP);
    }

    private String decrypt(String encoded) throws Exception {
        byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
        // A blob shorter than the IV cannot hold a ciphertext, so it reads as no token. A wrong
        // key or altered bytes instead fail the GCM tag check in doFinal, which the callers also
        // turn into null.
        if (blob.length < 12) return null;
        byte[] iv = new byte[12];
        byte[] encrypted = new byte[blob.length - iv.length];
        System.arraycopy(blob, 0, iv, 0, iv.length);
        System.arraycopy(blob, iv.length, encrypted, 0, encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), "UTF-8");
    }
}
