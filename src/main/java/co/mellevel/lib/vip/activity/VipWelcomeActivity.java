/*
 * Shows a dialog-sized VIP welcome screen: it fills in a message from the launching intent,
 * decodes and rounds the welcome image, and plays a scale-and-fade entrance on it. onCreate must
 * assign daysText and welcomeImage before calling updateDaysText and playEntranceAnimation, since
 * both read those fields. Each resume clears a notification and marks the welcome as no longer
 * pending in VipManager. Tapping the enjoy button hands off to VipPurchaseActivity and closes this
 * screen.
 */
package co.mellevel.lib.vip.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.manager.VipManager;
import co.mellevel.lib.vip.util.BitmapUtils;
import co.mellevel.lib.vip.util.DensityUtils;

import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;

public class VipWelcomeActivity extends AppCompatActivity {
    private ImageView welcomeImage;
    private TextView daysText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_welcome);

        findViewById(R.id.vip_enjoy_tv).setOnClickListener(enjoyClickListener);

        daysText = findViewById(R.id.vip_days_tv);
        welcomeImage = findViewById(R.id.vip_iv);
        updateDaysText();
        playEntranceAnimation();

        // The bitmap set here replaces the image the layout supplied; the entrance animation
        // started above still applies because it animates the view, not its content.
        Bitmap bitmap = BitmapUtils.toRoundCorner(547120, BitmapFactory.decodeResource(getResources(), R.drawable.img_vip_welcome), DensityUtils.dpToPx(this, 6));
        welcomeImage.setImageBitmap(bitmap);

        // Window takes 80% of the screen width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // For example, a 1080-pixel-wide display gives an 864-pixel window; the cast drops any
        // fraction.
        lp.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(lp);
    }

    private void updateDaysText() {
        Intent intent = getIntent();
        // Without an intent the text keeps whatever the layout set.
        if (intent == null) return;

        boolean free = intent.getBooleanExtra("free_vip", false);
        // The day count is only shown when free_vip is true; a missing vip_days extra falls back
        // to 2.
        int days = intent.getIntExtra("vip_days", 2);
        if (free) {
            daysText.setText(getString(R.string.vip_welcome_text_days, days));
        } else {
            daysText.setText(getString(R.string.vip_welcome_text2));
        }
    }

    private void playEntranceAnimation() {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(welcomeImage, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(1000);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(welcomeImage, View.SCALE_X, 0f, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(welcomeImage, View.SCALE_Y, 0f, 1);
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, fadeIn);
        // The overshoot interpolator is applied to all three animators, so the scale briefly
        // passes 1 before settling back.
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        managerCompat.cancel(4);

        // This runs on every resume, not just the first, so returning to the screen keeps the flag
        // cleared.
        VipManager.getInstance().setWelcomePending(false);
    }

    private void openVipPurchase() {
        Intent intent = new Intent(this, VipPurchaseActivity.class);
        // Brings an existing VipPurchaseActivity forward and drops activities above it rather than
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing removes the welcome screen so Back from the purchase screen does not return to
        // it.
        finish();
    }

    private View.OnClickListener enjoyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openVipPurchase();
        }
    };
}
