/*
 * Base type for classes that build their own JSON object through toJson.
 */
package com.zaldarel.common.command;

import org.json.JSONObject;

public abstract class JsonSerializable {
    public abstract JSONObject toJson();
}
