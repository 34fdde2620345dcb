package co.mellevel.lib.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One protocol and port a server can be reached on.
 */
public class ServerEndpoint implements Serializable {
    public String protocol;
    public int port;

    static ServerEndpoint fromJson(JSONObject json) {
        ServerEndpoint endpoint = new ServerEndpoint();
        endpoint.protocol = json.optString("protocol");
        endpoint.port = json.optInt("port");
        return endpoint;
    }
}
