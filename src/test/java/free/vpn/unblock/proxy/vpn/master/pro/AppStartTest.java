/*
 * Walks the app's first start: the launcher MainActivity hands off to AgreePrivacyActivity, the
 * consent text's link opens the policy page, and accept stores agree_privacy and opens
 * MainActivity. It also checks that close leaves without consent and what About shows. start
 * builds an activity through setup to resumed state. next takes the next started activity intent
 * and asserts its target class, so each hand-off is both checked and replayed.
 */
package free.vpn.unblock.proxy.vpn.master.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.VipBillingTest;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.activity.AboutActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.AgreePrivacyActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.PrivacyPolicyActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.ReturnAdController;
import free.vpn.unblock.proxy.vpn.master.pro.util.PrefUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first start's consent screen, the policy page, About.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Each test has a new application: the library's singletons of an earlier one are dropped,
     * as a new process would have them.
     */
    @Before
    public void resetLibrary() throws Exception {
        VipBillingTest.resetStatic(ReturnAdController.class, "instance");
        VipBillingTest.resetStatic(BillingAgent.class, "instance");
        VipBillingTest.resetStatic(AdManager.class, "instance");
        // AdLoader's placements is static, so it is dropped too, in the same way as the
        // singletons.
        VipBillingTest.resetStatic(AdLoader.class, "placements");
        // adCache is reached by reflection from outside its package and is emptied in place rather
        // than set to null.
        Field cache = AdManager.class.getDeclaredField("adCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        UserSession.userInfo = null;
    }

    static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started, so a missing hand-off
        // shows up here as a NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstStartAsksConsentAndAcceptStartsTheSdksAndTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no agree_privacy stored yet, the launcher activity finishes at once and starts the
        // consent screen.
        assertTrue(start(MainActivity.class, launch).isFinishing());

        AgreePrivacyActivity consent = start(AgreePrivacyActivity.class, next(AgreePrivacyActivity.class));
        // Back does not dismiss consent.
        consent.onBackPressed();
        assertFalse(consent.isFinishing());

        TextView policy = consent.findViewById(R.id.tv_privacy_policy);
        Spanned text = (Spanned) policy.getText();
        // The first ClickableSpan in the policy text must open PrivacyPolicyActivity; with no
        // span, [0] throws ArrayIndexOutOfBoundsException.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(policy);
        PrivacyPolicyActivity page = start(PrivacyPolicyActivity.class, next(PrivacyPolicyActivity.class));
        // The WebView's shadow records the last URL loaded, so a non-null value shows the page
        // loaded something.
        assertNotNull(shadowOf((WebView) page.findViewById(R.id.policy_web_view)).getLastLoadedUrl());

        consent.findViewById(R.id.tv_accept).performClick();
        // Accept stores agree_privacy, leaves VpnAgent with an instance, finishes the consent
        // screen and starts MainActivity, which then stays open showing Disconnected.
        assertTrue(PrefUtils.getBoolean(app, "agree_privacy"));
        assertNotNull(VpnAgent.getInstance());
        assertTrue(consent.isFinishing());
        MainActivity main = start(MainActivity.class, next(MainActivity.class));
        assertFalse(main.isFinishing());
        assertEquals("Disconnected", ((TextView) main.findViewById(R.id.state_tv)).getText().toString());
    }

    @Test
    public void closeLeavesWithoutConsent() {
        AgreePrivacyActivity consent = start(AgreePrivacyActivity.class, null);
        // Close finishes the screen without storing agree_privacy.
        consent.findViewById(R.id.iv_close).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(PrefUtils.getBoolean(RuntimeEnvironment.getApplication(), "agree_privacy"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePolicy() {
        AboutActivity about = start(AboutActivity.class, null);
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        // The policy link on About must start PrivacyPolicyActivity; next asserts that.
        about.findViewById(R.id.policy_tv).performClick();
        next(PrivacyPolicyActivity.class);
    }
}
