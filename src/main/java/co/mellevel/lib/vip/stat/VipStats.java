/*
 * Logs a VIP event with one key-value pair through EventTracker, using VipManager's application
 * context, so VipManager.init must have run first.
 */
package co.mellevel.lib.vip.stat;

import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.vip.manager.VipManager;

/**
 * The VIP library's events.
 */
public class VipStats {

    public static void logEvent(String name, String key, String value) {
        EventTracker.logEvent(VipManager.getInstance().getContext(), name, key, value);
    }
}
