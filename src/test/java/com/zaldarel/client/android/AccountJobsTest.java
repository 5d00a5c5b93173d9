/*
 * Robolectric tests that drive the account screens the way a user does: they type into fields,
 * click buttons or menu items, then poll with StandIns.await until a dialog, toast or next
 * activity appears, or fail after the given number of milliseconds. Results are checked on both
 * sides: in the AccountApi that StandIns provides (accounts, passwords, devices, coupons, logged
 * requests) and in the app's own preference files. The helpers at the top read fields, errors and
 * preferences by id or key. Preferences start empty in each test but static state carries over, so
 * forgetRelays clears the loaded relays after every test.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.ui.RelayCatalog;
import com.zaldarel.client.android.ui.login.ChangePasswordActivity;
import com.zaldarel.client.android.ui.login.LoginActivity;
import com.zaldarel.client.android.ui.login.RegistrationActivity;
import com.zaldarel.client.android.ui.login.ResendVerificationCodeActivity;
import com.zaldarel.vpn.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.net.util.HexCodec;
import standin.AccountApi;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * String.valueOf lets an Integer, such as a mailed verification code, be typed; a null
     * argument would appear as the text "null".
     */
    private static void type(Activity activity, int id, Object text) {
        ((EditText) activity.findViewById(id)).setText(String.valueOf(text));
    }

    /**
     * Null when the field shows no error, otherwise its text, so it can be compared directly with
     * a string resource.
     */
    private static String fieldError(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Reads the default shared preferences, where the stored account password is kept under
     * "account_p"; null when the key is absent.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /**
     * Reads the "ADAMAS_CONNECTORS_2" file, which registerThenTheSameAccountAgain also passes to
     * PreferenceStore.isRegistered.
     */
    private static String connector(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE).getString(key, null);
    }

    private static String relayText(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The main screen of a signed-in account, refreshed from the menu as the user does it.
     */
    private static MainActivity refreshedMain() throws Exception {
        // Every test here calls this before its first MainActivity is built.
        StandIns.vpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The entry label is empty only if no relays are loaded yet, which depends on forgetRelays
        // having run after the previous test.
        assertEquals("", relayText(main, R.id.textviewentryrelaycountryregion));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refreshrelaylist));
        // Polls until the entry relay label has text, for up to 10000 ms.
        StandIns.await("the relays", 10000, () -> !relayText(main, R.id.textviewentryrelaycountryregion).isEmpty());
        return main;
    }

    /**
     * Preferences start empty in each test but statics stay: forget the relays a refresh loaded,
     * so a later main screen refreshes them as it does on a fresh install.
     */
    @After
    public void forgetRelays() {
        // Loading an empty list drops whatever relays a refresh left in static state.
        RelayCatalog.loadConnectors(new ArrayList<>());
    }

    @Test
    public void firstRunHandsOverToRegistration() {
        // Without the ALWAYS_SHOW_ACTIVITY extra, and with no account in the fresh preferences,
        // the login screen opens registration and finishes itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerThenTheSameAccountAgain() throws Exception {
        StandIns.importStandIn();
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.username)).setText("new.user@example.com");
        ((EditText) registration.findViewById(R.id.password)).setText("secret1");
        registration.findViewById(R.id.register).performClick();
        StandIns.await("the success dialog", 10000, () -> StandIns.dialogText().contains(registration.getString(R.string.label_registration_succeeded)));
        // A successful registration is recorded in the connectors preference file.
        assertTrue(PreferenceStore.isRegistered(registration.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE)));

        // The same name and password are submitted again, so the API reports that the account
        // already exists.
        registration.findViewById(R.id.register).performClick();
        StandIns.await("the exists dialog", 10000, () -> StandIns.dialogText().contains(registration.getString(R.string.account_already_exists)));
    }

    @Test
    public void logInWrongPasswordThenFromANewDeviceWithTheMailedCode() throws Exception {
        AccountApi api = StandIns.importStandIn();
        api.addAccount("new.device@example.com", "secret1");
        // ALWAYS_SHOW_ACTIVITY keeps the login screen open so its fields can be tested.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("ALWAYS_SHOW_ACTIVITY", true)).setup().get();
        type(login, R.id.username, "new.device");
        // A name without a domain is flagged while typing; no button is pressed to get this error.
        assertEquals(login.getString(R.string.invalid_username), fieldError(login, R.id.username));
        type(login, R.id.username, "new.device@example.com");
        type(login, R.id.password, "wrong1");
        type(login, R.id.password, "wrong");
        // Five characters get the invalid_password error; "wrong1" is typed again before clicking
        // so the request reaches the API and fails on the mismatch.
        assertEquals(login.getString(R.string.invalid_password), fieldError(login, R.id.password));
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.login).performClick();
        StandIns.await("the mismatch dialog", 10000, () -> StandIns.dialogText().contains(login.getString(R.string.username_password_donotmatch)));

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        // The right password from a device the account does not know yet opens a dialog with an
        // edit field for the mailed code.
        StandIns.await("the code dialog", 10000, () -> !StandIns.dialogText().isEmpty()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit) != null);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.dialog_edit)).setText(String.valueOf(api.verificationCode("new.device@example.com")));
        code.findViewById(R.id.dialog_ok).performClick();
        StandIns.await("the main screen", 10000, () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Entering the code registers this device, so the account now has exactly one.
        assertEquals(1, api.devices("new.device@example.com"));
        // The stored password stays out of backups.
        assertEquals(0, login.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void laterStartGoesStraightToMain() throws Exception {
        StandIns.signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("ALWAYS_SHOW_ACTIVITY", true)).setup().get();
        // With an account already signed in, this click is expected to start another activity
        // within 10000 ms.
        login.findViewById(R.id.login).performClick();
        StandIns.await("the main screen", 10000, () -> shadowOf(login).getNextStartedActivity() != null);

        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without the extra, a later start opens MainActivity directly.
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resendCodeThenChangePasswordWithIt() throws Exception {
        String user = StandIns.signIn();
        ResendVerificationCodeActivity resend = Robolectric.buildActivity(ResendVerificationCodeActivity.class).setup().get();
        resend.findViewById(R.id.submit).performClick();
        StandIns.await("the sent dialog", 10000, () -> StandIns.dialogText().contains(
                resend.getString(R.string.verification_code_hasbeencreatedsuccessfullyandsenttoyouremailaddress)));
        // The resend must have left a code in the API for this user, which the password change
        // uses below.
        Integer mailed = StandIns.api().verificationCode(user);
        assertNotNull(mailed);

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Switches to verification-code mode, where the current password field is left empty.
        change.findViewById(R.id.radio_verificationcode).performClick();
        type(change, R.id.password, "");
        type(change, R.id.verificationcode, mailed);
        type(change, R.id.passwordnew, "secret3");
        change.findViewById(R.id.submit).performClick();
        StandIns.await("the changed dialog", 10000, () -> StandIns.dialogText().contains(change.getString(R.string.label_password_changed_successfully)));
        assertEquals("secret3", StandIns.api().password(user));
        // The new password must match both on the API and in the local "account_p" preference.
        assertEquals("secret3", pref("account_p"));
    }

    @Test
    public void changePasswordByCurrentPassword() throws Exception {
        String user = StandIns.signIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.passwordnew, "secret2");
        EditText password = change.findViewById(R.id.password);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done is sent twice from the password field; the loop below checks that this produced
        // exactly one modifyPassword request for the user.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIns.await("the changed dialog", 10000, () -> StandIns.dialogText().contains(change.getString(R.string.label_password_changed_successfully)));
        assertEquals("secret2", StandIns.api().password(user));
        assertEquals("secret2", pref("account_p"));
        int changes = 0;
        for (JSONObject request : StandIns.api().requests()) {
            // Requests are matched by their "cmd" value and by the user name under "c"."un".
            if ("modifyPassword".equals(request.optString("cmd")) && user.equals(request.getJSONObject("c").optString("un"))) {
                changes++;
            }
        }
        assertEquals(1, changes);
    }

    @Test
    public void importedRelayCarriesTheAccountRequests() throws Exception {
        ImportProxyActivity importProxy = Robolectric.buildActivity(ImportProxyActivity.class).setup().get();
        type(importProxy, R.id.proxyaddress, "127.0.0.1");
        importProxy.findViewById(R.id.saveproxy).performClick();
        // A bare address is refused with a toast, and the import screen stays open.
        assertEquals(importProxy.getString(R.string.import_proxy_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(importProxy.isFinishing());
        type(importProxy, R.id.proxyaddress, StandIns.api().address());
        importProxy.findViewById(R.id.saveproxy).performClick();
        // The API's own address is accepted and the screen closes; the registration below is
        // expected to reach that API through the imported relay.
        assertTrue(importProxy.isFinishing());

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(registration, R.id.username, "via.relay@example.com");
        type(registration, R.id.password, "secret1");
        registration.findViewById(R.id.register).performClick();
        StandIns.await("the success dialog", 10000, () -> StandIns.dialogText().contains(registration.getString(R.string.label_registration_succeeded)));
        assertEquals("secret1", StandIns.api().password("via.relay@example.com"));
    }

    @Test
    public void refreshFromTheMenuShowsEntryAndExitRelays() throws Exception {
        StandIns.signIn();
        MainActivity main = refreshedMain();
        // The same refresh also fills in the exit relay label.
        assertFalse(relayText(main, R.id.textviewexitrelaycountryregion).isEmpty());
    }

    @Test
    public void applyAnotherAccountsCouponAfterAWrongLength() throws Exception {
        String other = StandIns.signIn();
        // The second sign-in becomes the current account; the first account's coupon is applied to
        // it below.
        StandIns.signIn();
        StandIns.vpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onApplyCouponButton(main.findViewById(R.id.buttonapplycoupon));
        Dialog coupon = ShadowDialog.getLatestDialog();
        ((EditText) coupon.findViewById(R.id.dialog_edit)).setText("1234567");
        coupon.findViewById(R.id.dialog_ok).performClick();
        StandIns.await("the refusal", 5000, () -> StandIns.dialogText().contains(main.getString(R.string.coupon_not_valid)));

        String code = StandIns.api().ownCoupon(other);
        assertEquals(8, code.length());
        ((EditText) coupon.findViewById(R.id.dialog_edit)).setText(code);
        coupon.findViewById(R.id.dialog_ok).performClick();
        StandIns.await("the applied dialog", 10000, () -> StandIns.dialogText().contains(main.getString(R.string.coupon_applied)));
        // The applied coupon is saved in the connectors file under "otherscouponapplied".
        assertEquals(code, connector("otherscouponapplied"));
    }

    @Test
    public void inviteSharesTheOwnCoupon() throws Exception {
        String user = StandIns.signIn();
        MainActivity main = refreshedMain();
        main.onInviteButton(null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text must contain the user's own coupon.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(StandIns.api().ownCoupon(user)));
    }

    @Test
    public void resetDevicesKeepsOnlyThisDevice() throws Exception {
        String user = StandIns.signIn();
        StandIns.vpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Adds this device's Android id hash and a second value to the account, so the reset has
        // more than this device to remove; exactly one device must remain afterwards.
        StandIns.api().addAccount(user, "secret1", HexCodec.toHex(main.getAndroidIdHash()), "0a0b0c");
        main.onResetDevicesButton(null);
        StandIns.await("the reset dialog", 10000, () -> StandIns.dialogText().contains(main.getString(R.string.device_reset_success)));
        assertEquals(1, StandIns.api().devices(user));
    }

    @Test
    public void anUnsupportedVersionIsWarnedAtTheRefreshAndAtTheNextStart() throws Exception {
        StandIns.signIn();
        StandIns.vpnService();
        // Starts without any loaded relays, as after forgetRelays.
        RelayCatalog.loadConnectors(new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String warning = main.getString(R.string.yourtipasversionisnotsupportedpleaseupdatetothelatestversion);
        // From here the API treats this app's version as too old; the finally block restores "0"
        // even when the wait times out.
        StandIns.api().setOldestVersion(AccountApi.UPDATE_VERSION);
        try {
            main.findViewById(R.id.switchvpn).performClick();
            StandIns.await("the warning", 10000, () -> StandIns.dialogText().contains(warning));
        } finally {
            StandIns.api().setOldestVersion("0");
        }
        // The refused start leaves the VPN switch off.
        assertFalse(((android.widget.Switch) main.findViewById(R.id.switchvpn)).isChecked());
        // The warning is dismissed before the next start, so the check below expects a new
        // warning.
        ShadowDialog.getLatestDialog().dismiss();

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The API accepts every version again by now, so this warning can come only from what the
        // earlier refusal left behind.
        StandIns.await("the warning again", 5000, () -> StandIns.dialogText().contains(warning));
    }

    @Test
    public void upgradeRefusesAPackageNotSignedLikeTheApp() throws Exception {
        StandIns.signIn();
        MainActivity main = refreshedMain();
        // Storage permissions are granted so the download is allowed to write the package.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SSLSocketFactory system = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default HTTPS factory is JVM-wide state; it is switched to the relay's TLS context
        // only for this download and restored in the finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(StandIns.relay().tlsContext().getSocketFactory());
        try {
            main.onUpgradeButton(null);
            // The toast must match exactly: the download-failed text, then the signature mismatch
            // reason.
            StandIns.await("the failure toast", 15000, () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .equals(main.getString(R.string.file_download_failed) + ": Package signature does not match the installed application"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(system);
        }
        // The refused package must not remain in the app's external files directory.
        assertFalse(new File(main.getExternalFilesDir(null), "my_apk.apk").exists());
    }
}
