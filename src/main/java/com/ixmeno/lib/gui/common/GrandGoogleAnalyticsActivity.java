package com.ixmeno.lib.gui.common;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's AppCompat activities.
 */
public abstract class GrandGoogleAnalyticsActivity extends AppCompatActivity
{
}
