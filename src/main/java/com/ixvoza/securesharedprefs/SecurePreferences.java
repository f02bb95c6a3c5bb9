package com.ixvoza.securesharedprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preferences whose values are stored AES-encrypted. The AES key is derived from the key
 * that {@link CryptoHelper} keeps in the key store; it is fetched on each read or write, not in
 * init, so nothing touches the key store until a value is used.
 */
public class SecurePreferences {

    private static final String TAG = SecurePreferences.class.getSimpleName();
    private static final String PREFS_NAME = "secure_prefs";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Set only by init; getSharedInstance returns null until init has run.
     */
    private static SecurePreferences sharedInstance;

    private final Context context;
    private final SharedPreferences prefs;

    private SecurePreferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        sharedInstance = new SecurePreferences(context.getApplicationContext());
    }

    public static SecurePreferences getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Stores the value encrypted; a null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every write, so storing the same value twice gives different
            // stored text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext, and getString splits at IV_LENGTH. For "abc" (3
            // bytes), PKCS5 pads to 16, so 32 bytes are stored as 44 Base64 characters.
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            prefs.edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // On failure the error is only logged and the previous stored value, if any, is left
            // in place.
            Log.e(TAG, "Cannot store " + key, e);
        }
    }

    /**
     * The decrypted value, or null when the key is absent or its value cannot be decrypted.
     */
    public String getString(String key) {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // Malformed Base64, a value shorter than IV_LENGTH bytes or a padding error all end in
            // the catch and return null.
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + key, e);
            return null;
        }
    }

    private SecretKeySpec secretKey() throws Exception {
        // The key is fetched on every call, so each put and getString reaches the key store.
        String keyText = CryptoHelper.getInstance().getOrGenerateKey(context);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes of the SHA-256 digest form an AES-128 key. Changing the hash or the
        // length makes existing values unreadable.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
