/*
 * Implements a TLS-style pseudo-random function. The label's bytes and the seed are joined, then
 * expanded under an HMAC keyed with the secret into exactly the requested number of bytes. The MAC
 * algorithm comes from a system property read once at class load, with HmacSHA256 as the default.
 */
package crypto;

import app.net.util.ByteArrays;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class HmacPrf {
    public static final String macAlgorithm = System.getProperty("crypto.mac.algorithm", "HmacSHA256");

    public static byte[] prf(byte[] secret, String labelString, byte[] seed, int length)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        // getBytes() encodes the label in the platform default charset.
        return pHashOutput(secret, ByteArrays.concat(labelString.getBytes(), seed), length);
    }

    // TLS-style P_hash: expands the secret over the seed until the output is filled.
    private static void pHash(byte[] secret, int secretOffset, int secretLength, byte[] seed, byte[] output)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(new SecretKeySpec(secret, secretOffset, secretLength, macAlgorithm));
        int macLength = mac.getMacLength();
        byte[] nextA = new byte[macLength];
        byte[] block = new byte[macLength];

        byte[] currentA = seed;
        int offset = 0;
        // Each round derives the next A from the current one and then emits HMAC(A || seed). With
        // HmacSHA256 and length 48, two rounds copy 32 and then 16 bytes, and length 0 runs no
        // round.
        while (offset < output.length) {
            mac.update(currentA, 0, currentA.length);
            mac.doFinal(nextA, 0);
            mac.update(nextA, 0, macLength);
            mac.update(seed, 0, seed.length);
            mac.doFinal(block, 0);

            System.arraycopy(block, 0, output, offset, Math.min(macLength, output.length - offset));
            offset += macLength;
            // This works because currentA is fully fed to the MAC before doFinal overwrites nextA.
            currentA = nextA;
        }
    }

    private static byte[] pHashOutput(byte[] secret, byte[] seed, int length)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        byte[] output = new byte[length];
        pHash(secret, 0, secret.length, seed, output);
        return output;
    }
}
