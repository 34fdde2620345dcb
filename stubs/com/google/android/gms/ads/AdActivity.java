package com.google.android.gms.ads;

import adstub.PlaceholderAdActivity;

/**
 * Stand-in for AdMob's full-screen ad page.
 */
public class AdActivity extends PlaceholderAdActivity {
}
