/*
 * Shows the app's settings as preference screens reached through headers, one fragment per header,
 * using two panes on extra-large screens. Each fragment loads its XML and binds a shared listener
 * that copies a preference's value into its summary. On Up, each fragment reopens this activity.
 * The network and security fragments also gate one switch each on the account state stored in the
 * connector preferences.
 */
package com.zaldarel.client.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.vpn.R;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    
    /**
     * Returns one asterisk per character, so a five-character password shows as five asterisks and
     * an empty one gives an empty summary.
     */
    static String maskPassword(String password) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            stringBuilder.append('*');
        }

        return stringBuilder.toString();
    }

    /**
     * Shared by every bound preference. Returning true lets each new value be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A list preference shows the label of the entry whose value matches. A value not
                // among the entry values gives index -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof EditTextPreference) {
                // Only the account_p text preference is masked; other text values show as typed.
                if ("account_p".equals(preference.getKey())) {
                    stringValue = maskPassword(stringValue);
                }

                preference.setSummary(stringValue);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Registers the listener, replacing any earlier one, then calls it once with the stored value
     * so the summary is filled when the screen opens. The value is read with getString and an
     * empty default, which suits only string-valued preferences.
     */
    private static void bindPreferenceSummary(Preference preference) {

        preference.setOnPreferenceChangeListener(summaryChangeListener);

        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Two-pane mode needs the screen size bucket to be extra large or above.
     */
    private static boolean isMultiPaneScreen(Context context) {

        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow only when an action bar exists.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these five fragment classes may be loaded by name; any other name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || AccountPreferenceFragment.class.getName().equals(fragmentName)
                || NetworkPreferenceFragment.class.getName().equals(fragmentName)
                || SecurityPreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // The headers, and so the fragments they open, come from the pref_headers resource.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public boolean onIsMultiPane() {
        return isMultiPaneScreen(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            bindPreferenceSummary(findPreference("general_websitetoopenafterconnected"));

        }

        /**
         * Up starts SettingsActivity again to show the header list; any other item gets the
         * default handling.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NetworkPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_network);
            setHasOptionsMenu(true);

            // The MTU and both speed limits show their stored values as summaries.
            bindPreferenceSummary(findPreference("mtu"));

            bindPreferenceSummary(findPreference("max_download_speed"));
            bindPreferenceSummary(findPreference("max_upload_speed"));

            AccountStateResponse accountStateResponse = PreferenceStore.getReply(MainActivity.getConnectorPreferences());
            // With no stored reply, the reconnect switch keeps the state set by its XML.
            if (accountStateResponse != null) {

                SwitchPreference preference = (SwitchPreference) findPreference("network_reconnect2");
                // The switch can be changed only once renewal is completed. Until then, its
                // checked state is forced to whether renewal is needed.
                preference.setEnabled(accountStateResponse.isRenewalCompleted());
                if (!accountStateResponse.isRenewalCompleted()) {
                    preference.setChecked(accountStateResponse.isRenewalNeeded());
                }
            }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SecurityPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_security);
            setHasOptionsMenu(true);

            AccountStateResponse accountStateResponse = PreferenceStore.getReply(MainActivity.getConnectorPreferences());
            if (accountStateResponse != null) {
                SwitchPreference preference = (SwitchPreference) findPreference("security_obfuscate_network_traffic");
                // The switch can be changed only after a completed purchase. Before that, its
                // checked state follows isPcNeeded.
                preference.setEnabled(accountStateResponse.isPurchaseCompleted());
                if (!accountStateResponse.isPurchaseCompleted()) {
                    preference.setChecked(accountStateResponse.isPcNeeded());
                }

            }

        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows the account preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AccountPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
            setHasOptionsMenu(true);

            // Fills the five account summaries from stored values, with account_p shown masked.
            bindPreferenceSummary(findPreference("account_u"));
            bindPreferenceSummary(findPreference("account_p"));
            bindPreferenceSummary(findPreference("account_plan"));
            bindPreferenceSummary(findPreference("account_e"));
            bindPreferenceSummary(findPreference("account_di"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
