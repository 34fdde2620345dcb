/*
 * Holds one server entry and converts it to and from the server list's JSON. readJson fills the
 * fields from one JSON object, and toJson writes the same keys back with the type in lower case,
 * so a list written by toJson can be read again by readJson. readJson appends to the endpoints
 * list rather than replacing it, so reading twice into one object doubles the endpoints.
 */
package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server of the fetched list, as the API server describes it.
 */
public class ServerInfo implements Serializable {
    public String host;
    public String country;
    public String city;
    /**
     * This default only lasts until readJson runs, which always assigns type.
     */
    public ServerType type = ServerType.FREE;
    public int sortKey;
    public boolean preferred;
    private List<ServerEndpoint> endpoints = new ArrayList<>();

    public List<ServerEndpoint> getEndpoints() {
        return endpoints;
    }

    /**
     * Reads the fields that the server list's JSON gives; "type" is free, vip or ext.
     */
    public void readJson(JSONObject json) {
        host = json.optString("host");
        country = json.optString("country");
        city = json.optString("city");
        // A missing "type" becomes FREE; "Vip" upper-cases to VIP. A value that names no constant
        // makes valueOf throw IllegalArgumentException, which readJson does not catch.
        type = ServerType.valueOf(json.optString("type", "free").toUpperCase());
        sortKey = json.optInt("sort_key");
        preferred = json.optBoolean("preferred");
        JSONArray array = json.optJSONArray("endpoints");
        // A missing or non-array "endpoints" leaves the list as it was.
        for (int i = 0; array != null && i < array.length(); i++) {
            endpoints.add(ServerEndpoint.fromJson(array.optJSONObject(i)));
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ServerEndpoint endpoint : endpoints) {
            array.put(new JSONObject().put("protocol", endpoint.protocol).put("port", endpoint.port));
        }
        return new JSONObject().put("host", host).put("country", country).put("city", city)
                .put("type", type.name().toLowerCase()).put("sort_key", sortKey)
                .put("preferred", preferred).put("endpoints", array);
    }
}
