package co.mellevel.lib.stat.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's online config: key and value pairs, with defaults from an xml resource in the
 * defaultsMap / entry / key / value form.
 */
public class RemoteConfig {
    private static final Map<String, String> values = new HashMap<>();

    public static void init(Context context, int defaultsRes) {
        XmlResourceParser parser = context.getResources().getXml(defaultsRes);
        try {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    /**
     * Null when the key is not set.
     */
    public static String getString(String key) {
        return values.get(key);
    }

    /**
     * The value under the name parsed as a JSON object; null when it is missing or not JSON.
     */
    public static JSONObject getJsonConfig(String name) {
        String value = values.get(name);
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }
}
