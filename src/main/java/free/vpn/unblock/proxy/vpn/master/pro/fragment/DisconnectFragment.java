/*
 * Full-width, non-cancelable dialog that asks whether to disconnect the VPN, with a native ad from
 * the vpn_disconnected placement inside it. onResume fetches the ad when ads are enabled and then
 * shows or hides the ad view. onStop destroys the ad only while the VPN is still connected.
 * Confirming calls VpnAgent.disconnect, and either button closes the dialog.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;

public class DisconnectFragment extends BindingDialogFragment {

    @BindView(R.id.disconnect_dialog_view)
    RelativeLayout disconnectDialogView;
    @BindView(R.id.native_ad_view)
    NativeAdView nativeAdView;
    @BindView(R.id.disconnect_cancel_tv)
    TextView disconnectCancelTv;
    @BindView(R.id.disconnect_done_tv)
    TextView disconnectDoneTv;

    private BaseAd disconnectAd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; onStart replaces the window size and background.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad content layout is set here, before onResume calls showAd.
        nativeAdView.setLayoutRes(R.layout.layout_native_ad_view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_disconnect;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Uses the activity stored in onAttach; width is the full screen width in pixels and
            // height matches the parent.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dialog.getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
            // Transparent, so only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back press cannot close it; only the two buttons do.
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After the done button disconnects the VPN, the ad is left alone; only a stop while still
        // connected destroys it.
        if (VpnAgent.getInstance().isConnected()) {
            if (disconnectAd != null) {
                disconnectAd.destroy();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While ads are disabled (AppContext.isAdEnabled false), any ad kept from an earlier
        // resume is shown again.
        if (AppContext.getInstance().isAdEnabled()) {
            // getAd may return null, which hides the view below.
            disconnectAd = AdLoader.getAd(context, "vpn_disconnected");
        }
        if (disconnectAd == null) {
            // INVISIBLE keeps the ad's space in the layout, unlike GONE.
            nativeAdView.setVisibility(View.INVISIBLE);
        } else {
            // The cast expects this placement to yield a BaseNativeAd; any other type throws
            // ClassCastException.
            nativeAdView.showAd("disconnect", (BaseNativeAd) disconnectAd);
        }
    }

    @OnClick({R.id.disconnect_cancel_tv, R.id.disconnect_done_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.disconnect_cancel_tv:
                break;
            case R.id.disconnect_done_tv:
                VpnAgent.getInstance().disconnect();
                break;
            default:
                // Unknown ids leave the dialog open.
                return;
        }
        // The state-loss variant lets the dialog close even after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }
}
