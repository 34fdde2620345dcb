package com.facebook.ads;

import adstub.PlaceholderAdActivity;

/**
 * Stand-in for Facebook Audience Network's full-screen ad page.
 */
public class AudienceNetworkActivity extends PlaceholderAdActivity {
}
