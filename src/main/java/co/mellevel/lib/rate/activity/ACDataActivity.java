package co.mellevel.lib.rate.activity;

import android.app.Activity;

/**
 * The library's rate screen. ReturnAdController keeps the return ad off it; this app opens it
 * nowhere.
 */
public class ACDataActivity extends Activity {
}
