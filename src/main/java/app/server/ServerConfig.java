package app.server;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.ByteCodec;
import com.zaldarel.common.security.RsaKeys;
import session.ProtocolVersion;
import session.SessionTicket;
import transport.TransportProtocol;

/**
 * One entry relay as the account API lists it: where it stands, the ports of its transports, its
 * RSA public key and the exit countries it reaches. The settings part (chosen protocol and exit,
 * auto-detect flag, session ticket, selection mark) is added by the client and stored with it.
 */
public class ServerConfig extends ModelBase
{
  private String name = null;
  private ClientInfo geo = new ClientInfo();
  private List<TransportProtocol> enabledProtocols = new ArrayList<>();
  private List<ServerEntry> servers = new ArrayList<>();
  private int udpPort = -1;
  private int httpsPort = -1;
  private int wssPort = -1;
  private String publicKey = null;

  private TransportProtocol protocol = null;
  private ServerEntry defaultServer = null;
  private boolean autoDetect = false;
  private boolean secure = false;
  private SessionTicket profile = null;

  /**
   * Returns null when the text is not a JSON object.
   */
  public static ServerConfig fromJsonString(String json)
  {
    try
    {
      return fromJsonWithSettings(new JSONObject(json));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Reads the relay record and, where present, the client's settings stored with it. An unknown
   * protocol name throws IllegalArgumentException.
   */
  public static ServerConfig fromJsonWithSettings(JSONObject json)
  {
    ServerConfig config = new ServerConfig();

    config.name = json.optString("n", null);

    JSONObject geo = json.optJSONObject("g");
    if (geo != null)
    {
      config.geo = ClientInfo.fromJson(geo);
    }

    JSONArray protocols = json.optJSONArray("ep");
    for (int i = 0; protocols != null && i < protocols.length(); i++)
    {
      config.enabledProtocols.add(TransportProtocol.valueOf(protocols.optString(i)));
    }

    JSONArray exits = json.optJSONArray("s");
    for (int i = 0; exits != null && i < exits.length(); i++)
    {
      config.servers.add(ServerEntry.fromJson(exits.optJSONObject(i)));
    }

    config.udpPort = json.optInt("up", -1);
    config.httpsPort = json.optInt("hp", -1);
    config.wssPort = json.optInt("wsp", -1);
    config.publicKey = json.optString("pk", null);

    if (json.has("pt"))
    {
      config.protocol = TransportProtocol.valueOf(json.optString("pt"));
    }

    JSONObject exit = json.optJSONObject("ds");
    if (exit != null)
    {
      config.defaultServer = ServerEntry.fromJson(exit);
    }

    config.autoDetect = json.optBoolean("ad");
    config.secure = json.optBoolean("sc");

    JSONObject ticket = json.optJSONObject("pf");
    if (ticket != null)
    {
      config.profile = SessionTicket.fromJson(ticket);
    }

    return config;
  }

  @Override
  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();

    try
    {
      json.putOpt("n", name);
      json.put("g", geo.toJson());

      JSONArray protocols = new JSONArray();
      for (TransportProtocol p : enabledProtocols)
      {
        protocols.put(p.name());
      }
      json.put("ep", protocols);

      JSONArray exits = new JSONArray();
      for (ServerEntry e : servers)
      {
        exits.put(e.toJson());
      }
      json.put("s", exits);

      json.put("up", udpPort);
      json.put("hp", httpsPort);
      json.put("wsp", wssPort);
      json.putOpt("pk", publicKey);

      if (protocol != null)
      {
        json.put("pt", protocol.name());
      }
      if (defaultServer != null)
      {
        json.put("ds", defaultServer.toJson());
      }
      json.put("ad", autoDetect);
      json.put("sc", secure);
      if (profile != null)
      {
        json.put("pf", profile.toJson());
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    return json;
  }

  public String toJsonString()
  {
    return toJson().toString();
  }

  /**
   * The relay's RSA key, X.509-encoded in the record; it pins the relay's TLS certificate and
   * checks the signature of its handshake answer.
   */
  public PublicKey buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    return RsaKeys.parsePublicKey(ByteCodec.decode(publicKey, ProtocolVersion.current()));
  }

  public String getName()
  {
    return name;
  }

  public ClientInfo getGeo()
  {
    return geo;
  }

  public List<TransportProtocol> getEnabledProtocols()
  {
    return enabledProtocols;
  }

  public List<ServerEntry> getServers()
  {
    return servers;
  }

  public int getUdpPort()
  {
    return udpPort;
  }

  public int getHttpsPort()
  {
    return httpsPort;
  }

  public int getWssPort()
  {
    return wssPort;
  }

  public TransportProtocol getProtocol()
  {
    return protocol;
  }

  public ServerEntry getDefaultServer()
  {
    return defaultServer;
  }

  public boolean isAutoDetect()
  {
    return autoDetect;
  }

  public SessionTicket getProfile()
  {
    return profile;
  }

  public void setProtocol(TransportProtocol protocol)
  {
    this.protocol = protocol;
  }

  public void setDefaultServer(ServerEntry defaultServer)
  {
    this.defaultServer = defaultServer;
  }

  public void setAutoDetect(boolean autoDetect)
  {
    this.autoDetect = autoDetect;
  }

  public void setSecure(boolean secure)
  {
    this.secure = secure;
  }

  public void setProfile(SessionTicket profile)
  {
    this.profile = profile;
  }
}
