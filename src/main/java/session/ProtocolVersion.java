/*
 * Fixed protocol version 2, passed to ByteCodec when encoding and decoding byte fields.
 */
package session;

public class ProtocolVersion {
	public static final int current() {
		return 2;
	}
}
