package com.zaldarel.common.security;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PublicKeyTrustManager {

    /**
     * 指定した公開鍵と同じRSAモジュラスを持つサーバー証明書のみを信頼するTrustManagerを作成する。
     * 公開鍵がnullの場合はプラットフォームの既定の信頼ストアおよび内置の証明書でサーバー証明書を検証する。
     */
    public static TrustManager[] createTrustManagers(final PublicKey publicKey) {
        TrustManager[] x509TrustManagers = new TrustManager[1];
        x509TrustManagers[0] = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                if (publicKey == null) {
                    checkWithTrustStores(chain, authType);
                    return;
                }
                if (!(publicKey instanceof RSAPublicKey))
                    throw new RuntimeException("Public key is not BCRSAPublicKey!");
                if (chain == null || chain.length == 0)
                    throw new RuntimeException("Certificates are null!");
                if (chain.length != 1)
                    throw new RuntimeException("There are multiple certificates!");
                BigInteger modulus = ((RSAPublicKey) publicKey).getModulus();
                for (X509Certificate certificate : chain) {
                    PublicKey certPublicKey = certificate.getPublicKey();
                    if (certPublicKey instanceof RSAPublicKey && ((RSAPublicKey) certPublicKey).getModulus().equals(modulus))
                        return;
                }
                throw new RuntimeException("Certificate is not trusted!");
            }
        };
        return x509TrustManagers;
    }

    private static void checkWithTrustStores(X509Certificate[] chain, String authType) {
        try {
            try {
                trustManager(null).checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                trustManager(builtInKeyStore()).checkServerTrusted(chain, authType);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Certificate is not trusted!", e);
        }
    }

    private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager)
                return (X509TrustManager) trustManager;
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    private static KeyStore builtInKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        int index = 0;
        for (X509Certificate certificate : BuiltInCertificates.getCertificates())
            keyStore.setCertificateEntry("builtin-" + index++, certificate);
        return keyStore;
    }
}
