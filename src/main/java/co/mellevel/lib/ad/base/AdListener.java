package co.mellevel.lib.ad.base;

/**
 * Hears what happens to a shown ad; override what is needed.
 */
public class AdListener {

    public void onAdClicked() {
    }

    public void onShow() {
    }

    public void onClose() {
    }
}
