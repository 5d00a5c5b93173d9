/*
 * The signature algorithm name comes from a system property read at class load, with SHA256withRSA
 * as the default.
 */
package session;

public class SignatureConfig {
    public static final String signatureAlgorithm = System.getProperty("crypto.signature.algorithm",
            "SHA256withRSA");

    static {
        System.getProperty("crypto.secret.key.algorithm", "AES");
    }
}
