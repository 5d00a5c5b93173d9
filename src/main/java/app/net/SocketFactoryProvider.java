/*
 * The contract that SocketFactoryLoader instances fulfill to supply an SSL socket factory per URL.
 */
package app.net;

import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public interface SocketFactoryProvider
{
  SSLSocketFactory createFactory(URL url);
}
