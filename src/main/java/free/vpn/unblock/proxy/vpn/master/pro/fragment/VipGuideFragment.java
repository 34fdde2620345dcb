/*
 * Full-screen dialog that offers a one-month trial subscription and logs the purchase outcome.
 * onCreate registers a receiver for the billing result broadcast and onDestroy unregisters it, so
 * results are handled only while the fragment exists. The source tag passed to newInstance is read
 * into fromSource on resume and is formatted into the success and failure event names.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.util.DensityUtils;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class VipGuideFragment extends BindingDialogFragment {

    private String fromSource;
    private PlayResultReceiver receiver;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_vip_guide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // One receiver per fragment instance; onDestroy clears it.
        if (receiver == null) {
            receiver = new PlayResultReceiver();
        }
        // Uses the context from onAttach, which runs before onCreate; the action name is built
        // from that context.
        context.registerReceiver(receiver, new IntentFilter(DensityUtils.getAction(context, "play_buy_result")));
        EventTracker.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_show, "guide"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logEvent(context, "vip_guide_close");
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    public static VipGuideFragment newInstance(String from) {
        Bundle bundle = new Bundle();
        // Arguments survive fragment re-creation, unlike fields; onResume reads fromSource back
        // from them.
        bundle.putString("from", from);
        VipGuideFragment fragment = new VipGuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromSource = arguments.getString("from");
        }
    }

    /**
     * Reached through VipGuideFragment_ViewBinding for the close and trial views.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.close_iv:
                dismiss();
                break;
            case R.id.vip_trial_tv:
                // Starts the billing flow; its result comes back to PlayResultReceiver as a
                // broadcast.
                BillingAgent.getInstance(activity).launchPurchase("vpn_sub_1month_trial", "subs");
                EventTracker.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_click, "guide"));
                break;
        }
    }

    private String getStringWithFrom(@StringRes int resId) {
        // Formats resId with fromSource as its only argument; fromSource stays null until onResume
        // has run.
        return getString(resId, fromSource);
    }

    class PlayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> data = new HashMap<>();
            data.put("vip_type", BillingAgent.vipType);
            data.put("vpn_connected", String.valueOf(VpnAgent.getInstance().isConnected()));
            // A missing success flag counts as a failure.
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                AppUtils.logEvent(context, getStringWithFrom(R.string.stat_vip_page_suss), data);
                EventTracker.logEvent(context, "vip_guide_succ", "from", fromSource);
            } else {
                // 999 is recorded when the broadcast carries no failure code.
                int code = intent.getIntExtra("play_buy_failed_code", 999);
                data.put("reason", String.valueOf(code));
                AppUtils.logEvent(context, getStringWithFrom(R.string.stat_vip_page_fail), data);
            }
        }
    }
}
