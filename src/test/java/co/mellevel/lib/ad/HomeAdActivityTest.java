/*
 * Shows the full_home ad of placement app_return2 on HomeAdActivity and checks what each adStyle
 * renders and which listener events fire. setUp loads the shipped config, makes the placement's
 * ads ready with AdLoaderTest.load, takes the ad getAd returns and attaches a listener that
 * records click, show and close into events. show() calls the ad's show and takes the activity
 * intent it started. It checks that intent's ad_placement extra and builds HomeAdActivity from it,
 * since Robolectric does not launch started activities by itself.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.stat.config.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The house full-screen ad ("full_home") shown by its show() on HomeAdActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeAdActivityTest {
    private Application app;
    private FullHomeAd ad;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RemoteConfig.init(app, co.mellevel.lib.vpnsdk.R.xml.default_online_config);
        AdManager.adCache.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdLoader.loadConfig(activity, null);
        AdLoaderTest.load(activity, "app_return2");
        // The ad getAd returns for app_return2 must be a FullHomeAd; if the config changes that,
        // this cast throws ClassCastException.
        ad = (FullHomeAd) AdLoader.getAd(activity, "app_return2");
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                events.add("click");
            }

            @Override
            public void onShow() {
                events.add("show");
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        });
    }

    private HomeAdActivity show() {
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("app_return2", intent.getStringExtra("ad_placement"));
        return Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
    }

    @Test
    public void styleOneShowsTheAdItsClickOpensTheTargetAndCloseReloads() {
        HomeAdActivity page = show();
        assertFalse(page.isFinishing());
        assertEquals("VPN Master Pro VIP", ((TextView) page.findViewById(R.id.textViewAppName)).getText().toString());
        assertTrue(ad.isShowing());

        page.findViewById(R.id.textViewAction).performClick();
        // The action button starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Close finishes the page and ends the ad's showing state. The ad is ready again
        // afterwards without any load from the test.
        page.findViewById(R.id.closeAdImageView).performClick();
        assertTrue(page.isFinishing());
        assertEquals("[show, click, close]", events.toString());
        assertFalse(ad.isShowing());
        assertTrue(ad.isReady());
    }

    @Test
    public void styleThreeShowsTheImageOnly() {
        // adStyle is written directly, so no config change is needed to reach style 3.
        ad.adStyle = 3;
        HomeAdActivity page = show();
        assertFalse(page.isFinishing());
        assertNotNull(page.findViewById(R.id.adImageView));
    }

    @Test
    public void styleTwoOrNoReadyAdFinishes() {
        // Style 2 makes the page finish at once. So does an ad destroyed before show, and neither
        // case fires a listener event.
        ad.adStyle = 2;
        assertTrue(show().isFinishing());

        ad.destroy();
        assertTrue(show().isFinishing());
        assertTrue(events.isEmpty());
    }
}
