package com.zaldarel.client.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The main screen.
 */
public class MainActivity extends BaseMainActivity {

    /**
     * The connector preferences the main screen works with, for the settings screens.
     */
    public static SharedPreferences getConnectorPreferences() {
        return VpnApplication.getInstance().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
    }
}
