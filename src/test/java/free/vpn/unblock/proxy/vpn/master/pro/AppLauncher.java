/*
 * Boots the app under Robolectric from its launch intent and prints every visible non-empty text
 * on each screen it reaches. When the launcher activity finishes and starts another, it takes the
 * consent path. Once on the main screen it prints the server counts, clicks connect, builds
 * OpenVpnService from the started intent and prints the screen again. Everything goes to standard
 * output, and nothing is asserted.
 */
package free.vpn.unblock.proxy.vpn.master.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ServerListTest;
import co.mellevel.lib.VpnAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (the application, then the launcher activity) and prints what
 * each screen shows: the consent screen on a first start, then, accepted, the main screen.
 * Run by the README's start command, with the API server stand-in running; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view skips its whole subtree. Text views print their text, and
        // groups recurse child by child, so the output follows the layout depth first.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component name; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // An activity that finished during setup has handed off, so it is not printed.
        if (!activity.isFinishing()) print(activity);
        return activity;
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The launcher finishing while another activity was started means consent is needed. The
        // test accepts it, waits for the server-list fetch, then launches the activity that accept
        // started.
        if (screen.isFinishing() && next != null) {
            Activity consent = launch(next);
            System.out.println("-> Accept");
            consent.findViewById(R.id.tv_accept).performClick();
            ServerListTest.awaitFetch();
            screen = launch(shadowOf(app).getNextStartedActivity());
        }
        System.out.println("Servers: " + VpnAgent.getInstance().getFreeServers(false).size() + " free, "
                + VpnAgent.getInstance().getVipServers(false).size() + " VIP, "
                + VpnAgent.getInstance().getExtServers(false).size() + " festival");
        System.out.println("-> Connect");
        screen.findViewById(R.id.connect_tv).performClick();
        // The connect click only requests the service, so the service is built and started here
        // from that intent.
        Robolectric.buildService(co.mellevel.lib.openvpn.OpenVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
    }
}
