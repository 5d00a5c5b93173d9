/*
 * Base for types carrying a raw byte payload, returned without copying.
 */
package session;

public abstract class BinaryPayload {
	protected byte[] data = null;

	public byte[] getData() {
		return this.data;
	}
}
