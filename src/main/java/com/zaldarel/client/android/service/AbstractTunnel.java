/*
 * Shared base for the tunnel transports. It holds the VPN service and server profile a subclass is
 * built with. openInterface opens the TUN device through the service's establishInterface and
 * wraps it in input and output streams, and buildHello assembles the ClientInfo hello for a relay.
 * Subclasses name their transport through getProtocol and supply start2 and stop. Progress lives
 * in an atomic counter that getProgress reads, and each setProgress value is also pushed to the
 * current TunnelListener, while isTrustedCertificate is a static check on a presented X.509
 * certificate.
 */
package com.zaldarel.client.android.service;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import app.net.util.HexCodec;
import app.server.ServerConfig;
import com.zaldarel.client.android.ClientState;
import com.zaldarel.client.android.state.Constants;
import com.zaldarel.common.security.BuiltInCertificates;
import nakov.svetlin.android.CertificateVerifier;
import session.ClientInfo;
import session.HandshakeMessage;
import transport.TransportProtocol;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base class for tunnel implementations.
 */
public abstract class AbstractTunnel {

    /**
     * Descriptor returned by establishInterface; tunIn and tunOut both wrap this same descriptor,
     * so packets are read from and written to one TUN device.
     */
    protected ParcelFileDescriptor tunFd;
    protected FileInputStream tunIn;
    protected FileOutputStream tunOut;
    protected DmVpnService service = null;
    protected ServerConfig profile = null;
    protected int progressValue = 0;
    /**
     * Kept in an AtomicInteger so that getProgress sees the value stored by setProgress even when
     * called from another thread.
     */
    private AtomicInteger currentProgress = new AtomicInteger(0);
    /**
     * Exact signature bytes that one certificate in a verified chain must carry for
     * isTrustedCertificate to accept; compared with Arrays.equals, so any difference in length or
     * content rejects.
     */
    private static final byte[] expectedSignature = HexCodec.fromHex(
            "59C7EB6587E8273E90389C7400A02311531A4AC6575CAC56375EFE9442A475D5B3D6D0E0C5D0622E68BC03EBF4B72732B63CB9B2A6C40F94839D2B1387" +
                    "52E64CCBBFCD53DE69CC281C2F29C7FD46D394B24B14A3DDF82CFA73E67334ED7DBFE8E379614A080CDE658F640A97725EF2B154A2BAECAE452D7DB30434E8D6B79" +
                    "22C9E5B6DF748DBEF9D3C848E2962348D1B7C517386E3D8458E1549EF34CFFBE2A2DBD6987F471F5157B224327576482565BB9D03F445617255779A6DAF04A65" +
                    "FDEE3732164C7F02F29ECD91FC5AD405F6E43E2E97917A89638989F652F237835DAD413C2333FADEA1DBF609D456A4D9791DBD43DF1A70F5FDEE3BAF05D00B50" +
                    "B57CEEC68B8A4D4390345D9299C45A5F98FE392E54EB8AB37B34AA5BD31E97F2D1280BDD4160E0592CABD6F307179BED5C70168E51A6F719CEB904E455CF2A360D7" +
                    "6FF2DA5B3F094B2A72A394D6FCE7A16967842EB4B4359BAD7BC2F680732498E46F840AD1BB7D6C8263550DA3F248F50325EC9C595FA7B1007A6F3C5955BD3569" +
                    "3D82170C3F46EE2FE324B8F8E8BBB12B9AFB711AD53D26E564AE6D8CE02DE4B153447A0D5589450C32DD4916BC4DEBB4CE610843279963DF43AB47C7B3AA32A6" +
                    "CC7E0D9C80380FC2F9BF196DD2D9CA29B047E1E310B6E9716117750FCFA6B220EF6711E4CE9F6FEFABEA84CDFE1CB61D69D00C0FA5A2846746F7122E1A9D2543");
    protected InetSocketAddress serverAddress = null;
    protected TunnelListener listener;

    /**
     * Keeps the service and profile that openInterface and buildHello read later.
     */
    protected AbstractTunnel(DmVpnService service, ServerConfig profile, byte flags) {
        this.service = service;
        this.profile = profile;
    }

