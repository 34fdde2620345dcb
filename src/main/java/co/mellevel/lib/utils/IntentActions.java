package co.mellevel.lib.utils;

/**
 * Broadcast actions of the library.
 */
public class IntentActions {

    /**
     * Server list progress; the "step" extra is 104 when a fetch has ended.
     */
    public static String getStepAction() {
        return "co.mellevel.lib.action.STEP";
    }

    /**
     * VPN state changes; the "state" extra is NotificationHelper's state code.
     */
    public static String getStateAction() {
        return "co.mellevel.lib.action.STATE";
    }

    /**
     * Activation progress; the "status" extra is 102 when the user and VIP state are loaded.
     */
    public static String getActivateAction() {
        return "co.mellevel.lib.action.ACTIVATE";
    }
}
