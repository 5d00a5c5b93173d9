/*
 * AES encryption and decryption of byte arrays in two modes chosen by an integer code: CBC with
 * PKCS7 padding, or GCM with a 128-bit tag. The public entry points route by that code to two
 * private workers. Each worker borrows a per-thread Cipher, initialises it again with the given
 * key and IV, and returns null instead of throwing when the cryptographic step fails. The GCM
 * helpers also create random 12-byte nonces and carry them as a prefix of the ciphertext.
 */
package com.zaldarel.common.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Optional JCA provider name for both cipher lookups; null means the default provider search.
     * A thread reads it only on its first cipher use, so it must be set before encryption starts
     * on that thread.
     */
    public static String provider;
    /**
     * Read once at class load and defaults to true; when false, CBC failures print only the
     * exception message and GCM failures print nothing.
     */
    private static boolean stackTraceEnabled = Boolean.parseBoolean(System.getProperty("print.CryptUtil.stack.trace", "true"));

    public static final int CBC = 1;
    public static final int GCM = 11;

    /**
     * Fixed 16-byte IV, the AES block size CBC needs. getIv(CBC) returns this same array, so
     * callers must not write into it.
     */
    public static final byte[] defaultIv = new byte[] { 0x3D, 0x7B, (byte)0xA6, (byte)0x8B,
            0x09, 0x33, 0x5F, (byte)0x81, 0x1D, 0x0F, (byte)0xE0, 0x25,
            (byte)0xA6, 0x27, 0x48, (byte)0xFD };

    /**
     * One Cipher per thread, because a Cipher object holds mutable state. If the lookup fails,
     * null is stored for that thread and every later get returns it.
     */
    private static ThreadLocal<Cipher> cbcCipher = new ThreadLocal<Cipher>() {
        @Override
        protected Cipher initialValue() {
            Cipher value = null;
            try {
                if (provider == null)
                    value = Cipher.getInstance("AES/CBC/PKCS7Padding");
                else
                    value = Cipher.getInstance("AES/CBC/PKCS7Padding", provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
    };

    /**
     * Same per-thread scheme for GCM. No padding is needed, since the output is the input length
     * plus the tag.
     */
    private static ThreadLocal<Cipher> gcmCipher = new ThreadLocal<Cipher>() {
        @Override
        protected Cipher initialValue() {
            Cipher value = null;
            try {
                if (provider == null)
                    value = Cipher.getInstance("AES/GCM/NoPadding");
                else
                    value = Cipher.getInstance("AES/GCM/NoPadding", provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
    };

    private static SecureRandom random = new SecureRandom();

    /**
     * Returns null both for a code other than CBC or GCM and for a failed decryption.
     */
    public static byte[] decrypt(int cryptoAlgorithm, byte[] key, byte[] encrypted, byte[] ivData) {
        if (cryptoAlgorithm == CBC)
            return decryptCbc(key, encrypted, ivData);
        else if (cryptoAlgorithm == GCM)
            return gcmCrypt(Cipher.DECRYPT_MODE, key, encrypted, ivData);
        return null;
    }

    public static byte[] decryptDefault(final byte[] key, final byte[] encrypted) {
        return decryptCbc(key, encrypted, defaultIv);
    }

    public static byte[] decryptCbc(final byte[] key, final byte[] encrypted, final byte[] ivData) {
        return cbcCrypt(Cipher.DECRYPT_MODE, key, encrypted, ivData);
    }

    /**
     * Expects the layout encryptGcm produces: a 12-byte nonce, then ciphertext and tag. For a
     * 40-byte input, bytes 0..11 are the nonce and the other 28 bytes decrypt to 12 bytes of
     * plaintext.
     */
    public static byte[] decryptGcm(final byte[] key, final byte[] encrypted) {
        byte[] iv = new byte[12];
        System.arraycopy(encrypted, 0, iv, 0, 12);
        byte[] encryptedData = new byte[encrypted.length - 12];
        System.arraycopy(encrypted, 12, encryptedData, 0, encryptedData.length);
        return decrypt(GCM, key, encryptedData, iv);
    }

    public static byte[] cryptWithSecretKey(int cryptoAlgorithm, SecretKey key, byte[] data, byte[] ivData) {
        return crypt(cryptoAlgorithm, key.getEncoded(), data, ivData);
    }

    public static byte[] crypt(int cryptoAlgorithm, byte[] key, byte[] data, byte[] ivData) {
        if (cryptoAlgorithm == CBC)
            return encryptCbc(key, data, ivData);
        else if (cryptoAlgorithm == GCM)
            return gcmCrypt(Cipher.ENCRYPT_MODE, key, data, ivData);
        return null;
    }

    public static byte[] encryptCbc(final byte[] key, final byte[] data, final byte[] ivData) {
        return cbcCrypt(Cipher.ENCRYPT_MODE, key, data, ivData);
    }

    /**
     * Output length is 12 nonce bytes + data length + 16 tag bytes, which decryptGcm splits apart
     * again.
     */
    public static byte[] encryptGcm(final byte[] key, final byte[] data) {
        byte[] iv = getIv(GCM);
        byte[] encrypted = crypt(GCM, key, data, iv);
        ByteBuffer buff = ByteBuffer.wrap(new byte[iv.length + encrypted.length]);
        buff.put(iv);
        buff.put(encrypted);
        byte[] result = buff.array();
        return result;
    }

    /**
     * bitLength sets the key size, e.g. 128 for a 16-byte key; checked security failures are
     * rethrown as an unchecked IllegalStateException.
     */
    public static SecretKey generateKey(final int bitLength) {
        SecretKey key = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(bitLength, random);
            key = keyGen.generateKey();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new IllegalStateException("Error generating secret key", e);
        }
        return key;
    }

    /**
     * CBC gets the shared fixed IV, GCM gets a new random 12-byte nonce on each call, and any
     * other code gets null.
     */
    public static byte[] getIv(int cryptoAlgorithm) {
        if (cryptoAlgorithm == CBC)
            return defaultIv;
        else if (cryptoAlgorithm == GCM) {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            return iv;
        }
        return null;
    }

    private static byte[] cbcCrypt(final int mode, final byte[] key, final byte[] data, final byte[] ivData) {
        byte[] result = null;
        // throw null raises a NullPointerException, so a missing key or missing data is reported
        // by an exception, not by a null result.
        if (key == null || data == null)
            throw null;
        try {
            Cipher cbcCipher = AesCipher.cbcCipher.get();
            // Initialising on every call resets the reused per-thread cipher, so nothing carries
            // over from the previous operation. PKCS7 rounds encryption up to the next 16-byte
            // block: 4 bytes give 16, and 16 bytes give 32.
            cbcCipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivData), random);
            result = cbcCipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            if (stackTraceEnabled)
                e.printStackTrace();
            else
                System.out.println(e.getMessage());
        }
        return result;
    }

    private static byte[] gcmCrypt(final int mode, final byte[] key, final byte[] data, final byte[] ivData) {
        byte[] result = null;
        if (key == null || data == null)
            throw null;
        try {
            Cipher gcmCipher = AesCipher.gcmCipher.get();
            // 128-bit tag. On decryption, tampered or wrongly keyed input fails tag verification,
            // and the method returns null.
            GCMParameterSpec spec = new GCMParameterSpec(128, ivData);
            gcmCipher.init(mode, new SecretKeySpec(key, "AES"), spec);
            result = gcmCipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            if (stackTraceEnabled)
                e.printStackTrace();
        }
        return result;
    }
}
