/*
 * Passes activation progress to a listener. register creates a receiver bound to the listener and
 * registers it for the activate action. Each broadcast's "status" extra is then handed on, or 0
 * when the extra is absent.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.utils.IntentActions;

/**
 * Hands ActivateTask's "status" broadcasts to a listener.
 */
public class VpnActivateReceiver extends BroadcastReceiver {

    public interface ActivateListener {
        void onActivateStatus(int status);
    }

    private final ActivateListener listener;

    /**
     * Private, so receivers are made only through register.
     */
    private VpnActivateReceiver(ActivateListener listener) {
        this.listener = listener;
    }

    public static void register(Context context, ActivateListener listener) {
        // Each call registers a new receiver, so registering twice delivers every broadcast to
        // listeners twice.
        context.registerReceiver(new VpnActivateReceiver(listener), new IntentFilter(IntentActions.getActivateAction()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onActivateStatus(intent.getIntExtra("status", 0));
    }
}
