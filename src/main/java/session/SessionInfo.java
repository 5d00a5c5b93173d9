package session;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.ByteCodec;

/**
 * A relay's answer to the client's handshake: its reply code (0 accepts the session), its ECDH
 * public key and random, the session id, the client's country as the relay sees it, the relay's
 * certificate, and an RSA signature over key, random and session id.
 */
public class SessionInfo {
	/**
	 * The reply code is -1 until parsed, so an answer without "rc" never reads as accepted (0).
	 */
	private int replyCode = -1;
	private byte[] publicKey = null;
	private byte[] random = null;
	private int sessionId = 0;
	private String countryCode = null;
	private byte[] certificate = null;
	private byte[] signature = null;

	/**
	 * Returns null if the text is not a JSON object; missing keys keep their defaults.
	 */
	public static SessionInfo fromJson(String text) {
		try {
			JSONObject json = new JSONObject(text);
			SessionInfo info = new SessionInfo();
			info.replyCode = json.optInt("rc", -1);
			// Without a fallback, optInt yields 0 when "ci" is missing.
			info.sessionId = json.optInt("ci");
			// The country code is null, not an empty string, when "cc" is missing.
			info.countryCode = json.optString("cc", null);
			info.publicKey = decode(json, "p");
			info.random = decode(json, "r");
			info.certificate = decode(json, "crt");
			info.signature = decode(json, "s");
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] decode(JSONObject json, String key) {
		// A missing key stays null, so verify fails and getCertificate returns null instead of
		// working on empty bytes.
		return json.has(key) ? ByteCodec.decode(json.optString(key), ProtocolVersion.current()) : null;
	}

	/**
	 * The bytes the relay signs: its public key, its random, then the session id as four bytes.
	 */
	public static byte[] signedContent(byte[] publicKey, byte[] random, int sessionId) {
		// The id is written big-endian, ByteBuffer's default; for example, a 91-byte key and a
		// 32-byte random give 127 bytes.
		return ByteBuffer.allocate(publicKey.length + random.length + 4).put(publicKey).put(random)
				.putInt(sessionId).array();
	}

	/**
	 * False when a part is missing or the signature does not check out with the given key.
	 */
	public boolean verify(PublicKey key) {
		try {
			// The bytes checked here must match signedContent exactly, or every signature fails.
			Signature verifier = Signature.getInstance(SignatureConfig.signatureAlgorithm);
			verifier.initVerify(key);
			verifier.update(signedContent(this.publicKey, this.random, this.sessionId));
			return verifier.verify(this.signature);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getReplyCode() {
		return this.replyCode;
	}

	public PublicKey getPublicKey() throws Exception {
		// This expects an X.509 encoded EC key; a missing key throws.
		return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(this.publicKey));
	}

	public byte[] getRandom() {
		return this.random;
	}

	public int getSessionId() {
		return this.sessionId;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	/**
	 * Null when the answer carries no certificate.
	 */
	public X509Certificate getCertificate() throws Exception {
		if (this.certificate == null) {
			return null;
		}
		// The certificate is parsed again on each call.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(this.certificate));
	}
}
