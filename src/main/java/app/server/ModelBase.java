package app.server;

import org.json.JSONObject;

/**
 * A record that travels as JSON; toString gives its JSON text.
 */
public abstract class ModelBase
{
  public abstract JSONObject toJson();

  @Override
  public String toString()
  {
    return toJson().toString();
  }
}
