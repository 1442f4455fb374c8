/*
 * Turns text into AES ciphertext written as Base64, using one fixed key held in the class. A
 * checked crypto failure is rethrown as IllegalStateException, so callers need no try block.
 */
package com.miverel.esafeme.launcher.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the identifier sent to GEN_Register: AES with the key below, as Base64 text.
 */
public class Encryption {

    private static final byte[] KEY = "WS0utD00r-L4unch".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // The text is encoded as UTF-8 before encryption. NO_WRAP keeps the Base64 result on
            // one line with no line breaks.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
