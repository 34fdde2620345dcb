package co.mellevel.lib;

import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.ServerType;

/**
 * A server as the app lists and picks it: the server's info plus how its row is shown.
 */
public class VpnServer extends ServerInfo {
    private int viewType;
    private int id;
    private int flag;
    private boolean vip;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /**
     * The list the server is shown in: the server's own type.
     */
    public void setServerType(ServerType serverType) {
        type = serverType;
    }
}
