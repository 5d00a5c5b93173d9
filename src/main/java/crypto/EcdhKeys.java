/*
 * Provides elliptic-curve Diffie–Hellman helpers. One generates a key pair on a named curve, one
 * computes the raw shared secret from this side's private key and the peer's public key, and one
 * maps a numeric curve code to a curve name.
 */
package crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

public class EcdhKeys {
    public static KeyPair generateKeyPair(String curve)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Each call uses a fresh SecureRandom, and a curve name the provider does not know raises
        // InvalidAlgorithmParameterException.
        generator.initialize(new ECGenParameterSpec(curve), new SecureRandom());
        return generator.generateKeyPair();
    }

    public static byte[] deriveSecret(PrivateKey privateKey, PublicKey publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        // Returns the raw agreement output without hashing, and both keys must lie on the same
        // curve.
        return agreement.generateSecret();
    }

    public static final String curveName(int curveType) {
        switch (curveType) {
            case 1:
                return "secp384r1";
            case 2:
                return "prime256v1";
            // Unknown codes give null, and ECGenParameterSpec rejects a null name with
            // NullPointerException if it is passed on to generateKeyPair.
            default:
                return null;
        }
    }
}
