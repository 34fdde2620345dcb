/*
 * Loads the library's shipped ad config through RemoteConfig, then exercises AdLoader's
 * per-placement ad lists and AdManager's cache the way screens call them. setUp clears the cache,
 * loads the default config into placements and destroys every ad of the three placements used, so
 * each test starts with nothing ready. The helpers ids and load are shared with
 * HomeAdActivityTest: ids renders a placement as type:id strings, and load runs one builder load
 * and drains the main looper. Tests cover which ids the config yields, which ads a load starts,
 * the no-ad event log and cache expiry.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.config.RemoteConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The shipped ad config through AdLoader and AdManager, as the app's screens call them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdLoaderTest {
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        RemoteConfig.init(app, co.mellevel.lib.vpnsdk.R.xml.default_online_config);
        // adCache is static, so without clearing it ads from an earlier test would carry into this
        // one.
        AdManager.adCache.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null name loads the shipped default. A name with no config leaves getAdList returning
        // null, as shippedConfigBecomesPlacements shows with "missing_config".
        AdLoader.loadConfig(activity, null);
        for (String placement : new String[]{"app_return", "app_return2", "vpn_disconnected"}) {
            // Destroyed ads are not ready, which is why getAd returns null until a test loads.
            for (BaseAd ad : AdLoader.getAdList(placement)) ad.destroy();
        }
    }

    static List<String> ids(String placement) {
        List<String> ids = new ArrayList<>();
        for (BaseAd ad : AdLoader.getAdList(placement)) ids.add(ad.getAdType() + ":" + ad.getAdId());
        return ids;
    }

    static void load(Activity activity, String placement) {
        new AdLoader.Builder(activity).setPlacement(placement).build().loadAds();
        // Loads complete through the main looper, so the idle is what makes the ads ready before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shippedConfigBecomesPlacements() {
        List<String> ids = ids("app_return");
        // Fresh user: the fresh id; mix_ratio 100: the mix id; one side of the 50/50 split; native_mv unknown.
        assertEquals("native_fb:fb_return_native_fresh", ids.get(0));
        assertEquals("native_advanced_admob:admob_return_native_mix", ids.get(1));
        assertEquals(3, ids.size());
        assertTrue(ids.get(2).equals("full_admob:admob_return_full") || ids.get(2).equals("full_fb:fb_return_full"));
        assertEquals(4, ids("vpn_disconnected").size());
        assertEquals("[{\"pid\":\"136041\",\"fbids\":[\"fb_disconnect_native\"]}]",
                com.duapps.ad.base.a.config.replace("{\"native\":", "").replace("]}]}", "]}]"));

        // first_launch_time set 5 × 24 × 3,600,000 = 432,000,000 ms back makes the user no longer
        // fresh, so reloading puts the non-fresh id first. The key is removed afterwards so later
        // tests see a fresh user.
        activity.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 5 * 24 * 3600000L).commit();
        AdLoader.loadConfig(activity, null);
        assertEquals("native_fb:fb_return_native", ids("app_return").get(0));
        activity.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit().remove("first_launch_time").commit();

        AdLoader.loadConfig(activity, "missing_config");
        assertNull(AdLoader.getAdList("app_return"));
    }

    @Test
    public void loadsLeaveReadyAdsAloneSerialReloadsThemAllAndIncludeIdsPickTypes() {
        List<BaseAd> ads = AdLoader.getAdList("vpn_disconnected");
        // setIncludeIds limits the load to type native_ct. Only the third ad starts loading, and
        // the first two stay idle.
        new AdLoader.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_ct").build().loadAds();
        assertTrue(ads.get(2).isLoading());
        assertFalse(ads.get(0).isLoading());
        assertFalse(ads.get(1).isLoading());

        load(activity, "vpn_disconnected");
        for (BaseAd ad : ads) assertTrue(ad.getAdType(), ad.isReady());
        // After everything is ready, a plain load leaves ready ads alone.
        new AdLoader.Builder(activity).setPlacement("vpn_disconnected").build().loadAds();
        assertFalse(ads.get(0).isLoading());

        // setSerial(true) restarts every ad: each is loading and no longer ready until the looper
        // runs.
        new AdLoader.Builder(activity).setPlacement("vpn_disconnected").setSerial(true).build().loadAds();
        assertTrue(ads.get(0).isLoading());
        assertTrue(ads.get(1).isLoading());
        assertFalse(ads.get(0).isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.get(0).isReady());
    }

    @Test
    public void readyAdsAreFoundAndMissingOnesLoggedOnceUntilTheNextLoad() {
        ShadowLog.clear();
        // A miss logs one no-ad event for each of the placement's four ads, but only once. The
        // second miss adds none, while the miss after a new load logs four more, so the count goes
        // 4, 4, 8.
        assertNull(AdLoader.getAd(activity, "vpn_disconnected"));
        assertEquals(4, noAdLogs());
        assertNull(AdLoader.getAd(activity, "vpn_disconnected"));
        assertEquals(4, noAdLogs());

        new AdLoader.Builder(activity).setPlacement("vpn_disconnected").setIncludeIds("native_ct").build().loadAds();
        assertNull(AdLoader.getAd(activity, "vpn_disconnected"));
        assertEquals(8, noAdLogs());
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is the native_ct ad, the only one the include-ids load made ready.
        BaseAd ct = AdLoader.getAdList("vpn_disconnected").get(2);
        assertSame(ct, AdLoader.getAd(activity, "vpn_disconnected"));
        assertSame(ct, AdLoader.findReadyAd("vpn_disconnected", "native_ct"));
        // findReadyAd matches by type, so native_fb finds nothing while only native_ct is ready.
        assertNull(AdLoader.findReadyAd("vpn_disconnected", "native_fb"));
        assertNull(AdLoader.getAd(activity, "no_such_placement"));
    }

    private static int noAdLogs() {
        int count = 0;
        // Counts items under the EventTracker tag whose message starts with this placement's no-ad
        // event name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            if (item.msg.startsWith("sdk100_no_ad_show_vpn_disconnected")) count++;
        }
        return count;
    }

    @Test
    public void aLoadedAdExpiresAfterItsCacheMinutes() {
        load(activity, "vpn_disconnected");
        BaseAd fb = AdLoader.getAdList("vpn_disconnected").get(0);
        assertSame(fb, AdLoader.getAd(activity, "vpn_disconnected"));

        // The looper clock moves 51 minutes, past the first ad's cache time, so getAd passes over
        // that expired ad and returns the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(51));
        assertTrue(fb.isCacheExpired());
        assertSame(AdLoader.getAdList("vpn_disconnected").get(1), AdLoader.getAd(activity, "vpn_disconnected"));
    }
}
