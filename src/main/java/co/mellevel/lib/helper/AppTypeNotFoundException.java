package co.mellevel.lib.helper;

/**
 * The manifest names no "app_type", so no ServerApi can be chosen.
 */
public class AppTypeNotFoundException extends Exception {

    public AppTypeNotFoundException(String message) {
        super(message);
    }
}
