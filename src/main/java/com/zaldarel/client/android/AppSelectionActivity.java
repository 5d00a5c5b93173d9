/*
 * Lets the user choose how apps are routed through the VPN and which apps are in the chosen list.
 * loadApps reads installed, enabled packages and splits them into launchable apps and apps with no
 * launch intent. It takes each app's selected flag from PreferenceStore for the current vpn type
 * and sorts everything into the static apps list that AppAdapter draws. The radio buttons store
 * vpn type 1, 2 or 3 and then reload or hide the list. Each checkbox click writes that app's
 * policy back at once, and the first load seeds a fixed set of package prefixes.
 */
package com.zaldarel.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.vpn.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AppSelectionActivity extends BaseActivity {
    /**
     * One row of the list. system marks a package with no launch intent, and selected copies the
     * stored policy for the vpn type that was active when loadApps ran.
     */
    private static class AppEntry {
        String packageName;
        String label;
        boolean system;
        boolean selected;
    }

    /**
     * Static, so it is shared by every instance of this activity. loadApps clears and refills it,
     * and the adapter reads it by position, so it must not change without a following
     * notifyDataSetChanged.
     */
    private final static List<AppEntry> apps = new LinkedList<AppEntry>();

    private AppAdapter adapter = null;
    private ListView listView;

    /**
     * Rebuilds apps from scratch. The adapter must already exist because the last step notifies
     * it, which is why onCreate creates the adapter before calling this.
     */
    private void loadApps() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean systemAppsInitialized = PreferenceStore.isSystemAppsInitialized(sp);
        int vpnType = PreferenceStore.getVpnType(sp);
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        apps.clear();
        int count = 0;
        List<ApplicationInfo> systemApps = new LinkedList<ApplicationInfo>();
        Set<String> uniqueSystemApps = new HashSet<>();
        for (ApplicationInfo appInfo : list) {
            // Disabled packages are dropped before any other check, so they are never listed or
            // seeded.
            if (!appInfo.enabled) {
                continue;
            }
            Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
            // A package with no launch intent is treated as a system app: it is set aside for the
            // second pass and never reaches the name filter below.
            if (intent == null) {
                Log.i("system app ---> ", appInfo.packageName);
                // The set stops a package name that comes up twice from being listed or seeded
                // twice.
                if (!uniqueSystemApps.contains(appInfo.packageName)) {
                    uniqueSystemApps.add(appInfo.packageName);
                    systemApps.add(appInfo);

                    // Seeding runs only while the stored flag is false. It marks matching packages
                    // as selected with the second argument true, the same value the checkbox
                    // handler passes when the vpn type is 2.
                    if (systemAppsInitialized == false) {
                        if (appInfo.packageName.equals("android") || appInfo.packageName.startsWith("android.autoinstalls.") || appInfo.packageName.startsWith("com.android.") || appInfo.packageName.startsWith("com.diotek.") || appInfo.packageName.startsWith("com.dsi.") || appInfo.packageName.startsWith("com.facebook.") || appInfo.packageName.startsWith("com.google.") || appInfo.packageName.startsWith("com.hancom.") || appInfo.packageName.startsWith("com.hiya.") || appInfo.packageName.startsWith("com.knox.") || appInfo.packageName.startsWith("com.monotype.") || appInfo.packageName.startsWith("com.osp.") || appInfo.packageName.startsWith("com.qti.") || appInfo.packageName.startsWith("com.qualcomm.") || appInfo.packageName.startsWith("com.samsung.") || appInfo.packageName.startsWith("com.sec.") || appInfo.packageName.startsWith("com.sem.") || appInfo.packageName.startsWith("com.skms.") || appInfo.packageName.startsWith("com.trustonic.") || appInfo.packageName.startsWith("com.vzw.") || appInfo.packageName.equals("com.wsomacp") || appInfo.packageName.equals("com.wssyncmldm") ) {
                            // initialize system apps in 'Selected apps use VPN'
                            PreferenceStore.setAppPolicy(sp, appInfo.packageName, true, true);
                            Log.i("SystemAppInit", appInfo.packageName + " is set to true for 'Selected apps use VPN'");
                        }
                    }
                }
                continue;
            }
            // Excludes any package whose name contains "zaldarel", so this app cannot route itself.
            if (appInfo.packageName.contains("zaldarel")) {
                continue;
            }

            try {
                // If the label is not a String, the cast throws, the catch prints the trace, and
                // the app is left out of the list.
                String name = (String) packageManager.getApplicationLabel(appInfo);
                AppEntry app = new AppEntry();
                app.label = name;
                app.packageName = appInfo.packageName;
                app.system = false;
                // Type 2 reads the allowed store and type 3 reads the disallowed store. Any other
                // type, such as 1, leaves selected at its default of false.
                if (vpnType == 2) {
                    app.selected = PreferenceStore.isAllowed(sp, app.packageName);
                } else if (vpnType == 3) {
                    app.selected = PreferenceStore.isDisallowed(sp, app.packageName);
                }
                apps.add(app);
                System.out.printf("%d\t%s\n", ++count, app.label);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The flag is set after the loop, so the prefix seeding happens once per preferences
        // store, even if some packages failed to load.
        if (systemAppsInitialized == false) {
            systemAppsInitialized = true;
            PreferenceStore.setSystemAppsInitialized(sp, systemAppsInitialized);
        }

        // The second pass builds the same kind of entries for the set-aside packages with system
        // set to true. A failing label cast here also skips only that one package.
        if (systemApps.size() > 0) {
            for (ApplicationInfo appInfo: systemApps) {
                try {
                    String packageName = appInfo.packageName;
                    String name = (String) packageManager.getApplicationLabel(appInfo);
                    AppEntry entry = new AppEntry();
                    entry.label = name;
                    entry.packageName = packageName;
                    entry.system = true;
                    if (vpnType == 2) {
                        entry.selected = PreferenceStore.isAllowed(sp, entry.packageName);
                    } else if (vpnType == 3) {
                        entry.selected = PreferenceStore.isDisallowed(sp, entry.packageName);
                    }
                    apps.add(entry);
                    System.out.printf("System app: %d\t%s\t%s\n", ++count, entry.packageName, entry.label);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Launchable apps sort before system apps, then by label using String.compareTo, which is
        // case-sensitive: the labels Zoo, apple and Mail come out as Mail, Zoo, apple because
        // capitals sort first.
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry o1, AppEntry o2) {
                if (o1.system == true && o2.system == false) {
                    return 1;
                }
                else if (o1.system == false && o2.system == true) {
                    return -1;
                }
                else {
                    return o1.label.compareTo(o2.label);
                }
            }
        });
        // Makes the list read apps again after it was cleared and refilled.
        adapter.notifyDataSetChanged();
    }

    /**
     * The list is hidden only when the all-apps button is checked, so it stays visible when no
     * button is checked.
     */
    private void updateListVisibility() {
        RadioButton radioButtonallowallapps = (RadioButton) findViewById(R.id.radioButtonallowallapps);
        if (radioButtonallowallapps.isChecked() == true)
            findViewById(R.id.listviewapplist).setVisibility(View.GONE);
        else
            findViewById(R.id.listviewapplist).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_selection);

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

        listView = (ListView) findViewById(R.id.listviewapplist);
        // Created before loadApps because loadApps ends by notifying it.
        adapter = new AppAdapter();
        loadApps();
        if (listView != null) {
            listView.setAdapter(adapter);
            registerForContextMenu(listView);
        }

        RadioButton radioButtonallowallapps = (RadioButton) findViewById(R.id.radioButtonallowallapps);
        radioButtonallowallapps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 only hides the list. No reload is needed because no selected flags are
                // shown.
                PreferenceStore.setVpnType(PreferenceManager.getDefaultSharedPreferences(AppSelectionActivity.this), 1);
                updateListVisibility();
            }
        });
        RadioButton radioButtonallowselectedappsforvpn = (RadioButton) findViewById(R.id.radioButtonallowselectedappsforvpn);
        radioButtonallowselectedappsforvpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types 2 and 3 read selected from different stores, so the list is rebuilt after
                // the type changes and before it is shown.
                PreferenceStore.setVpnType(PreferenceManager.getDefaultSharedPreferences(AppSelectionActivity.this), 2);
                loadApps();
                updateListVisibility();
            }
        });
        RadioButton radioButtondisallowselectedappsforvpn = (RadioButton) findViewById(R.id.radioButtondisallowselectedappsforvpn);
        radioButtondisallowselectedappsforvpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceStore.setVpnType(PreferenceManager.getDefaultSharedPreferences(AppSelectionActivity.this), 3);
                loadApps();
                updateListVisibility();
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the checked button from the stored type. A value other than 1, 2 or 3 checks
        // none of them, and the list then stays visible.
        Integer vpn_type = PreferenceStore.getVpnType(sp);
        if (vpn_type == 1) {
            radioButtonallowallapps = (RadioButton) findViewById(R.id.radioButtonallowallapps);
            radioButtonallowallapps.setChecked(true);
        }
        else if (vpn_type == 2) {
            radioButtonallowselectedappsforvpn = (RadioButton) findViewById(R.id.radioButtonallowselectedappsforvpn);
            radioButtonallowselectedappsforvpn.setChecked(true);
        }
        else if (vpn_type == 3) {
            radioButtondisallowselectedappsforvpn = (RadioButton) findViewById(R.id.radioButtondisallowselectedappsforvpn);
            radioButtondisallowselectedappsforvpn.setChecked(true);
        }
        updateListVisibility();
    }

    /**
     * An inner, non-static class, so it can read the shared apps list and call getSystemService
     * and getPackageManager on the activity.
     */
    class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is passed in and inflates a new one only when none
            // is.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listview_item_app_selection, parent, false);
            }
            final AppEntry entry = apps.get(position);
            try {
                final PackageManager packageManager = getPackageManager();
                // A system entry whose label differs from its package name shows both, as in Label
                // (package.name). Otherwise only the label is shown.
                if (entry.system == true && !entry.packageName.equals(entry.label)) {
                    ((TextView) view.findViewById(R.id.appname)).setText(entry.label + " (" + entry.packageName + ")");
                }
                else {
                    ((TextView) view.findViewById(R.id.appname)).setText(entry.label);
                }
                ((CheckBox)view.findViewById(R.id.checkboxappselect)).setChecked(entry.selected);
                ((CheckBox)view.findViewById(R.id.checkboxappselect)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is set again on every bind, so on a recycled row it updates
                        // the entry now at this position, not the one the row showed before. The
                        // new state is stored in the entry and written to PreferenceStore at once.
                        entry.selected = ((CheckBox) v).isChecked();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSelectionActivity.this);
                        Integer vpn_type = PreferenceStore.getVpnType(sp);
                        // The second argument is true only when the stored type is 2 and false for
                        // any other type, whatever entry.system holds. The package's selected
                        // state is stored under that choice.
                        PreferenceStore.setAppPolicy(sp, entry.packageName, entry.system ? vpn_type == 2 : vpn_type == 2, entry.selected);
                    }
                });
                // The icon is looked up again by package name. If that throws, the catch leaves
                // the image view unchanged, which on a recycled row means it keeps the previous
                // app's icon.
                Drawable drawable = packageManager
                    .getApplicationInfo(entry.packageName, PackageManager.GET_META_DATA)
                    .loadIcon(getPackageManager());
                ((ImageView)view.findViewById(R.id.appimage)).setImageDrawable(drawable);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
