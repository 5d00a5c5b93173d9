package com.zaldarel.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.Credentials;
import com.zaldarel.common.command.DeviceInfo;
import com.zaldarel.common.command.Request;
import com.zaldarel.vpn.R;

import app.net.util.CountryLookup;
import app.net.util.HexCodec;
import app.net.util.Ipv4Address;
import app.platform.ProxyConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every screen: messages and dialogs, the account API relays, and the account request
 * shared by the login screen and the main screen's refresh.
 */
public class BaseActivity extends AppCompatActivity {

    public enum AccountAction {
        login,
        refresh,
        register,
        modifyPassword
    }

    /**
     * Preference key of the account API relay imported by the user, as "host:port".
     */
    public static final String IMPORTED_PROXY = "imported_proxy";

    /**
     * The result code of the last account reply, 99 until one arrives.
     */
    protected final AtomicInteger statusCode = new AtomicInteger(99);
    protected final AtomicInteger progress = new AtomicInteger(0);
    /**
     * The verification code the user typed, sent with the next account request.
     */
    protected int enteredVerificationCode = 0;

    /**
     * what 3 or 4 shows a message and 5 a dialog; severity 0, 1 and 2 is info, warning and error.
     * Safe to call from any thread.
     */
    public void showStatus(final String text, final int what, final int severity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (what == 5) {
                    showAlertDialog(getString(severity == 2 ? R.string.error : severity == 1 ? R.string.warning : R.string.info), text);
                } else if (what == 3 || what == 4) {
                    showMessage(text, Severity.values()[Math.max(0, Math.min(2, severity))]);
                }
            }
        });
    }

    public void showMessage(String text, Severity severity) {
        Toast.makeText(this, text, severity == Severity.info ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The relay the user imported, then the built-in ones.
     */
    public ProxyConfig[] getProxyList() {
        List<ProxyConfig> relays = new ArrayList<>();
        ProxyConfig imported = ProxyConfig.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(IMPORTED_PROXY, null));
        if (imported != null) {
            relays.add(imported);
        }
        for (String address : getResources().getStringArray(R.array.builtin_proxies)) {
            ProxyConfig relay = ProxyConfig.parse(address);
            if (relay != null) {
                relays.add(relay);
            }
        }
        return relays.toArray(new ProxyConfig[0]);
    }

    /**
     * Sends the type-2 account request with the stored account through one relay and keeps what
     * the reply carries: the reply itself, its relay list, its session ticket, the user's own
     * coupon and the account summary the settings show. Returns 100 on success, 88 when this
     * version is no longer supported, 99 when the account API refuses (the reason is shown; 13 and
     * 14 ask for a verification code, left to the caller) and -1 when the request cannot be sent.
     */
    protected int login(ProxyConfig pc, boolean versionVerified, boolean retry, AccountAction action) {
        statusCode.set(99);
        progress.set(0);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String username = prefs.getString("account_u", "free@vpn.example").trim();
            String password = prefs.getString("account_p", "free").trim();
            String countryCode = PreferenceStore.getCountryCode(prefs);
            if (countryCode == null && !versionVerified) {
                countryCode = CountryLookup.lookupCountryCode();
                if (countryCode != null) {
                    PreferenceStore.setCountryCode(prefs, countryCode);
                }
            }
            DeviceInfo deviceInfo = new DeviceInfo(getAppVersionBytes());
            deviceInfo.setOsName("android");
            deviceInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.setDeviceName(Build.MODEL);
            deviceInfo.setDeviceModel(Build.MANUFACTURER);
            deviceInfo.setDeviceId(HexCodec.toHex(getAndroidIdHash()));
            Credentials credentials = new Credentials();
            credentials.setUsername(username);
            credentials.setPassword(password);
            credentials.setVerificationCode(enteredVerificationCode);
            Request request = new Request();
            request.setType(2);
            request.setCountryCode(countryCode);
            request.setDeviceInfo(deviceInfo);
            request.setCredentials(credentials);
            request.setVersionVerified(versionVerified);
            request.setRetry(action.equals(AccountAction.register));
            AccountStateResponse reply = (AccountStateResponse) pc.send(request);
            if (reply == null) {
                showStatus(getString(R.string.unknown_error), 5, 2);
                return 99;
            }
            statusCode.set(reply.getResultCode());
            SharedPreferences shared = getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
            switch (reply.getResultCode()) {
                case 0:
                    PreferenceStore.setReply(shared, reply);
                    PreferenceStore.saveRecords(shared, reply.getRelays());
                    PreferenceStore.setCachedDevice(shared, reply.getCard());
                    PreferenceStore.putStringOrRemove(shared, "mycoupon", reply.getPaymentCode());
                    String[] plans = getResources().getStringArray(R.array.account_plan_array);
                    prefs.edit()
                            .putString("account_plan", plans[Math.max(0, Math.min(plans.length - 1, reply.getPriority()))])
                            .putString("account_e", DateFormat.getDateInstance(DateFormat.LONG).format(new Date(reply.getAccountExpiry())))
                            .putString("account_di", deviceInfo.getDeviceId())
                            .commit();
                    progress.set(100);
                    return 100;
                case 4:
                    PreferenceStore.setReply(shared, reply);
                    return 88;
                case 13:
                case 14:
                    return 99;
                case 1:
                    showStatus(getString(R.string.username_password_donotmatch), 5, 2);
                    return 99;
                case 2:
                    showStatus(getString(R.string.account_expired), 5, 2);
                    return 99;
                case 15:
                    showStatus(getString(R.string.wrong_password_verification_code), 5, 2);
                    return 99;
                case 16:
                    showStatus(getString(R.string.account_not_exist), 5, 2);
                    return 99;
                default:
                    showStatus(getString(R.string.unknown_error) + " (c=" + reply.getResultCode() + ")", 5, 2);
                    return 99;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean isLargeScreen() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    protected void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * The four parts of the version name, "2.0.77" giving 2, 0, 77, 0.
     */
    public byte[] getAppVersionBytes() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return ByteBuffer.allocate(4).putInt(Ipv4Address.parseIpv4(versionName)).array();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[4];
        }
    }

    /**
     * SHA-256 of the device's Android id, which identifies the device to the account API without
     * sending the id itself.
     */
    public byte[] getAndroidIdHash() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            return MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
