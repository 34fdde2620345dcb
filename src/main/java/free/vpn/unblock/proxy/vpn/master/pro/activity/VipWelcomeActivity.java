/*
 * Plays a one-off entrance sequence on a full-screen VIP welcome page with the toolbar hidden.
 * onResume posts five animation runnables, each with a 100 ms delay, on one Handler, and onStop
 * drops any still pending, so the sequence replays each time the screen comes back into view.
 * Tapping the "enjoy" image closes the page the same way the back button does.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.util.AnimUtils;

public class VipWelcomeActivity extends BaseActivity {
    @BindView(R.id.vip_welcome_bg_iv)
    ImageView vipWelcomeBgIv;
    @BindView(R.id.vip_welcome_header_iv)
    ImageView vipWelcomeHeaderIv;
    @BindView(R.id.vip_welcome_enjoy_iv)
    ImageView vipWelcomeEnjoyIv;
    @BindView(R.id.vip_welcome_dot_left_iv)
    ImageView vipWelcomeDotLeftIv;
    @BindView(R.id.vip_welcome_dot_right_iv)
    ImageView vipWelcomeDotRightIv;

    Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that onResume and onStop always share the same handler.
        handler = new Handler();
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(bgAnimRunnable, 100);
        handler.postDelayed(headerScaleRunnable, 100);
        handler.postDelayed(enjoyFadeRunnable, 100);
        handler.postDelayed(leftDotRunnable, 100);
        handler.postDelayed(rightDotRunnable, 100);
    }

    @OnClick(R.id.vip_welcome_enjoy_iv)
    public void onViewClicked() {
        onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null removes every pending callback and message, so runnables that have not
        // started do not touch the views after the page stops.
        handler.removeCallbacksAndMessages(null);
    }

    private Runnable bgAnimRunnable = new Runnable() {
        @Override
        public void run() {
            // The duration argument is 16,000 ms; the repeat count makes the background animation
            // loop until the view is cleared.
            Animation anim = AnimUtils.createAnimation(16 * 1000);
            anim.setRepeatCount(Animation.INFINITE);
            vipWelcomeBgIv.startAnimation(anim);
        }
    };

    private Runnable headerScaleRunnable = new Runnable() {
        @Override
        public void run() {
            // Scales from 0 up to 1, overshoots to 1.1, and settles at 1, all within 400 ms; X and
            // Y use the same values so the image grows evenly.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(vipWelcomeHeaderIv, View.SCALE_X, 0, 1f, 1.1f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(vipWelcomeHeaderIv, View.SCALE_Y, 0, 1f, 1.1f, 1f);
            scaleX.setDuration(400);
            scaleY.setDuration(400);
            scaleX.start();
            scaleY.start();
            vipWelcomeHeaderIv.setVisibility(View.VISIBLE);
        }
    };

    private Runnable enjoyFadeRunnable = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(vipWelcomeEnjoyIv, View.ALPHA, 0, 1f);
            fadeIn.setDuration(800);
            // The fade starts 800 ms after this runnable, so about 900 ms after resume, once the
            // header pop has finished.
            fadeIn.setStartDelay(800);
            fadeIn.start();
        }
    };

    private Runnable rightDotRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts 80% of its own width to the left and 80% of its own height below its final
            // spot, then slides diagonally into place over 600 ms.
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.8f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(600);
            vipWelcomeDotRightIv.startAnimation(anim);
        }
    };


    private Runnable leftDotRunnable = new Runnable() {
        @Override
        public void run() {
            // This is the mirror of the right dot: it enters from up and to the right, so the two
            // dots meet from opposite corners.
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.8f, Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(600);
            vipWelcomeDotLeftIv.startAnimation(anim);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_welcome_pro;
    }
}
