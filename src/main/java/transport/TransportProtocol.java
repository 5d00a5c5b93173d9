/*
 * Names eight transport protocol kinds as plain enum constants.
 */
package transport;

public enum TransportProtocol {
    UDP,
    TCP,
    HTTP,
    HTTPS,
    TLS,
    DTLS,
    WS,
    WSS
}
