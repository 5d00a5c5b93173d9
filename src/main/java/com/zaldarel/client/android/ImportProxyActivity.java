package com.zaldarel.client.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.vpn.R;

import app.platform.ProxyConfig;

/**
 * Takes the "host:port" of an account API relay and keeps it in preferences, where getProxyList
 * puts it before the built-in relays.
 */
public class ImportProxyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_proxy);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText address = (EditText) findViewById(R.id.proxyaddress);
        address.setText(prefs.getString(IMPORTED_PROXY, ""));

        findViewById(R.id.saveproxy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = address.getText().toString().trim();
                if (ProxyConfig.parse(text) == null) {
                    showMessage(getString(R.string.import_proxy_invalid), Severity.error);
                    return;
                }
                prefs.edit().putString(IMPORTED_PROXY, text).commit();
                showMessage(getString(R.string.import_proxy_saved), Severity.info);
                finish();
            }
        });
    }
}
