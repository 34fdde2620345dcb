package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimUtils {

    /**
     * One even turn about the view's centre in the given time.
     */
    public static Animation createAnimation(long duration) {
        Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }
}
