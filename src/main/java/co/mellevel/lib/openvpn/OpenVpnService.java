package co.mellevel.lib.openvpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.utils.IntentActions;

/**
 * The VPN service: it moves through the connection states (5 connecting, 6 auth, 7 get config,
 * 8 connected; 0 when stopped) and shows each in the state notification.
 * The tunnel is a stand-in: there is no device here, so the VpnService.Builder is configured but
 * never established and no packet is carried.
 */
public class OpenVpnService extends VpnService {
    public static final String ACTION_CONNECT = "co.mellevel.lib.openvpn.CONNECT";
    private static final int[] CONNECT_STATES = {5, 6, 7, 8};

    private static OpenVpnService running;

    private final NotificationHelper notificationHelper = new NotificationHelper();
    private final Handler handler = new Handler();

    /**
     * Hidden, the running service's notification is removed now; later connections follow the
     * stored setting (StatusManager), which NotificationHelper reads.
     */
    public static void setNotificationVisible(Context context, boolean visible) {
        if (running != null) {
            running.notificationHelper.setNotificationEnabled(visible);
            if (!visible) running.stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        notificationHelper.setNotificationEnabled(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            startTunnel(intent.getStringExtra("params"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Stand-in for the tunnel: the connect params would go to the device; here each state follows
     * the last on the main thread.
     */
    private void startTunnel(String params) {
        Builder builder = new Builder();
        builder.setSession(VpnAgent.getInstance().getAppName());
        builder.setConfigureIntent(VpnAgent.getInstance().getNotificationIntent());
        handler.removeCallbacksAndMessages(null);
        for (final int state : CONNECT_STATES) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showState(state);
                }
            });
        }
    }

    private void showState(int state) {
        VpnAgent.getInstance().setState(state);
        sendBroadcast(new Intent(IntentActions.getStateAction()).putExtra("state", state));
        notificationHelper.showNotification(this, notificationHelper.getStateText(this, state), null, state);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        showState(0);
        stopForeground(true);
        running = null;
        super.onDestroy();
    }
}
