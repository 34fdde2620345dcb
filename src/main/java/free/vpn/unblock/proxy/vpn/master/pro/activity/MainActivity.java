/*
 * Gates the app on the stored agree_privacy flag. Once accepted, it shows VpnAgent's state, the
 * chosen server and a connect button that either connects or opens the disconnect dialog. The
 * server comes from ServerListActivityNew through onActivityResult, or is the first free server
 * when none is chosen. A VIP server picked by a non-VIP user sends them to VipPurchaseActivity
 * instead. Library state broadcasts, onResume and each connect refresh the texts through
 * showState. Three ad placements are preloaded at start, and the disconnect placement again when a
 * state broadcast carries state 8.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnServer;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.utils.IntentActions;
import co.mellevel.lib.utils.UserSession;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectFragment;
import free.vpn.unblock.proxy.vpn.master.pro.util.PrefUtils;

import java.util.List;

/**
 * The start: the consent screen until the privacy policy is accepted, then the VPN state, the
 * chosen server and the connect, servers, VIP and settings buttons.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tags the server list launch so onActivityResult handles only that result.
     */
    private static final int REQUEST_SERVER = 1;
    /**
     * Each placement is loaded once in onCreate.
     */
    private static final String[] AD_PLACEMENTS = {"app_return", "app_return2", "vpn_disconnected"};

    private final NotificationHelper notificationHelper = new NotificationHelper();
    private TextView stateTv;
    private TextView serverTv;
    private TextView connectTv;
    private VpnServer server;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state broadcast refreshes all three texts.
            showState();
            // Each connection loads the disconnect dialog's ad again, as the dialog uses it up.
            if (intent.getIntExtra("state", 0) == 8) {
                new AdLoader.Builder(MainActivity.this).setPlacement("vpn_disconnected").build().loadAds();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag reads as false, so a first run always goes to the consent screen.
        if (!PrefUtils.getBoolean(this, "agree_privacy")) {
            startActivity(new Intent(this, AgreePrivacyActivity.class));
            // Returning here skips view lookup and registration, leaving stateTv null; onResume
            // and onDestroy test it for that reason.
            finish();
            return;
        }
        stateTv = findViewById(R.id.state_tv);
        serverTv = findViewById(R.id.server_tv);
        connectTv = findViewById(R.id.connect_tv);
        // One listener serves all four buttons, and onClick tells them apart by id.
        for (int id : new int[]{R.id.connect_tv, R.id.servers_tv, R.id.vip_tv, R.id.settings_tv}) {
            findViewById(id).setOnClickListener(this);
        }
        // Registered only on the consent path and unregistered in onDestroy under the same stateTv
        // check, so each register has one unregister.
        registerReceiver(stateReceiver, new IntentFilter(IntentActions.getStateAction()));
        for (String placement : AD_PLACEMENTS) {
            new AdLoader.Builder(this).setPlacement(placement).build().loadAds();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stateTv != null) showState();
    }

    @Override
    protected void onDestroy() {
        if (stateTv != null) unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    private void showState() {
        VpnAgent agent = VpnAgent.getInstance();
        stateTv.setText(notificationHelper.getStateText(this, agent.getState()));
        // Shows "city, country", or the no-server text until a server is chosen or picked by
        // connect.
        serverTv.setText(server == null ? getString(R.string.main_no_server) : server.city + ", " + server.country);
        // The label follows VpnAgent's connected flag.
        connectTv.setText(agent.isConnected() ? R.string.main_disconnect : R.string.main_connect);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_tv:
                if (VpnAgent.getInstance().isConnected()) {
                    // A connected tap never disconnects directly; the dialog does it.
                    new DisconnectFragment().show(getSupportFragmentManager(), "disconnect");
                } else {
                    connect();
                }
                break;
            case R.id.servers_tv:
                // The picked server comes back in onActivityResult under REQUEST_SERVER.
                startActivityForResult(new Intent(this, ServerListActivityNew.class), REQUEST_SERVER);
                break;
            case R.id.vip_tv:
                // The "from" extra tells the VIP page which entry opened it, here "main" and in
                // onActivityResult "server".
                startActivity(new Intent(this, VipPurchaseActivity.class).putExtra("from", "main"));
                break;
            case R.id.settings_tv:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    /**
     * Connects to the chosen server, else to the first free one.
     */
    private void connect() {
        if (server == null) {
            List<VpnServer> free = VpnAgent.getInstance().getFreeServers(true);
            // With no free servers the tap does nothing and the texts are not refreshed.
            if (free.isEmpty()) return;
            // The chosen server is kept, so later connects reuse it.
            server = free.get(0);
        }
        VpnAgent.getInstance().connect(server);
        // Refreshes at once; later state changes arrive through stateReceiver.
        showState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and other request codes.
        if (requestCode == REQUEST_SERVER && resultCode == Activity.RESULT_OK && data != null) {
            // The server list returns its choice under "select_node".
            VpnServer picked = (VpnServer) data.getSerializableExtra("select_node");
            // A VIP server is sold: a user who is not VIP gets the VIP page and keeps the server.
            if (picked.isVip() && !UserSession.isVip()) {
                startActivity(new Intent(this, VipPurchaseActivity.class).putExtra("from", "server"));
                return;
            }
            // Replaces the kept server and connects to it.
            server = picked;
            connect();
        }
    }
}
