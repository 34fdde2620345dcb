/*
 * Makes one blocking HTTP call per get or post through HttpURLConnection, on the caller's thread,
 * using a single stateless shared instance. post sends the JSON body as UTF-8 with a JSON content
 * type, and get sends no body. The status code is checked before the body is read, and the
 * connection is disconnected on every path, including those that throw.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Plain HTTP GET and POST with headers. A gzip answer is unpacked; 401 and 403 throw
 * AuthException, any other answer but 200 an IOException.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    public String get(String url, Map<String, String> headers) throws IOException, AuthException {
        return request(url, "GET", headers, null);
    }

    public String post(String url, Map<String, String> headers, JSONObject body) throws IOException, AuthException {
        return request(url, "POST", headers, body.toString());
    }

    private String request(String url, String method, Map<String, String> headers, String body) throws IOException, AuthException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // The limits are 5 s to connect and 10 s between reads; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Caller headers are set first, so a caller's Content-Type is replaced whenever a body
            // is sent.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body must be written before getResponseCode, because asking for the code
                // sends the request.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // 401 and 403 get their own exception type, so callers can tell a refused token apart
            // from other failures.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthException("Token refused by " + url);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            // The response header decides, not the Accept-Encoding that was sent, so an
            // uncompressed answer is read as it is.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            try {
                return FileUtils.readStream(in, "UTF-8");
            } finally {
                // Closing the gzip wrapper also closes the connection stream beneath it.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
