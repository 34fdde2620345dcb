package com.mobvista.msdk;

/**
 * Stand-in for Mobvista's SDK constants.
 */
public class MobVistaConstans {
    public static boolean INIT_UA_IN = true;
}
