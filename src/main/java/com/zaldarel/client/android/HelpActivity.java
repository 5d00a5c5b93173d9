package com.zaldarel.client.android;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.zaldarel.vpn.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.textviewhelp)).setText(Html.fromHtml(getString(R.string.help)));
    }
}
