/*
 * Shows, in a full-screen page, a ready "full_home" ad for the placement named in the
 * "ad_placement" intent extra. It finishes at once when there is no such ad or the ad cannot be
 * shown. Style 3 uses an image-only layout. The other accepted styles use an icon, text and image
 * layout that needs both bitmaps. onCreate marks the ad as showing and tells its listener. The
 * close and back paths reverse that and then reload the ad.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullHomeAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {

    private FullHomeAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String placementKey = getIntent().getStringExtra("ad_placement");
        try {
            if (!TextUtils.isEmpty(placementKey)) {
                // The lookup goes by type, so the first ready full_home ad of the placement in
                // config order is shown.
                BaseAd baseAd = AdLoader.findReadyAd(placementKey, "full_home");
                if (baseAd != null && baseAd instanceof FullHomeAd) {
                    ad = (FullHomeAd) baseAd;
                } else {
                    finish();
                    return;
                }
            } else {
                finish();
                return;
            }

            // styles 2, 4, 5 and 6 cannot be shown on this page
            if (ad.adStyle == 4 || ad.adStyle == 5
                    || ad.adStyle == 6 || ad.adStyle == 2) {
                finish();
                return;
            } else if (ad.adStyle == 3) {
                setContentView(R.layout.activity_home_ad3);
                bindHomeAd();
            } else {
                // The icon and text layout uses both bitmaps, so a missing one ends the page
                // before any layout is set.
                if (ad.iconBitmap == null || ad.imageBitmap == null) {
                    finish();
                    return;
                }

                setContentView(R.layout.activity_home_ad1);
                // The background is looked up by name at runtime. A result of 0 means no such
                // drawable exists, and the layout's own background stays.
                int resId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                if (resId != 0) {
                    findViewById(R.id.homeAdContainer).setBackgroundResource(resId);
                }
                bindNativeAd();
            }
            // This runs only after the layout was bound. Any exception during binding finishes the
            // page without reporting a show.
            if (ad.listener != null) ad.listener.onShow();
            ad.setShowing(true);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Only the call-to-action view is registered for clicks. The ad image is drawn twice, once in
     * the shadow view and once in the main view.
     */
    private void bindNativeAd() {
        ImageView adIcon = findViewById(R.id.imageViewAdIcon);
        TextView appName = findViewById(R.id.textViewAppName);
        TextView appDesc = findViewById(R.id.textViewAppDesc);
        TextView action = findViewById(R.id.textViewAction);
        findViewById(R.id.closeAdImageView).setOnClickListener(this);

        appName.setText(ad.title);
        appDesc.setText(ad.description);
        action.setText(ad.callToAction);
        adIcon.setImageBitmap(ad.iconBitmap);
        ad.registerClickView(action);

        int resId = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (resId != 0) {
            action.setBackgroundResource(resId);
        }

        ImageView adImageShadow = findViewById(R.id.imageViewAdPicShadow);
        adImageShadow.setImageBitmap(ad.imageBitmap);
        ImageView adImage = findViewById(R.id.imageViewAdPic);
        adImage.setImageBitmap(ad.imageBitmap);
    }

    private void bindHomeAd() {
        findViewById(R.id.closeAdImageView).setOnClickListener(this);
        ImageView imageView = findViewById(R.id.adImageView);
        imageView.setImageBitmap(ad.imageBitmap);
        // The whole image is the click target in this layout.
        ad.registerClickView(imageView);
    }

    @Override
    public void onClick(View view) {
        // The close button goes through onBackPressed so that both exits run the same teardown.
        if (view.getId() == R.id.closeAdImageView) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // ad is set to null afterwards, so a second back press does not close or reload the ad
        // again.
        if (ad != null) {
            ad.close();
            if (ad.listener != null) ad.listener.onClose();
            ad.setShowing(false);
            ad.reload();
            ad = null;
        }
        // Any exception from the superclass back handling is swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {

        }
    }
}
