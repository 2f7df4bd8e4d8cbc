/*
 * Stores string values in SharedPreferences encrypted with AES in CBC mode, under a 128-bit key
 * taken from the SHA-256 hash of the secret. put writes Base64 of the IV followed by the
 * ciphertext, and getString splits that same layout apart again. When encryptKeys is set, the
 * entry names are replaced by their Base64 SHA-256 hashes. A name that was never stored, or an
 * entry that fails to decode or decrypt, reads back as "".
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are kept AES-encrypted under a key made from the given secret;
 * with encryptKeys the key names are stored as hashes too. A value that can't be read back is "".
 */
public class PreferenceStore {
    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public PreferenceStore(Context context, String preferenceName, String secret, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The key is the first 16 of the 32 SHA-256 bytes, which makes it AES-128. The same secret
        // always gives the same key, so a new instance can read values an earlier one wrote.
        this.key = new SecretKeySpec(Arrays.copyOf(sha256(secret), 16), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // No IV is passed, so the cipher makes one at init. It has to be stored with the value
            // because getString cannot decrypt without it.
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored layout is the 16-byte IV then the ciphertext. For example, a 5-byte value
            // pads to one 16-byte block, so 32 bytes are stored.
            byte[] stored = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, stored, iv.length, data.length);
            preferences.edit().putString(keyName(name), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String name) {
        String stored = preferences.getString(keyName(name), null);
        if (stored == null) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV and the rest is ciphertext. Bad Base64, fewer than 16
            // bytes, or a failed padding check all end in the catch and give "".
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private String keyName(String name) {
        // Hashing is one-way, so the same name always finds the same entry, but stored names
        // cannot be listed back.
        return encryptKeys ? Base64.encodeToString(sha256(name), Base64.NO_WRAP) : name;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
