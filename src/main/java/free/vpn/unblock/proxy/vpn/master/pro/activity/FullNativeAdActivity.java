/*
 * Shows a full-screen native ad for a placement name that start passes in. onStart shows the first
 * loaded Facebook or Admob native ad from AdLoader's list for that placement. onResume closes the
 * page when nothing is on screen. A click on the ad sets adDisplayed and adDismissed, and when the
 * user leaves, onStop asks the clicked ad to load again. currentAd is the ad on screen: showAd
 * unregisters the previous one, and image callbacks drop results for any other ad.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.ad.nativead.OnIconLoadedListener;
import co.mellevel.lib.ad.nativead.OnImageLoadedListener;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.pro.R;

import java.util.List;

public class FullNativeAdActivity extends Activity {

    private ConstraintLayout rootView;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private FrameLayout adChoiceLayout;
    private BaseNativeAd currentAd;
    private Context context;
    private ContentLoadingProgressBar progressView;
    /**
     * adDisplayed and adDismissed are set to true only by an ad click and reset to false together
     * whenever showAd shows an ad; onStop and onResume read them.
     */
    private boolean adDisplayed = false;
    private String placementName;
    private Space actionSpace;
    private Space adSpace;
    private boolean adDismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AdChoicesView is built with the activity itself.
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_full_native_ad);

        initViews();
    }

    public void initViews() {
        rootView = findViewById(R.id.rootView);
        adPicView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        appNameView = findViewById(R.id.textViewAppName);
        appDescView = findViewById(R.id.textViewAppDesc);
        actionView = findViewById(R.id.textViewAction);
        progressView = findViewById(R.id.progressForwardingAd);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpace = findViewById(R.id.adSpaceView);
    }

    public static void start(Context context, String placement) {
        Intent intent = new Intent(context, FullNativeAdActivity.class);
        intent.putExtra("placement_name", placement);
        context.startActivity(intent);
    }

    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        placementName = getIntent().getStringExtra("placement_name");
        // Without a placement name there is no ad list to read, so the page finishes at once with
        // RESULT_OK.
        if (TextUtils.isEmpty(placementName)) {
            setResult(Activity.RESULT_OK);
            this.finish();
            return;
        }

        List<BaseAd> list = AdLoader.getAdList(placementName);
        // A null list returns without finishing; onResume then finishes the page because currentAd
        // is still null.
        if (list == null) {
            return;
        }

        for (BaseAd ad : list) {
            if (!ad.isLoaded()) {
                continue;
            }

            // Only these two native types can be laid out here. Other loaded ads are skipped, and
            // an ad that throws while being shown is passed over for the next one.
            if (ad instanceof NativeFbAd
                    || ad instanceof NativeAdvancedAdmobAd) {
                try {
                    showAd((BaseNativeAd) ad);
                    // RESULT_OK is set only when an ad was shown, and the loop stops at the first
                    // success.
                    setResult(Activity.RESULT_OK);
                    return;
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This branch runs after an ad was clicked and the user came back. On each return onStart
        // runs before onResume, so if onStart already showed an ad, the flags were reset and this
        // branch is skipped.
        if (adDismissed) {
            // adDisplayed always changes together with adDismissed, so this check holds whenever
            // the outer branch is reached.
            if (adDisplayed) {
                List<BaseAd> list = AdLoader.getAdList(placementName);
                if (list != null) {
                    for (BaseAd ad : list) {
                        if (!ad.isLoaded()) {
                            continue;
                        }

                        if (ad instanceof NativeAdvancedAdmobAd
                                || ad instanceof NativeFbAd) {
                            try {
                                showAd((BaseNativeAd) ad);
                                return;
                            } catch (Exception e) {
                                continue;
                            }

                        }
                    }
                }
            }

            // No loaded ad of a usable type is left, so the page closes.
            try {
                finish();
            } catch (Exception e) { }

            return;
        }

        // Reached when onStart found nothing to show, for example a null list or no loaded native
        // ad.
        if (currentAd == null) {
            try {
                finish();
            } catch (Exception e) { }
            return;
        }
    }

    /**
     * Used for Facebook ads, which fill the built-in views; the progress bar stays hidden until a
     * click.
     */
    private void showViews() {
        adPicView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appDescView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    private void hideViews() {
        adPicView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appDescView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }

    private void showAd(BaseNativeAd ad) {
        // The previous ad's click registration is dropped so taps no longer reach it.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // A view with id admobRootView left from an earlier Admob ad is removed, so switching ads
        // does not stack layouts.
        View admobRootView = findViewById(R.id.admobRootView);
        if (admobRootView != null) {
            rootView.removeView(admobRootView);
        }
        if (ad instanceof NativeAdvancedAdmobAd) {
            // Admob ads bring their own layout, so the built-in views stay hidden
            hideViews();
            // The Admob view gets adSpace's layout params and two layouts, one named for install
            // ads and one for content ads.
            ViewGroup.LayoutParams layoutParams = adSpace.getLayoutParams();
            ((NativeAdvancedAdmobAd) ad).showAdView(rootView, R.layout.layout_full_native_ad_admob_install, R.layout.layout_full_native_ad_admob_content, layoutParams);
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    adDisplayed = true;
                    adDismissed = true;
                }
            });
            currentAd = ad;
            // The flags are reset after the listener is set, so a newly shown ad starts unclicked.
            adDisplayed = false;
            adDismissed = false;
            return;
        }

        showViews();
        adChoiceLayout.removeAllViews();
        // Every ad that is not Admob reaches this cast to NativeFbAd; onStart and onResume pass
        // only these two types.
        NativeAd fbAd = ((NativeFbAd) ad).getNativeAd();
        if (fbAd != null) {
            adChoiceLayout.addView(new AdChoicesView(context, fbAd, true));
        }

        appNameView.setText(ad.title);

        if (!TextUtils.isEmpty(ad.description)) {
            appDescView.setText(ad.description);
        } else {
            // With no description the view is hidden, so text from an earlier ad, left in place
            // because setText is skipped, is not seen.
            appDescView.setVisibility(View.INVISIBLE);
        }

        actionView.setText(ad.callToAction);

        // A cached, unrecycled bitmap is used directly. Otherwise a placeholder is shown, and if
        // an icon URL exists, the loaded bitmap replaces it later.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else  {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconView.setImageResource(R.drawable.native_ad_load_icon);
                ad.setOnIconLoadedListener(new OnIconLoadedListener() {
                    @Override
                    public void onIconLoaded(BaseNativeAd ad, Bitmap bitmap) {
                        // Callbacks for an ad that is no longer on screen are ignored, so a late
                        // download can't overwrite the current ad's icon.
                        if (currentAd == null || currentAd != ad) {
                            return;
                        }

                        adIconView.setImageBitmap(bitmap);
                    }
                });
            }
        }


        // The main image follows the same rule as the icon, with its own placeholders.
        if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
            adPicView.setImageBitmap(ad.imageBitmap);
        } else {
            if (TextUtils.isEmpty(ad.imageUrl)) {
                adPicView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adPicView.setImageResource(R.drawable.native_ad_load_image);
                ad.setOnImageLoadedListener(new OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(BaseNativeAd ad, Bitmap bitmap) {
                        if (currentAd == null || currentAd != ad) {
                            return;
                        }

                        adPicView.setImageBitmap(bitmap);
                    }
                });
            }
        }

        // Only the action button is registered as the ad's click target.
        ad.registerClickView(actionView);
        adDisplayed = false;
        adDismissed = false;
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adDisplayed = true;
                adDismissed = true;
                // After a click the ad is unregistered, and the button is swapped for the progress
                // bar until the page returns.
                ad.unregisterView();
                actionView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }
        });
        currentAd = ad;
    }


    @Override
    protected void onStop() {
        super.onStop();

        // AdChoices views are removed on stop; showAd adds a fresh one each time a Facebook ad is
        // shown.
        if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        // Only an ad that was clicked is asked to load again.
        if (adDisplayed && currentAd != null) {
            currentAd.load();
        }
    }

    @Override
    protected void onDestroy() {
        if (currentAd != null) {
            // The listeners are cleared so pending downloads don't call back into this destroyed
            // activity.
            currentAd.setOnIconLoadedListener(null);
            currentAd.setOnImageLoadedListener(null);
        }

        // Only Admob ads are destroyed here; Facebook ads are left as they are.
        if (currentAd != null && currentAd instanceof NativeAdvancedAdmobAd) {
            currentAd.destroy();
        }

        super.onDestroy();
    }
}
