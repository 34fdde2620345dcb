package co.mellevel.lib.vip.util;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The app's own broadcast action of that name: the package name, a dot, the name.
     */
    public static String getAction(Context context, String name) {
        return context.getPackageName() + "." + name;
    }
}
