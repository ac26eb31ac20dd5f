/*
 * Encrypts and decrypts strings with AES in GCM mode, using one app-wide 256-bit key kept in the
 * app's private shared preferences. init stores the application context and drops any cached key.
 * getSecretKey then reads the Base64 key from the preferences or, on the first call, generates and
 * stores a new one, and caches it in a static field. encrypt puts a fresh random 12-byte IV in
 * front of the ciphertext and tag and Base64-encodes the result, and decrypt splits that layout
 * apart again. init must run before getSecretKey, which throws without a context.
 */
package com.nordabex.myhomefit.Crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verschlüsselt die gespeicherten Zugangsdaten und Tokens (Fields.User) mit AES/GCM. Der Schlüssel
 * wird beim ersten Gebrauch zufällig erzeugt und nur in den privaten Einstellungen der App
 * gehalten; MyHomeFIT.onCreate ruft init(Context) auf.
 */
public final class AESCrypt {

    public static final boolean DEBUG_LOG_ENABLED = false;

    private static final String PREF_FILE = "myhomefit_crypto";
    private static final String PREF_KEY = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM nonce length in bytes: encrypt writes exactly this many bytes first and decrypt reads
     * them back as the IV, so both sides depend on the same value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Tag length in bits. The cipher appends these 16 bytes to every ciphertext, so an empty
     * message encrypts to 12 + 0 + 16 = 28 bytes before Base64.
     */
    private static final int TAG_LENGTH_BIT = 128;

    /**
     * Both fields are used only under the class lock; secretKey caches the key so the preferences
     * are read at most once per init.
     */
    private static Context appContext;
    private static SecretKey secretKey;

    private AESCrypt() {
    }

    /**
     * Keeps the application context rather than the one passed in, and clears the cached key so
     * the next getSecretKey reads the preferences again.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        secretKey = null;
    }

    /**
     * Liest den Schlüssel der App, legt ihn beim ersten Aufruf an.
     */
    public static synchronized SecretKey getSecretKey() throws GeneralSecurityException {
        if (secretKey != null)
            return secretKey;
        if (appContext == null)
            throw new GeneralSecurityException("AESCrypt: no context");

        SharedPreferences prefs = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // When the preference is absent, a new key is generated and written with apply(), which
        // writes in the background; the cached field serves later calls in the meantime.
        String stored = prefs.getString(PREF_KEY, null);
        if (stored != null) {
            secretKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, new SecureRandom());
            secretKey = keyGenerator.generateKey();
            prefs.edit().putString(PREF_KEY, Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP)).apply();
        }
        return secretKey;
    }

    /**
     * Base64 von IV + verschlüsseltem Text.
     */
    public static String encrypt(SecretKey key, String message) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV for every call, because reusing an IV with the same key breaks GCM's
        // secrecy and integrity.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BIT, iv));
        byte[] cipherText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
        // Bytes 0 to 11 hold the IV, and the rest is ciphertext plus the 16-byte tag; a 5-byte
        // UTF-8 message gives 12 + 5 + 16 = 33 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + cipherText.length);
        buffer.put(iv).put(cipherText);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    public static String decrypt(SecretKey key, String base64CipherText) throws GeneralSecurityException {
        byte[] data;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is rethrown so
            // that callers handle a single exception type.
            data = Base64.decode(base64CipherText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        // Input must hold at least one byte past the IV; empty or IV-only data is rejected before
        // the cipher is set up.
        if (data.length <= IV_LENGTH)
            throw new GeneralSecurityException("AESCrypt: data too short");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BIT, data, 0, IV_LENGTH));
        // doFinal verifies the tag, so a wrong key or altered data throws AEADBadTagException
        // instead of returning wrong text.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
