package com.zaldarel.common.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class PinnedSSLSocketFactory extends SSLSocketFactory {

    // デフォルトの暗号化スイート
    private static String[] defaultCipherSuites;
    // サポートされている暗号化スイート
    private static String[] supportedCipherSuites;

    static {
        // デフォルトのSSLSocketFactoryの取得
        try {
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // デフォルトの暗号化スイートの取得
            defaultCipherSuites = sslSocketFactory.getDefaultCipherSuites();
            // 暗号化スイートのサポートされている取得
            supportedCipherSuites = sslSocketFactory.getSupportedCipherSuites();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SSLContext sslContext = null;
    private Socket socket = null;

    /*
    *サーバー証明書の公開鍵の認証
     */
    public PinnedSSLSocketFactory(PublicKey publicKey) throws KeyManagementException, NoSuchAlgorithmException {
        TrustManager[] trustManagers = PublicKeyTrustManager.createTrustManagers(publicKey);
        if (System.getProperty("java.version").startsWith("8.") ||
                System.getProperty("java.version").startsWith("1.8.")) {
            this.sslContext = SSLContext.getInstance("TLS");
        } else {
            this.sslContext = SSLContext.getInstance("TLSv1.2");
        }
        this.sslContext.init(null, trustManagers, null);
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        socket = this.sslContext.getSocketFactory().createSocket();
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        socket = this.sslContext.getSocketFactory().createSocket(host, port);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
        return null;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        socket = this.sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        return socket;
    }

    // デフォルトの暗号化スイートを取得する
    @Override
    public String[] getDefaultCipherSuites() {
        return defaultCipherSuites;
    }

    // サポートされている暗号化スイートの取得
    @Override
    public String[] getSupportedCipherSuites() {
        return supportedCipherSuites;
    }
}
