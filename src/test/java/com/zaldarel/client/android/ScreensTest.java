/*
 * Drives the app's screens under Robolectric and checks both what they show and what they store.
 * The screens covered are the settings headers and fragments, the about and help texts, per-app
 * VPN selection, entry and exit relay picking, the main screen's tabs, introduction dialog and
 * world map, and the subscribe tab's purchase flow. Most tests first sign a new account in through
 * StandIns and build MainActivity with the VPN service bound. They then pump the main looper until
 * a refresh has stored its reply in the connector preferences, and assert on views or preferences.
 * Private helpers find views by id or by exact text, open SettingsActivity on a single fragment,
 * and walk list adapters row by row.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.ui.CellGeometry;
import com.zaldarel.client.android.ui.RelayCatalog;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.vpn.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.net.util.HexCodec;
import app.server.ServerEntry;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application whose default preferences and package manager the screens read
     * and the assertions inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The relay catalog lives as long as the process; a later test's new preferences know none of
     * these relays, so it is emptied as a new process would have it.
     */
    @After
    public void forgetRelays() {
        RelayCatalog.loadConnectors(Collections.emptyList());
    }

    /**
     * The VPN service is prepared first, so any bind made while setup() runs create, start and
     * resume already receives the service's binder.
     */
    private static MainActivity mainScreen() {
        StandIns.vpnService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The menu's relay refresh, until the condition holds.
     */
    private static void refresh(MainActivity main, BooleanSupplier done) throws Exception {
        // The caller's condition, not the click, decides when the refresh counts as done; await
        // idles the main looper every 20 ms and fails after 10 seconds.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refreshrelaylist));
        StandIns.await("the refresh", 10000, done);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view reaches views inside the view pager's fragments as well as
        // the activity's own layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // The cast is unchecked: a missing id gives a NullPointerException, and a view that is not
        // a TextView gives a ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The first view below root showing the text.
     */
    private static View withText(View root, String text) {
        // The search is depth-first and pre-order: a view is tested before its children, and
        // children are tested in index order, so the first match in layout order wins. The text
        // must match exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Putting the instanceof test in the loop condition ends the loop at once for views that
        // are not groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Null means no match, so a caller that clicks the result fails with a
        // NullPointerException.
        return null;
    }

    private PreferenceFragment settings(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The first fragment is taken as the one shown; the extras built below make the activity
        // show only that fragment.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private PreferenceFragment settings(Class<?> fragment) {
        // The standard PreferenceActivity extras open one fragment by class name and leave out the
        // header list.
        return settings(new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
    }

    private static String summary(PreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // A null summary stays null instead of becoming the string "null"; an unknown key throws
        // from the result of findPreference.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void settingsHeadersFragmentsAndTheCheckedAccount() throws Exception {
        String user = StandIns.signIn();
        MainActivity main = mainScreen();
        // This waits until the refresh has stored an account reply. The reply is then edited and
        // written back, so every settings screen built afterwards reads these renewal and PC
        // flags.
        refresh(main, () -> PreferenceStore.getReply(MainActivity.getConnectorPreferences()) != null);
        SharedPreferences connector = MainActivity.getConnectorPreferences();
        AccountStateResponse reply = PreferenceStore.getReply(connector);
        reply.setRenewalCompleted(false);
        reply.setRenewalNeeded(true);
        reply.setPcNeeded(true);
        PreferenceStore.setReply(connector, reply);

        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // There are four headers, and the account header is the last one at index 3.
        assertEquals(4, headers.getListAdapter().getCount());
        assertEquals(headers.getString(R.string.pref_header_account),
                ((PreferenceActivity.Header) headers.getListAdapter().getItem(3)).getTitle(headers.getResources()));

        assertEquals(app.getString(R.string.url_promotions),
                summary(settings(SettingsActivity.GeneralPreferenceFragment.class), "general_websitetoopenafterconnected"));
        PreferenceFragment network = settings(SettingsActivity.NetworkPreferenceFragment.class);
        assertEquals("1400 bytes", summary(network, "mtu"));
        assertEquals("15 kbps", summary(network, "max_download_speed"));
        SwitchPreference reconnect = (SwitchPreference) network.findPreference("network_reconnect2");
        assertTrue(reconnect.isChecked());
        assertFalse(reconnect.isEnabled());
        PreferenceFragment security = settings(SettingsActivity.SecurityPreferenceFragment.class);
        SwitchPreference obfuscate = (SwitchPreference) security.findPreference("security_obfuscate_network_traffic");
        assertTrue(obfuscate.isChecked());
        assertFalse(obfuscate.isEnabled());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling lets the pager finish moving to tab 1 before the button is searched for by its
        // label.
        shadowOf(Looper.getMainLooper()).idle();
        withText(main.findViewById(R.id.container), main.getString(R.string.label_check_account)).performClick();
        // The check-account click only starts an activity; its intent is replayed through
        // settings(Intent) to build the account fragment.
        PreferenceFragment account = settings(shadowOf(main).getNextStartedActivity());
        assertEquals(user, summary(account, "account_u"));
        // The password summary is masked as seven asterisks rather than showing the stored value.
        assertEquals("*******", summary(account, "account_p"));
        assertEquals("Free", summary(account, "account_plan"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(prefs.getString("account_e", null), summary(account, "account_e"));
        // The device summary is the hex of the same Android id hash that signIn registered with
        // the account API.
        assertEquals(HexCodec.toHex(main.getAndroidIdHash()), summary(account, "account_di"));
    }

    @Test
    public void aboutShowsTheLicenceAndHelpItsText() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String licence = text(about, R.id.textViewbouncycastlelicense);
        // The shown text doubles as the assertion message, so a failure reports what was
        // displayed.
        assertTrue(licence, licence.startsWith("Bouncy Castle licence"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String text = text(help, R.id.textviewhelp);
        // The absence of '<' means no markup tags appear as raw text.
        assertTrue(text, text.startsWith("Logging in") && !text.contains("<"));
    }

    /**
     * Registers a package with Robolectric's package manager. A launchable package also gets a
     * launcher ResolveInfo for an ACTION_MAIN and CATEGORY_LAUNCHER intent scoped to that package,
     * so a launcher query for it finds an activity; the other packages find none.
     */
    private void installApp(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel supplies the label without needing a string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        }
    }

    /**
     * The row the app list shows for the label, as the list would build it.
     */
    private static View appRow(AppSelectionActivity screen, String label) {
        ListView list = screen.findViewById(R.id.listviewapplist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row. The row is matched by label
            // prefix because the shown name also carries the package, as in "Something
            // (com.google.something)".
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.appname)).getText().toString().startsWith(label)) {
                return row;
            }
        }
        // A missing label fails the test and names the label.
        throw new AssertionError("No row for " + label);
    }

    private static CheckBox appBox(AppSelectionActivity screen, String label) {
        return appRow(screen, label).findViewById(R.id.checkboxappselect);
    }

    @Test
    public void appSelectionModesChoicesAndSystemDefaults() {
        // Mail and Notes are launchable, while Something and Daemon are not. Only the com.google
        // package is expected to be allowed by default once the screen opens.
        installApp("com.example.mail", "Mail", true);
        installApp("com.example.notes", "Notes", true);
        installApp("com.google.something", "Something", false);
        installApp("com.example.daemon", "Daemon", false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        AppSelectionActivity screen = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        assertTrue(prefs.getBoolean("allow.com.google.something", false));
        assertFalse(prefs.contains("allow.com.example.daemon"));
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButtonallowallapps)).isChecked());
        // In the allow-all mode the app list is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.listviewapplist).getVisibility());

        screen.findViewById(R.id.radioButtonallowselectedappsforvpn).performClick();
        // Per the asserts in this test, vpn_type 2 is the allow-selected mode, 3 is
        // disallow-selected and 1 is allow-all.
        assertEquals(2, prefs.getInt("vpn_type", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listviewapplist).getVisibility());
        assertTrue(appBox(screen, "Something").isChecked());
        assertEquals("Something (com.google.something)", ((TextView) appRow(screen, "Something").findViewById(R.id.appname)).getText().toString());
        appBox(screen, "Mail").performClick();
        assertTrue(prefs.getBoolean("allow.com.example.mail", false));
        appBox(screen, "Something").performClick();
        // Unchecking removes the key rather than storing false.
        assertFalse(prefs.contains("allow.com.google.something"));

        screen.findViewById(R.id.radioButtondisallowselectedappsforvpn).performClick();
        assertEquals(3, prefs.getInt("vpn_type", 0));
        // The two modes keep separate choices under the allow. and disallow. prefixes, so Mail's
        // allow choice shows unchecked in disallow mode.
        assertFalse(appBox(screen, "Mail").isChecked());
        appBox(screen, "Notes").performClick();
        assertTrue(prefs.getBoolean("disallow.com.example.notes", false));

        // A second screen must read the stored mode and choices back from preferences.
        AppSelectionActivity again = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioButtondisallowselectedappsforvpn)).isChecked());
        assertTrue(appBox(again, "Notes").isChecked());
        again.findViewById(R.id.radioButtonallowselectedappsforvpn).performClick();
        // Back in allow mode, Mail is checked from its allow. key. Something stays unchecked
        // because its key was removed earlier, and Notes' choice exists only under disallow.
        assertTrue(appBox(again, "Mail").isChecked());
        assertFalse(appBox(again, "Notes").isChecked());
        assertFalse(appBox(again, "Something").isChecked());
        again.findViewById(R.id.radioButtonallowallapps).performClick();
        assertEquals(1, prefs.getInt("vpn_type", 0));
        assertEquals(View.GONE, again.findViewById(R.id.listviewapplist).getVisibility());
    }

    /**
     * Opens the relay list from the Connect tab's row showing the text view, picks the row for
     * the country and hands the result back; returns the rows' flags and texts, "*" marking the
     * one shown as chosen.
     */
    private static String pickRelay(MainActivity main, int shownIn, String country) throws Exception {
        ((View) main.findViewById(shownIn).getParent()).performClick();
        // The row click starts RelaySelectionActivity for a result; its intent is reused to build
        // the screen, so the screen sees the same extras.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        RelaySelectionActivity screen = Robolectric.buildActivity(RelaySelectionActivity.class, started.intent).setup().get();
        ListView list = screen.findViewById(R.id.vpnlist);
        // Rows arrive after a load, so the list is polled for up to 5 seconds.
        StandIns.await("the relay rows", 5000, () -> list.getAdapter().getCount() > 0);
        StringBuilder rows = new StringBuilder();
        View picked = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // getCreatedFromResId gives the resource the flag drawable came from; its entry name,
            // such as "de", goes into the returned string.
            int flag = shadowOf(((ImageView) row.findViewById(R.id.relaycountryimage)).getDrawable()).getCreatedFromResId();
            // Each row becomes an optional "* ", then the flag name, then the row's visible texts
            // joined by spaces and ended by '|', e.g. "* us United States (West) CT CU CM|".
            rows.append(((RadioButton) row.findViewById(R.id.radioButtonselected)).isChecked() ? "* " : "")
                    .append(main.getResources().getResourceEntryName(flag)).append(' ')
                    .append(StandIns.text(row).trim().replace('\n', ' ')).append('|');
            // The last row whose country starts with the given name is picked; a name with no row
            // leaves picked null.
            if (text(row, R.id.textviewrelaycountry).startsWith(country)) {
                picked = row;
            }
        }
        picked.findViewById(R.id.radioButtonselected).performClick();
        // Clicking the row's radio button is expected to finish the picker.
        assertTrue(screen.isFinishing());
        // Hands MainActivity the picker's result code with no data intent, as if the picker had
        // returned.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        return rows.toString();
    }

    @Test
    public void relaySelectionForEntryAndExit() throws Exception {
        StandIns.signIn();
        MainActivity main = mainScreen();
        // An entry text with content shows that the refresh has filled the Connect tab.
        refresh(main, () -> text(main, R.id.textviewentryrelaycountryregion).length() > 0);

        String entries = pickRelay(main, R.id.textviewentryrelaycountryregion, "Germany");
        // Before the pick there were two entry rows, with United States (West) marked as chosen.
        assertEquals("de Germany (Premium)|* us United States (West) CT CU CM|", entries);
        // After the pick, the entry text carries a prefix that the exit text below lacks.
        assertEquals("\u2714 Germany", text(main, R.id.textviewentryrelaycountryregion));
        // The choice is stored as a two-letter country code in the account kept in the connector
        // preferences.
        assertEquals("DE", PreferenceStore.getAccount(MainActivity.getConnectorPreferences()).getEntryCountry());

        String exits = pickRelay(main, R.id.textviewexitrelaycountryregion, "Japan");
        assertEquals("* us United States (Southwest)|de Germany|jp Japan|", exits);
        assertEquals("Japan", text(main, R.id.textviewexitrelaycountryregion));
        assertEquals("JP", PreferenceStore.getAccount(MainActivity.getConnectorPreferences()).getExitCountry());

        // Turned while loading: the rows reach the list on the UI thread, each once.
        PausedExecutorService loads = new PausedExecutorService();
        // With AsyncTask work held in a paused executor, the recreate happens before any load
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        // recreate() destroys and rebuilds the activity, so loads started by both instances may be
        // pending.
        ActivityController<RelaySelectionActivity> turned = Robolectric.buildActivity(RelaySelectionActivity.class,
                new Intent(app, RelaySelectionActivity.class).putExtra("ENTRY_RELAY", true)).setup().recreate();
        ListView list = turned.get().findViewById(R.id.vpnlist);
        // Running the background work alone leaves the list empty, because the rows are handed
        // over through the main looper.
        loads.runAll();
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows, the entry list's size, shows that nothing was lost or doubled across the
        // recreate.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenTabsIntroductionAndWorldMap() throws Exception {
        MainActivity main = mainScreen();
        // The first build of the main screen shows the welcome dialog.
        assertTrue(StandIns.dialogText().contains("Welcome to Zaldarel VPN"));
        for (int start = 2; start <= 4; start++) {
            mainScreen();
            // Each build adds one to runTimes, and the dialog appears on the first three starts
            // only. Counts go 2, 3, 3 for starts 2, 3, 4, while runTimes reaches 4.
            assertEquals(Math.min(start, 3), ShadowDialog.getShownDialogs().size());
        }
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("runTimes", 0));

        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.container);
        // Tab 2 is labelled with the subscribe string.
        assertEquals(main.getString(R.string.subscribe), tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // The world map is hidden on tab 1 and visible again on tab 0.
        assertEquals(View.GONE, main.findViewById(R.id.imageViewworldmap).getVisibility());
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewworldmap).getVisibility());

        // The entries are built from country codes only, used here to look up their map cells.
        ServerEntry entry = new ServerEntry("DE", 0, null);
        ServerEntry exit = new ServerEntry("JP", 0, null);
        ServerEntry elsewhere = new ServerEntry("ZA", 0, null);
        // Before any update, a cell shows its own country's flag colour. mapPixel draws the map
        // 640 by 320 and samples at half the cell's centre coordinates, so cell rectangles are in
        // a space twice that size.
        assertEquals(StandIns.flagColour(R.drawable.za), StandIns.mapPixel(main, CellGeometry.getCellRect(elsewhere)));

        // After the update, the entry and exit cells and the corner take their flags' colours, and
        // the unused cell no longer shows its own flag at its centre.
        main.updateWorldMap(entry, exit, true);
        assertEquals(StandIns.flagColour(R.drawable.de), StandIns.mapPixel(main, CellGeometry.getCellRect(entry)));
        assertEquals(StandIns.flagColour(R.drawable.jp), StandIns.mapPixel(main, CellGeometry.getCellRect(exit)));
        assertEquals(StandIns.flagColour(R.drawable.aauser), StandIns.mapPixel(main, CellGeometry.getCornerRect()));
        assertNotEquals(StandIns.flagColour(R.drawable.za), StandIns.mapPixel(main, CellGeometry.getCellRect(elsewhere)));
    }

    /**
     * The type-6 request the account API had for the user, or null.
     */
    private static JSONObject purchaseReported(String user) {
        try {
            for (JSONObject request : StandIns.api().requests()) {
                // optInt and optString return defaults when a field is absent, so other requests
                // are skipped. A type-6 request without a c object throws from getJSONObject
                // instead.
                if (request.optInt("rt") == 6 && user.equals(request.getJSONObject("c").optString("un"))) {
                    return request;
                }
            }
            return null;
        } catch (Exception e) {
            // Checked JSON and API exceptions are wrapped so the method can run inside a
            // BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void subscribeBannerPurchaseAndHistory() throws Exception {
        String user = StandIns.signIn();
        StandIns.vpnService();
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Waits up to 5 seconds for the billing text on tab 2 to show the not-available,
        // need-login message.
        StandIns.await("the billing banner", 5000, () -> main.getString(R.string.google_billing_not_available_need_login)
                .equals(text(main, R.id.textGoogleBillingAvailability)));

        // The purchase has state 0 and is not acknowledged; its token includes the user, so the
        // report can be matched to this account.
        JSONObject purchase = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName())
                .put("productId", "1_month_basic").put("purchaseToken", "token-" + user)
                .put("purchaseState", 0).put("acknowledged", false);
        // The broadcast goes through the application, so any receiver registered for this action
        // gets it as a purchase update.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));
        StandIns.await("the purchase report", 10000, () -> purchaseReported(user) != null);
        // The report's p object carries the product as s, the token as oti, and the order id with
        // a vendor prefix as ti.
        JSONObject reported = purchaseReported(user).getJSONObject("p");
        assertEquals("1_month_basic", reported.getString("s"));
        assertEquals("token-" + user, reported.getString("oti"));
        assertEquals("GOOGLE_GPA.1", reported.getString("ti"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The refresh counts as done only once the reply lists purchase items and the stored plan
        // is no longer Free.
        refresh(main, () -> {
            AccountStateResponse reply = PreferenceStore.getReply(MainActivity.getConnectorPreferences());
            return reply != null && reply.getPurchaseItems() != null && !reply.getPurchaseItems().isEmpty()
                    && !"Free".equals(prefs.getString("account_plan", "Free"));
        });
        assertEquals("Basic", prefs.getString("account_plan", null));
        // Pausing and resuming come before the history is read, and the assertions below expect
        // the history to show the new plan, vendor and auto-renewal.
        screen.pause().resume();
        String history = text(main, R.id.sub_historyTextView);
        assertTrue(history, history.contains(main.getString(R.string.plan_1_month_basic))
                && history.contains(main.getString(R.string.vendor_google_play_store))
                && history.contains(main.getString(R.string.auto_renewal)));
    }
}
