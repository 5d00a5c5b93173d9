package app.platform;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.net.HttpFetcher;
import app.net.util.ByteCodec;
import app.net.util.Zip;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.BaseResponse;
import com.zaldarel.common.command.NetworkResponse;
import com.zaldarel.common.command.ProgressResponse;
import com.zaldarel.common.command.Request;
import com.zaldarel.common.command.StatusResponse;
import session.ProtocolVersion;

/**
 * One relay of the account API, reached at host:port. A request travels compressed and encoded
 * in the query of an HTTP GET, the way ConnectionManager sends its ticket; the JSON reply is read
 * by the request's type.
 */
public class ProxyConfig
{
  private final String host;
  private final int port;

  public ProxyConfig(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  /**
   * Reads the "host:port" form toString writes; null for anything else.
   */
  public static ProxyConfig parse(String text)
  {
    if (text == null)
    {
      return null;
    }

    int colon = text.trim().lastIndexOf(':');

    try
    {
      int port = Integer.parseInt(text.trim().substring(colon + 1));

      if (colon > 0 && port > 0 && port < 65536)
      {
        return new ProxyConfig(text.trim().substring(0, colon), port);
      }
    }
    catch (NumberFormatException e)
    {
    }

    return null;
  }

  /**
   * Sends the request and returns the reply: AccountStateResponse for type 2, NetworkResponse for
   * 5, ProgressResponse for 6 and StatusResponse for 11. Throws when the relay cannot be reached or
   * answers with an HTTP error.
   */
  public BaseResponse send(Request request) throws Exception
  {
    byte[] packed = Zip.compress(request.toString().getBytes(StandardCharsets.UTF_8));
    URL url = new URL("http://" + host + ":" + port + "/account?request=" + ByteCodec.encode(packed, ProtocolVersion.current()));
    String reply = HttpFetcher.fetch(url);

    switch (request.getType())
    {
      case 2:
        return AccountStateResponse.fromJson(reply);
      case 5:
        return NetworkResponse.fromJson(reply);
      case 6:
        return ProgressResponse.fromJson(reply);
      case 11:
        return StatusResponse.fromJson(reply);
      default:
        throw new IllegalArgumentException("No reply type for request type " + request.getType());
    }
  }

  @Override
  public String toString()
  {
    return host + ":" + port;
  }
}
