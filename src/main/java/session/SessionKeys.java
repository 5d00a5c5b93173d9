package session;

/**
 * The six keys KeyDerivation makes for one session, with the id of the AES mode (AesCipher.CBC or
 * AesCipher.GCM) they are used with. C and E encrypt what the client sends, D and F decrypt what
 * it receives.
 */
public class SessionKeys {
	/**
	 * The cipher id is fixed at construction; the keys are set one by one afterwards.
	 */
	private final int cipherId;
	/**
	 * Keys A and B can be set but have no getters in this class.
	 */
	private byte[] keyA;
	private byte[] keyB;
	private byte[] keyC;
	private byte[] keyD;
	private byte[] keyE;
	private byte[] keyF;

	public SessionKeys(int cipherId) {
		this.cipherId = cipherId;
	}

	public int getCipherId() {
		return this.cipherId;
	}

	public byte[] getKeyC() {
		return this.keyC;
	}

	public byte[] getKeyD() {
		return this.keyD;
	}

	public byte[] getKeyE() {
		return this.keyE;
	}

	public byte[] getKeyF() {
		return this.keyF;
	}

	public void setKeyA(byte[] key) {
		this.keyA = key;
	}

	public void setKeyB(byte[] key) {
		this.keyB = key;
	}

	public void setKeyC(byte[] key) {
		this.keyC = key;
	}

	public void setKeyD(byte[] key) {
		this.keyD = key;
	}

	public void setKeyE(byte[] key) {
		this.keyE = key;
	}

	public void setKeyF(byte[] key) {
		this.keyF = key;
	}
}
