package com.zaldarel.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The main screen. It keeps the application context so the settings screens can read the
 * connector preferences it works with.
 */
public class MainActivity extends BaseMainActivity {

    private static Context appContext;

    public static SharedPreferences getConnectorPreferences() {
        return appContext.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);
    }
}
