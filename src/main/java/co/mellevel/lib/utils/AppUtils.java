/*
 * Groups static helpers that read from the context: the package version and meta-data, the country
 * and network type, the HMAC auth token for API requests, and the cache file the server list is
 * saved to. Lookups that can fail return a fallback instead of throwing: 0 or "" for the version,
 * defValue for meta-data, "-" for the token. getAuthToken reads its key through getMetaData.
 * saveServerList writes through FileUtils in the same JSON form that ServerInfo.readJson reads.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.model.ServerInfo;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class AppUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The SIM's or network's country, else the locale's; upper case, possibly empty.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The order is SIM country, then network country, then the default locale; each later step
        // runs only if the one before gave null or empty.
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) country = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) country = getUserCountry(context);
        // Example: "us" from the SIM becomes "US". Locale.US keeps the case mapping the same
        // whatever the device language.
        return country.toUpperCase(Locale.US);
    }

    public static String getUserCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service or no active network; any active network
        // other than Wi-Fi, such as mobile data, is also false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getMetaData(Context context, String key, String defValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Manifest meta-data can be an int or a boolean; String.valueOf turns it into text, so
            // an app_type of 3 comes back as "3".
            return value == null ? defValue : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return defValue;
        }
    }

    /**
     * HMAC-SHA256 of the nonce under the app's "api_auth_key" meta-data, in hex; "-" when no
     * token can be made.
     */
    public static String getAuthToken(Context context, String nonce) {
        String key = getMetaData(context, "api_auth_key", null);
        // Without a key the request still goes out, with "-" as the token.
        if (TextUtils.isEmpty(key)) return "-";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder token = new StringBuilder();
            for (byte b : mac.doFinal(nonce.getBytes("UTF-8"))) {
                // Each byte becomes two lower-case hex digits, so the 32-byte HMAC gives 64
                // characters; a negative byte such as -1 prints as "ff".
                token.append(String.format(Locale.US, "%02x", b));
            }
            return token.toString();
        } catch (Exception e) {
            return "-";
        }
    }

    public static File getCacheFile(Context context, String name) {
        // The system may clear the cache directory, so a saved list can be gone the next time it
        // is read.
        return new File(context.getCacheDir(), name);
    }

    /**
     * Writes the servers to the server list's cache file in the API server's format.
     */
    public static void saveServerList(Context context, List<ServerInfo> servers) {
        try {
            JSONArray array = new JSONArray();
            for (ServerInfo server : servers) {
                array.put(server.toJson());
            }
            // The array sits under "servers", the key the fetched list uses.
            JSONObject json = new JSONObject().put("servers", array);
            FileUtils.writeString(getCacheFile(context, "server_list_opt.json"), json.toString(), "UTF-8");
        } catch (Exception e) {
            // The failure is only printed; the caller is not told that the list was not saved.
            e.printStackTrace();
        }
    }
}
