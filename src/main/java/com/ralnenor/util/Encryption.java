/*
 * Each call builds a new Cipher from the stored key, so calls share no cipher state. The text is
 * encrypted as UTF-8 bytes.
 */
package com.ralnenor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts card fields with the merchant's RSA public key (PKCS#1 v1.5 padding), Base64 encoded.
 */
public class Encryption
{
    private final PublicKey publicKey;

    public Encryption(final PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public String RSAEncrypt(final String clearText) throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 allows at most the key size minus 11 bytes of input (245 for a 2048-bit
        // key), and longer text throws.
        return Base64.encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
