/*
 * Shows an ad, or else a VIP upsell dialog, when a non-VIP user comes back to the app after more
 * than 30 seconds away. Activity lifecycle callbacks drive it. On a pause, the controller records
 * whether the screen is an ad screen, disables ads and stores the pause time in AppContext. On a
 * resume, it asks showReturnAd to act and then enables ads again. showReturnAd shows a loading
 * dialog, and 1.2 seconds later it picks an ad from app_return, falling back to app_return2. The
 * single instance keeps the ad-screen flag and the current dialog between callbacks.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.utils.UserSession;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.mobvista.msdk.shell.MVActivity;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.activity.BaseActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.VipGuideFragment;
import co.mellevel.lib.utils.EventLogger;
import free.vpn.unblock.proxy.vpn.master.pro.util.PrefUtils;

import java.util.HashMap;
import java.util.Map;

public class ReturnAdController implements Application.ActivityLifecycleCallbacks {
    /**
     * One instance per process; register creates it on the first call only.
     */
    private static ReturnAdController instance;
    /**
     * Set from the last paused activity; true stops the next resume from showing a return ad, so
     * leaving an ad screen does not trigger another ad.
     */
    private boolean onAdActivity = false;      // 是否处于广告展示界面
    /**
     * Dialog from the latest showReturnAd; both the delayed task and onActivityDestroyed check it.
     */
    private ProgressDialog loadingDialog;

    public static void register(Application application) {
        if (null == instance) {
            instance = new ReturnAdController();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // VIP users get neither the event nor the ad, but the ad flag is still reset afterwards.
        boolean isVip = UserSession.isVip();
        if (!isVip) {
            EventLogger.logEvent(activity, "app_return2");
            showReturnAd(activity);
        }
        //重置
        AppContext.getInstance().setAdDisabled(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing an ad screen only sets onAdActivity and leaves the pause time and the ad flag
        // untouched.
        if (activity instanceof MVActivity//Mobvista
                || activity instanceof AudienceNetworkActivity//Facebook
                || activity instanceof AdActivity//Admob
                || activity instanceof HomeAdActivity
                || activity instanceof FullNativeAdActivity
                ) {
            onAdActivity = true;
            return;
        } else {
            onAdActivity = false;
        }
        // If the delayed 1.2 s task runs before the next resume, it finds ads disabled and takes
        // the no-ad branch.
        AppContext.getInstance().setAdDisabled(true);

        // Pausing ACDataActivity disables ads but keeps the previous pause time in place.
        if (activity instanceof ACDataActivity) return;

        AppContext.getInstance().setLastPausedMillis(System.currentTimeMillis());
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A loading dialog still showing on a destroyed activity is dismissed, so the delayed
        // task finds it closed and shows nothing there.
        if (loadingDialog != null && loadingDialog.getOwnerActivity() == activity && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showReturnAd(final Activity activity) {
        long lastPausedMillis = AppContext.getInstance().getLastPausedMillis();

        // No return ad is shown on top of ACDataActivity.
        if (activity instanceof ACDataActivity) return;

        if (onAdActivity) return;

        // Example: paused at t and resumed at t+30000 ms gives a gap of exactly 30000, which still
        // returns; at t+30001 the dialog shows. A stored time of 0 means no pause has been
        // recorded yet.
        if (lastPausedMillis == 0 || System.currentTimeMillis() - lastPausedMillis <= 30 * 1000)
            return;// 从后台切回来的时间大于30秒时才展示广告

        loadingDialog = new ProgressDialog(activity);
        // The owner lets onActivityDestroyed match this dialog to its activity.
        loadingDialog.setOwnerActivity(activity);
        loadingDialog.setMessage(activity.getString(R.string.return_loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        // The Handler is created on the resuming thread, so the task runs on the main looper 1200
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only while the dialog is still up; if onActivityDestroyed dismissed it,
                // nothing is shown.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // A dismiss error is logged with the activity's class name, and the flow goes
                    // on to the ad.
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        Map<String, String> data = new HashMap<>();
                        data.put("errorMsg", e.getMessage());
                        data.put("activity", activity.getClass().getSimpleName());
                        EventTracker.logEvent(activity, "dismiss_dialog", data);
                    }

                    String placement = "app_return";
                    // app_return is preferred; placement tracks which key produced the ad, so the
                    // native ad screen gets the matching one.
                    BaseAd ad = AdLoader.getAd(activity, "app_return");
                    if (ad == null) {
                        ad = AdLoader.getAd(activity, "app_return2");
                        placement = "app_return2";
                    }
                    // Also taken when a later pause has disabled ads, even if an ad is loaded.
                    if (ad == null || !AppContext.getInstance().isAdEnabled()) {
                        //显示 VIP 引导页（1天一次弹窗）
                        if (activity instanceof BaseActivity) {
                            if (!UserSession.isVip()) {
                                long lastShowVipGuide = PrefUtils.getLong(activity, "show_vip_guide_return_millis");
                                // At most once per day since the stored time.
                                if (System.currentTimeMillis() - lastShowVipGuide > DateUtils.DAY_IN_MILLIS) {
                                    VipGuideFragment fragment = VipGuideFragment.newInstance("return");
                                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                                            .add(fragment, "vip_guide_in_return").commitAllowingStateLoss();
                                    // Stored after the commit, so the next check measures the day
                                    // from this showing.
                                    PrefUtils.putLong(activity, "show_vip_guide_return_millis", System.currentTimeMillis());
                                }
                            }
                        }
                        return;
                    }
                    // Native ads other than FullHomeAd open in FullNativeAdActivity, but only the
                    // two listed native types do; any other native ad is not shown. All remaining
                    // ads, FullHomeAd included, show themselves.
                    if (ad instanceof BaseNativeAd && !(ad instanceof FullHomeAd)) {
                        if (ad instanceof NativeAdvancedAdmobAd || ad instanceof NativeFbAd) {
                            try {
                                FullNativeAdActivity.start(activity, placement);
                            } catch (Exception e) {
                                EventTracker.logEvent(activity, "err_show_return_native_ad", "show:" + e);
                            }
                        }
                    } else {
                        ad.show();
                    }
                }
            }
        }, 1200);
    }
}
