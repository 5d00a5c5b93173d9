/*
 * Reads the handshake debug switch from a system property once at class load, and prints messages
 * tagged with a source name to standard output.
 */
package core;

public class DebugLog {
	public static boolean handshakeDebug;

	static {
		Boolean.parseBoolean(System.getProperty("LOG_Asymmetric_decrypt_exception", "false"));
		Boolean.parseBoolean(System.getProperty("LOG_packet_src_dst_ip_timestamp", "true"));
		// Off by default; only the text "true", in any letter case, turns it on.
		handshakeDebug = Boolean.parseBoolean(System.getProperty("debug.handshake.enabled", "false"));
		Boolean.parseBoolean(System.getProperty("debug.data.enabled", "false"));
	}

	public static void log(String sourceName, String logString) {
		System.out.printf("%s: %s\n", sourceName, logString);
	}
}
