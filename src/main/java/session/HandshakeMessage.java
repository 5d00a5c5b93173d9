/*
 * Holds the fields of a handshake message and serializes them to a JSON object with short keys.
 * Setters store references only, so byte arrays and the public key are read when serialization
 * runs. Byte fields are encoded through ByteCodec with the current protocol version. Cipher, AEAD
 * and auth settings have fixed defaults, for example cipher 1 and AEAD mode 2, unless a setter
 * changes them.
 */
package session;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.ByteCodec;
import app.net.util.HexCodec;

public class HandshakeMessage {
	protected int protocolVersion = 2;
	protected int dataMode = 0;
	private int timeCount;
	private int userCounter1;
	private int userCounter2;
	private int tokenType;
	private int recordIndex;
	protected byte[] authData = null;
	protected byte[] random = null;
	protected PublicKey publicKey = null;
	private byte[] tag = null;
	private SessionTicket ticket = null;
	private int aeadMode = 2;
	private int authKeyVersion = 1;
	private int cipherId = 1;
	private int authScheme = 1;
	private int authMode = 11;
	private boolean encrypted = true;
	private boolean encryptHeader = true;
	private boolean encryptData = true;
	private byte[] appVersion = { 0, 0, 0, 0 };
	private byte options = 0;

	public HandshakeMessage() {
		this.timeCount = 0;
		this.userCounter1 = 0;
		this.userCounter2 = 0;
		this.tokenType = 0;
		this.recordIndex = 0;
	}

	public byte[] getRandom() {
		return this.random;
	}

	public void setAuthData(byte[] authdata) {
		this.authData = authdata;
	}

	public void setAppVersion(byte[] appVersion) {
		this.appVersion = appVersion;
	}

	public void setCipherId(int cipherId) {
		this.cipherId = cipherId;
	}

	public void setTicket(SessionTicket ticket) {
		this.ticket = ticket;
	}

	public void setDataMode(int datamode) {
		this.dataMode = datamode;

	}

	public void setEncryptData(boolean enc) {
		this.encryptData = enc;

	}

	public void setEncryptHeader(boolean encryptHeader) {
		this.encryptHeader = encryptHeader;
	}

	public void setEncrypted(boolean enc) {
		this.encrypted = enc;
	}

	public void setAeadMode(int mode)
	{
		this.aeadMode = mode;
	}
	public void setOptions(byte options) {
		this.options = options;
	}

	public void setPublicKey(PublicKey pk) {
		this.publicKey = pk;

	}

	public void setRandom(byte[] rand) {
		this.random = rand;

	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("v", this.protocolVersion);
			json.put("d", this.dataMode);
			json.put("tc", this.timeCount);
			json.put("u1", this.userCounter1);
			json.put("u2", this.userCounter2);
			json.put("tp", this.tokenType);
			json.put("ri", this.recordIndex);
			// Byte fields are written only when non-null and non-empty, so an empty array and null
			// give the same JSON.
			if ((this.authData != null) && (this.authData.length > 0)) {
				json.put("a", ByteCodec.encode(this.authData, ProtocolVersion.current()));
			}
			if ((this.random != null) && (this.random.length > 0)) {
				json.put("r", ByteCodec.encode(this.random, ProtocolVersion.current()));
			}
			if ((this.tag != null) && (this.tag.length > 0)) {
				json.put("t", ByteCodec.encode(this.tag, ProtocolVersion.current()));
			}
			if (this.publicKey != null) {
				// The key is written as its encoded bytes, with its algorithm name under "pa", for
				// example "EC" for an elliptic-curve key.
				json.put("p", ByteCodec.encode(this.publicKey.getEncoded(), ProtocolVersion.current()));
				json.put("pa", this.publicKey.getAlgorithm());
			}
			json.put("ae", this.aeadMode);
			json.put("akv", this.authKeyVersion);
			json.put("ac", this.cipherId);
			json.put("as", this.authScheme);
			json.put("am", this.authMode);
			json.put("e", this.encrypted);
			json.put("eh", this.encryptHeader);
			json.put("ed", this.encryptData);
			if (this.ticket != null) {
				// Unlike ClientInfo, this nests the ticket as its JSON text string, not as an
				// object.
				json.put("ct", this.ticket.toString());
			}
			json.put("av", HexCodec.toHex(this.appVersion));
			// Options are written as a signed decimal string, so (byte) 0x80 becomes "-128" and 5
			// becomes "5".
			json.put("o", String.valueOf(this.options));
		} catch (JSONException e) {
			// The partly filled object is still returned after the stack trace is printed.
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
