package com.mobvista.msdk.shell;

import adstub.PlaceholderAdActivity;

/**
 * Stand-in for Mobvista's full-screen ad page.
 */
public class MVActivity extends PlaceholderAdActivity {
}
