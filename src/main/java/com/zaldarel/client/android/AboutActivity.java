/*
 * Shows the about screen: it inflates the layout, installs the toolbar through the base activity's
 * setToolbar, makes the floating button show a snackbar, and fills the license text view.
 */
package com.zaldarel.client.android;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zaldarel.vpn.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        TextView txtLicense = (TextView) findViewById(R.id.textViewbouncycastlelicense);
        // The license string resource is parsed as HTML, so its markup shows as styled text
        // instead of literal tags.
        txtLicense.setText(Html.fromHtml(getString(R.string.license)));
    }
}
