package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.model.ServerType;

/**
 * App-wide state of this run.
 */
public class AppState {
    /**
     * The server list whose try-free banner started the last trial purchase.
     */
    public static ServerType trialServerType;
}
