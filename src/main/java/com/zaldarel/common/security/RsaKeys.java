/*
 * Helpers for RSA keys. parsePublicKey rebuilds a PublicKey from X.509 encoded bytes and passes
 * lookup and format errors to the caller, while generateKeyPair creates 2048-bit key pairs.
 */
package com.zaldarel.common.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RsaKeys {
    public final static PublicKey parsePublicKey(byte[] publicKeyData) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyData);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    /**
     * Prints the failure and returns null if no RSA generator is available, so callers must check
     * the result.
     */
    public static KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            keyPair = keyGen.generateKeyPair();
        } catch (GeneralSecurityException cause) {
            System.out.println(cause);
        }
        return keyPair;
    }
}
