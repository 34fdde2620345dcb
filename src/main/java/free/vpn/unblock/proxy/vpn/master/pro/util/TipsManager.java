/*
 * A single shared instance shows short toasts. The resource overload looks up the string and
 * passes it to the text overload.
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short tips to the user.
 */
public class TipsManager {
    private static final TipsManager instance = new TipsManager();

    public static TipsManager getInstance() {
        return instance;
    }

    public void showTip(Context context, String tip) {
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    public void showTip(Context context, int tipRes) {
        // The resource id must name a string resource.
        showTip(context, context.getString(tipRes));
    }
}
