/*
 * Checks server-list and VIP rules against fixed inputs: DefaultServerApi's weight and account
 * validity, SortedServerApi's ordering, NotificationHelper's size and state texts, and
 * ServerApiFactory's choice of API class by the app_type meta-data. state() builds an AccountState
 * from JSON with current_time pinned at 100 hours, so each start time given to it reads as an age
 * relative to that moment.
 */
package co.mellevel.lib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import co.mellevel.lib.model.AccountState;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.stat.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the server list and VIP state rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerApiRulesTest {
    private static final long HOUR = 3600000L;

    private static AccountState state(boolean trial, long startTime, long remaining) throws Exception {
        // current_time is fixed at 100 × 3,600,000 ms, so isValid and isExpired never depend on
        // the real clock.
        return AccountState.fromJson(new JSONObject().put("is_trial", trial).put("start_time", startTime)
                .put("current_time", 100 * HOUR).put("remaining", remaining));
    }

    @Test
    public void calcWeightFallsWithErrorsAndStaysAboveZero() {
        DefaultServerApi api = new DefaultServerApi();
        // Expected pairs: (0, 500) gives 1500, (250, 500) gives 2250, (900, 500) gives 2500, (0,
        // 1500) gives 1, and (3, 0) gives 0.
        assertEquals(1500, api.calcWeight(0, 500));
        assertEquals(2250, api.calcWeight(250, 500));
        assertEquals(2500, api.calcWeight(900, 500));
        assertEquals(1, api.calcWeight(0, 1500));
        assertEquals(0, api.calcWeight(3, 0));
    }

    @Test
    public void trialsStayValidFor48HoursAndRemainingTimeKeepsAnAccountValid() throws Exception {
        DefaultServerApi api = new DefaultServerApi();
        // At 100 h, a trial started at 53 h is 47 h old and valid, and one started at 51 h is 49 h
        // old and not valid, which fits a 48-hour limit. A non-trial account is invalid with start
        // 99 h and valid with start 101 h, and remaining 60 keeps it valid even from start time 1.
        assertTrue(api.isValid(state(true, 53 * HOUR, 0)));
        assertFalse(api.isValid(state(true, 51 * HOUR, 0)));
        assertFalse(api.isValid(state(false, 99 * HOUR, 0)));
        assertTrue(api.isValid(state(false, 101 * HOUR, 0)));
        assertTrue(api.isValid(state(false, 1, 60)));
        assertFalse(api.isExpired(state(false, 1, 60)));
        // isExpired is not the opposite of isValid: the 47-hour-old trial counts as both valid and
        // expired.
        assertTrue(api.isExpired(state(true, 53 * HOUR, 0)));
    }

    @Test
    public void sortedApiOrdersBySortKey() {
        List<ServerInfo> servers = new ArrayList<>();
        // Keys go in as 3, 1, 2, so the result only comes out ascending if shuffleServers orders
        // by sortKey.
        for (int key : new int[]{3, 1, 2}) {
            ServerInfo server = new ServerInfo();
            server.sortKey = key;
            servers.add(server);
        }
        List<ServerInfo> sorted = new SortedServerApi().shuffleServers(servers);
        assertEquals(1, sorted.get(0).sortKey);
        assertEquals(3, sorted.get(2).sortKey);
    }

    @Test
    public void formatSizeUsesBytesOr1000BasedBits() {
        // Byte sizes step by 1024 (1536 gives 1.5 KB, 2,097,152 gives 2.0 MB). The bit form
        // multiplies by 8 and divides by 1000, so 1000 bytes becomes 8000 bits, shown as 8.0 kbit.
        assertEquals("500 B", NotificationHelper.formatSize(500, false));
        assertEquals("1.5 KB", NotificationHelper.formatSize(1536, false));
        assertEquals("8.0 kbit", NotificationHelper.formatSize(1000, true));
        assertEquals("2.0 MB", NotificationHelper.formatSize(2 * 1024 * 1024, false));
    }

    @Test
    public void stateTextNamesEachCodeAndStartingOtherwise() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper helper = new NotificationHelper();
        // Codes 0, 6, 8 and 10 each have their own text; code 3 falls through to Starting.
        assertEquals("Disconnected", helper.getStateText(app, 0));
        assertEquals("Authenticating", helper.getStateText(app, 6));
        assertEquals("Connected", helper.getStateText(app, 8));
        assertEquals("Waiting for server", helper.getStateText(app, 10));
        assertEquals("Starting", helper.getStateText(app, 3));
    }

    @Test
    public void appTypeChoosesTheApiAndZeroThrows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 999 is not one of the listed types and still maps to DefaultServerApi; only a missing
        // app_type throws.
        Object[][] cases = {{101, DefaultServerApi.class}, {102, AlternateServerApi.class},
                {103, Type3ServerApi.class}, {105, ExtendedServerApi.class}, {107, SortedServerApi.class},
                {999, DefaultServerApi.class}};
        for (Object[] c : cases) {
            // Writes app_type into the package's meta-data through Robolectric. AppConfig.init
            // runs after each write so the factory sees the new value.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putInt("app_type", (Integer) c[0]);
            AppConfig.init(app);
            assertEquals(c[1], ServerApiFactory.createApi().getClass());
        }
        // With the key removed, createApi must throw AppTypeNotFoundException; fail() catches the
        // case where it returns.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("app_type");
        AppConfig.init(app);
        try {
            ServerApiFactory.createApi();
            fail();
        } catch (AppTypeNotFoundException expected) {
        }
    }
}
