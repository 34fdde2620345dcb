package co.mellevel.lib.model;

/**
 * The activated user: the activate path's answer, then the VIP state from the status path.
 */
public class UserInfo {
    public int uid;
    public String token;
    public String activatedAt;
    public int userId;
    private AccountState vipInfo = new AccountState();

    public AccountState getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(AccountState vipInfo) {
        this.vipInfo = vipInfo;
    }

    public boolean isVip() {
        return vipInfo.isVip();
    }

    public boolean isSubscribed() {
        return vipInfo.isSubscribed();
    }
}
