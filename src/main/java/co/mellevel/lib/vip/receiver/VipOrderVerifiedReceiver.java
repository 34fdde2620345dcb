/*
 * Keeps one broadcast receiver per listener, registered for the app-scoped vip_order_verified
 * action, and sendVerified fires them all. The static map ties each listener to its receiver so
 * unregister can find the receiver to remove.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.vip.util.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells its listeners when the API server has verified an order.
 */
public class VipOrderVerifiedReceiver extends BroadcastReceiver {

    public interface OnOrderVerifiedListener {
        void onOrderVerified();
    }

    /**
     * Keyed by listener equality. It is static, so a registration lasts until unregister, whatever
     * context made it.
     */
    private static final Map<OnOrderVerifiedListener, VipOrderVerifiedReceiver> receivers = new HashMap<>();
    private final OnOrderVerifiedListener listener;

    private VipOrderVerifiedReceiver(OnOrderVerifiedListener listener) {
        this.listener = listener;
    }

    private static String getAction(Context context) {
        return DensityUtils.getAction(context, "vip_order_verified");
    }

    public static void register(Context context, OnOrderVerifiedListener listener) {
        // Registering the same listener again does nothing, so it is called once per broadcast.
        if (receivers.containsKey(listener)) return;
        VipOrderVerifiedReceiver receiver = new VipOrderVerifiedReceiver(listener);
        receivers.put(listener, receiver);
        // Listens for the package name plus ".vip_order_verified", the same action that
        // sendVerified sends.
        context.registerReceiver(receiver, new IntentFilter(getAction(context)));
    }

    /**
     * A listener that was never registered is ignored.
     */
    public static void unregister(Context context, OnOrderVerifiedListener listener) {
        VipOrderVerifiedReceiver receiver = receivers.remove(listener);
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    public static void sendVerified(Context context) {
        context.sendBroadcast(new Intent(getAction(context)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent carries no data; the listener learns only that an order was verified.
        listener.onOrderVerified();
    }
}
