package com.zaldarel.common.security;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * 内置的证书
 *
 */
public class BuiltInCertificates {

    // 証明書の集合
    private static final Set<X509Certificate> cers = new HashSet<>();

    /*
    * 証明書の追加
     */
    static {
        X509Certificate cer;
        if ((cer = parseCertificate(
                "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        ""
        )) != null)
            cers.add(cer);

        if ((cer = parseCertificate(
                "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        ""
        )) != null)
            cers.add(cer);
    }

    /*
    * 証明書文字列の解析
     */
    private static X509Certificate parseCertificate(String certificate) {
        try (InputStream byteArrayInputStream = new ByteArrayInputStream(certificate.getBytes())) {
            return (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(byteArrayInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
    *
    * 証明書取得
     */
    public static Set<X509Certificate> getCertificates() {
        return cers;
    }
}
