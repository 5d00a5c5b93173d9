package nakov.svetlin.android;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * Certificate chain building: the self-signed certificates of the given set are the trust
 * anchors, the others may serve as intermediates. Revocation is not checked.
 */
public class CertificateVerifier {

    /**
     * Builds and validates a path from cert to one of the anchors; throws when there is none,
     * including when the set holds no self-signed certificate.
     */
    public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set<X509Certificate> certificates)
            throws GeneralSecurityException {
        Set<TrustAnchor> anchors = new HashSet<>();
        Set<X509Certificate> intermediates = new HashSet<>();
        // The target itself goes into the store, so the builder can find it through the selector.
        intermediates.add(cert);
        for (X509Certificate c : certificates) {
            // A certificate counts as self-signed when its subject equals its issuer; its
            // signature is not examined here.
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                // The null name constraints mean the anchor restricts no names.
                anchors.add(new TrustAnchor(c, null));
            } else {
                intermediates.add(c);
            }
        }

        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
        parameters.setRevocationEnabled(false);
        // Only the given certificates are searched for intermediates; nothing is fetched from
        // elsewhere.
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));

        // The PKIX builder returns a PKIXCertPathBuilderResult, so the cast holds.
        return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
    }
}
