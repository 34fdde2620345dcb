package co.mellevel.lib.ad.placement;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;

/**
 * One named place in the app that shows ads, with its ads in config order.
 */
public class AdPlacement {
    private String name;
    private boolean enabled = true;
    private ArrayList<BaseAd> ads = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<BaseAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<BaseAd> ads) {
        this.ads = ads;
    }
}
