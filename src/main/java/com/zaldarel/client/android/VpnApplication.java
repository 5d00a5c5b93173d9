package com.zaldarel.client.android;

import android.app.Application;

/**
 * The application; it keeps itself for code that has no context at hand.
 */
public class VpnApplication extends Application {

    private static VpnApplication instance;

    public static VpnApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
