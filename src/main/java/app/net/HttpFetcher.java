/*
 * Downloads a URL with GET and returns the whole body as a UTF-8 string, and also lists local
 * network addresses. The convenience methods all lead to fetchWithOptions. fetch and
 * fetchWithProperties go through fetchViaProxy with no proxy and a 15000 ms timeout, while the
 * timeout variants pass their own value. fetchWithOptions opens the connection, optionally through
 * an HTTP proxy, applies the timeout and headers, and rejects any status but 200. It releases the
 * stream and the connection in a finally block whether or not the read succeeds.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher
{
  public static String fetch(URL url) throws Exception
  {
    return fetchWithProperties(url, new Properties());
  }

  public static String fetchWithTimeout(URL url, int timeout) throws Exception
  {
    return fetchWithPropertiesTimeout(url, new Properties(), timeout);
  }

  public static String fetchViaProxy(URL url, String host, int port, Properties properties) throws Exception
  {
    return fetchWithOptions(url, host, port, properties, 15000);
  }

  public static String fetchWithOptions(URL url, String host, int port, Properties headers, final int timeout) throws Exception
  {
    String html = null;

    HttpURLConnection connection = null;
    InputStream in = null;

    try
    {
      URLConnection urlConnection;

      // A proxy is used only when both a host and a positive port are given; the wrappers here
      // pass null and -1 to connect directly.
      if (host != null && port > 0)
      {
        urlConnection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
      }
      else
      {
        urlConnection = url.openConnection();
      }

      // Only http and https are handled; any other protocol leaves the connection null.
      if (url.getProtocol().equalsIgnoreCase("http"))
      {
        connection = (HttpURLConnection) urlConnection;
      }
      else if (url.getProtocol().equalsIgnoreCase("https"))
      {
        HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

        connection = httpsConnection;

        // Only when this system property equals exactly "true" is the default HTTPS socket factory
        // replaced by one that SocketFactoryLoader builds for the URL.
        if ("true".equals(System.getProperty("bouncy.castle.setup")))
        {
          httpsConnection.setSSLSocketFactory(SocketFactoryLoader.loadFactory(url));
        }
      }

      // The same millisecond value bounds the connect and each separate read, so a slow but steady
      // body can take longer than the timeout in total.
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod("GET");

      // Each Properties entry becomes a request header; keys and values are cast to String, so a
      // non-String entry throws ClassCastException.
      for (Map.Entry<Object, Object> header : headers.entrySet())
      {
        connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
      }

      connection.connect();

      int responseCode = connection.getResponseCode();

      // Any status other than 200, including other 2xx codes such as 204, ends the call with an
      // exception carrying the code.
      if (responseCode != HttpURLConnection.HTTP_OK)
      {
        throw new Exception("Response code: " + connection.getResponseCode());
      }

      in = connection.getInputStream();

      connection.getContentLength();
      int read = 0;

      byte[] chunk = new byte[1024];

      ByteArrayOutputStream data = new ByteArrayOutputStream();

      // The whole body is buffered in memory in 1024-byte blocks before it is decoded.
      while ((read = in.read(chunk)) != -1)
      {
        if (read > 0)
        {
          data.write(chunk, 0, read);
        }
      }

      html = data.toString("UTF-8");
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }

      if (connection != null)
      {
        connection.disconnect();
      }
    }

    return html;
  }

  public static String fetchWithProperties(URL url, Properties properties) throws Exception
  {
    return fetchViaProxy(url, null, -1, properties);
  }

  public static String fetchWithPropertiesTimeout(URL url, Properties properties, int timeout) throws Exception
  {
    return fetchWithOptions(url, null, -1, properties, timeout);
  }

  public static List<InetAddress> getLocalAddresses() throws SocketException
  {
    List<InetAddress> ips = new LinkedList<>();

    // Every address of every interface, loopback included, is printed and collected in enumeration
    // order.
    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
    {
      for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
      {
        System.out.println("Network interface: " + address.toString());

        ips.add(address);
      }
    }

    return ips;
  }
}