    /**
     * Accepts only when three checks pass in turn: the subject DN text contains each of the three
     * required attribute strings as substrings in any order, the certificate chains to the
     * built-in set via CertificateVerifier, and some X.509 certificate in the resulting path has a
     * signature byte-equal to expectedSignature. Any exception, including a failed chain
     * verification, is printed and yields false.
     */
    public static boolean isTrustedCertificate(X509Certificate cert) {
        try {
            String dn = cert.getSubjectDN().getName();
            if (!dn.contains("O=Diamission Technology") || !dn.contains("OU=Server") || !dn.contains("CN=Exit Relay")) {
                return false;
            }

            List<? extends Certificate> chainCerts = CertificateVerifier.verifyCertificate(cert, BuiltInCertificates.getCertificates())
                    .getCertPath().getCertificates();

            for (Certificate chainCert : chainCerts) {
                if (chainCert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) chainCert;
                    if (Arrays.equals(x509.getSignature(), expectedSignature)) {
                        System.out.println(x509);
                        return true;
                    }
                }
            }

            // Reached when the chain verified but no member matched the expected signature; the
            // chain length is printed for diagnosis.
            System.out.println(chainCerts.size() + " certificates");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void openInterface() {
        // The session label reads "<protocol> <entry country> -> <exit country>".
        Locale sourceLocale = new Locale("", profile.getGeo().getCountry());
        Locale targetLocale = new Locale("", profile.getDefaultServer().getCountryCode());
        String entryCountry = sourceLocale.getDisplayCountry();
        String exitCountry = targetLocale.getDisplayCountry();
        String sessionName = getProtocol().name() + " " + entryCountry + " -> " + exitCountry;
        // establish returns null when the app is not prepared for VPN use, so that case surfaces
        // here as an exception instead of reaching the stream constructors.
        tunFd = service.establishInterface(sessionName);
        if (tunFd == null) {
            throw new IllegalStateException("Cannot create interface");
        }
        tunIn = new FileInputStream(tunFd.getFileDescriptor());
        tunOut = new FileOutputStream(tunFd.getFileDescriptor());
    }

    protected abstract TransportProtocol getProtocol();

    /**
     * The client's hello to a relay: the chosen exit, the speed limits the user set, the session
     * ticket, and a handshake with the client's ECDH key, a fresh random and the app version.
     */
    public ClientInfo buildHello(HandshakeMessage handshake, KeyPair keyPair, boolean encryptData) {
        // 32 bytes filled from a fresh SecureRandom, so each hello carries a new random value.
        byte[] random = new byte[32];

        // These mode, cipher and option values are fixed on every hello; only encryptData, the key
        // pair and the random change from call to call.
        handshake.setDataMode(5);
        handshake.setAeadMode(1);
        handshake.setEncryptData(encryptData);
        handshake.setCipherId(Constants.providerType);
        handshake.setPublicKey(keyPair.getPublic());
        handshake.setAppVersion(ClientState.appVersion);
        handshake.setOptions((byte) 1);
        new SecureRandom().nextBytes(random);
        handshake.setRandom(random);
        ClientInfo info = new ClientInfo();
        // Exit details come from the profile's default server, whose region value is passed
        // through setRetries.
        info.setCountryCode(profile.getDefaultServer().getCountryCode());
        info.setRetries(profile.getDefaultServer().getRegion());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
        // A limit is sent only when its switch is on; the value is stored as a string defaulting
        // to 15 and parsed as an int, so a non-numeric entry throws NumberFormatException out of
        // buildHello.
        if (prefs.getBoolean("network_restrict_download_speed", false))
        {
            String value = prefs.getString("max_download_speed", "15");
            int kbps = Integer.parseInt(value);
            info.setMaxDown(kbps);
        }
        if (prefs.getBoolean("network_restrict_upload_speed", false))
        {
            String value = prefs.getString("max_upload_speed", "15");
            int kbps = Integer.parseInt(value);
            info.setMaxUp(kbps);
        }

        info.setHandshake(handshake);
        // The current user id is written into the profile's ticket before it is attached; with no
        // ticket the hello carries a null ticket.
        if (profile.getProfile() != null)
        {
            profile.getProfile().setUserId(ClientState.uuid);
        }
        info.setTicket(profile.getProfile());
        return info;
    }

    public int getProgress() {
        return currentProgress.get();
    }

    public TunnelListener getListener() {
        return listener;
    }

    public void setListener(TunnelListener tunnelListener) {
        this.listener = tunnelListener;
    }

    public abstract void stop();

    public abstract void start2();

    /**
     * Stores the value before notifying, so a listener that calls getProgress inside onProgress
     * sees the new value; a listener must already be set, since it is called without a null check.
     */
    protected void setProgress(int progress) {
        currentProgress.set(progress);
        listener.onProgress(progress);
    }

    public ServerConfig getProfile() {
        return profile;
    }

    public DmVpnService getService() {
        return service;
    }

}
