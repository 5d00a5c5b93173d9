/*
 * Runs the main screen of a VPN client. It hosts three tabbed fragments, binds to DmVpnService,
 * and drives connecting and disconnecting, relay list refresh, coupon entry, device reset and the
 * APK self-update. Worker code (AsyncTasks, plain threads, an executor and the service's
 * TunnelListener callbacks) never touches views directly: it posts Messages through showStatus or
 * messageHandler, and processMessage turns them on the UI thread into status text, toasts,
 * dialogs, animations and world map updates. A connection runs toggleConnection, then
 * startConnect, which picks and saves a relay, then VpnService.prepare, then
 * onActivityResult(100), then checkAndConnect, an optional confirm dialog, VpnConnectTask and
 * vpnService.connect. Progress comes back through vpnStateListener.onProgress as what=1 messages.
 * The shared fields vpnConnected, accountStatus and activeConnection, along with several atomic
 * flags, keep these paths from overlapping.
 */
package com.zaldarel.client.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zaldarel.client.android.flags.DurationFormatter;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.flags.Severity;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.TunnelListener;
import com.zaldarel.client.android.service.VpnRunState;
import com.zaldarel.client.android.service.handshake.PacketStats;
import com.zaldarel.client.android.service.handshake.UdpConnector;
import com.zaldarel.client.android.service.relay.ConnectionManager;
import com.zaldarel.client.android.service.transport.HttpTunnel;
import com.zaldarel.client.android.state.Constants;
import com.zaldarel.client.android.ui.AutomaticRelayFragment;
import com.zaldarel.client.android.ui.BaseFragment;
import com.zaldarel.client.android.ui.HistogramView;
import com.zaldarel.client.android.ui.RelayCatalog;
import com.zaldarel.client.android.ui.StatusFragment;
import com.zaldarel.client.android.ui.SubscribeFragment;
import com.zaldarel.client.android.ui.WorldMapImageView;
import com.zaldarel.client.android.ui.login.ChangePasswordActivity;
import com.zaldarel.client.android.ui.login.LoginActivity;
import com.zaldarel.common.command.BaseResponse;
import com.zaldarel.common.command.Credentials;
import com.zaldarel.common.command.DeviceInfo;
import com.zaldarel.common.command.NetworkResponse;
import com.zaldarel.common.command.Request;
import com.zaldarel.common.command.StatusResponse;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.security.AesCipher;
import com.zaldarel.common.security.RsaKeys;
import com.zaldarel.vpn.R;

import session.SessionTicket;
import app.net.util.CountryLookup;
import app.net.util.HexCodec;
import app.platform.ProxyConfig;
import app.server.ServerConfig;
import app.server.ServerEntry;
import transport.TransportProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Implements Handler.Callback so that onCreate can build messageHandler with this activity as the
 * callback; every posted message therefore ends in handleMessage on the main looper.
 */
public class BaseMainActivity extends BaseActivity implements BaseFragment.OnFragmentInteractionListener, Handler.Callback {

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    /**
     * Index of the selected tab: 0 connect, 1 status, 2 subscribe. The page listener updates it,
     * and several UI paths act only when it is 0.
     */
    private int currentPage = 0;

    /**
     * Set by MainPagerAdapter.instantiateItem when the pager creates or restores page 1.
     */
    private StatusFragment settingsFragment;
    private SubscribeFragment subscribeFragment = null;

    /**
     * Stays null until the pager instantiates page 0. Several paths call it without a null check
     * when currentPage is 0, on the premise that the connect page exists while it is selected.
     */
    private AutomaticRelayFragment connectFragment = null;

    /**
     * Created in onCreate before any worker can post to it. Background code obtains Messages
     * against it and sends them here.
     */
    private Handler messageHandler;
    /**
     * Relay chosen by startConnect. onActivityResult(100) reads it back, so it must be assigned
     * before the VPN permission result arrives.
     */
    private ServerConfig activeConnection;

    /**
     * Cached account/device state from PreferenceStore. It is reloaded in onCreate, startConnect
     * and after a successful refresh. checkAndConnect refuses to connect while it is null.
     */
    private SessionTicket accountStatus = null;
    /**
     * Set to true only by onProgress step 4. Step 6 leaves it as it is, and every other step
     * clears it. Written from service callbacks and read on the UI thread, hence volatile.
     */
    private volatile boolean vpnConnected = false;
    /**
     * Null until onServiceConnected delivers the binder, and null again after
     * onServiceDisconnected.
     */
    private DmVpnService vpnService;
    volatile boolean serviceBound = false;

    private GestureDetector gestureDetector = null;
    private String couponCode = null;

    /**
     * Set by VpnConnectTask and ServiceRestartTask. processMessage clears them when the terminal
     * status 4 or 0 arrives, so the post-connect actions run once per connect attempt.
     */
    private volatile boolean connectPending = false;
    private volatile boolean disconnectPending = false;

    private AtomicBoolean trafficCheckDone = new AtomicBoolean(false);
    /**
     * Set by the first onProgress report. The startup thread in onCreate polls it before reading
     * preferences.
     */
    private AtomicBoolean serviceReady = new AtomicBoolean(false);

    /**
     * Makes sure the countdown and the connected world map start only once per connection. It is
     * re-armed on disconnect (status 0), onStop and onDestroy.
     */
    private volatile boolean timeoutShown = false;

    static {
        // Puts the Bouncy Castle provider (spongycastle package) at position 1 so it is preferred
        // over the platform providers. The block runs once when the class loads, before any
        // activity instance exists.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        System.setProperty("keystore.type", "BKS");
        System.setProperty("keystore.provider", "SC");
        System.setProperty("truststore.variable.name", "BKS");
        // Default provider type. The loop below raises it to 11, and switches AesCipher to
        // AndroidOpenSSL, when that provider is registered on API 23 or higher.
        Constants.providerType = 1;
        Provider[] providers = Security.getProviders();
        if (Build.VERSION.SDK_INT >= 23) {
            for (Provider provider : providers) {
                System.out.println("Security provider " + provider.getName());
                if (provider.getName().equals("AndroidOpenSSL")) {
                    AesCipher.provider = "AndroidOpenSSL";
                    Constants.providerType = 11;
                }
            }
        }
    }

    /**
     * Sends the coupon in couponCode to the relays one by one. A final result of 100 makes
     * onPostExecute refresh the relay list so the new account state appears.
     */
    private class CouponTask extends AsyncTask<ProxyConfig, Integer, Long> {

        private ProxyConfig[] relays = null;
        private NetworkResponse response = null;

        @Override
        protected Long doInBackground(ProxyConfig... args) {

            relays = args;

            // The first positive result ends the loop. applyCoupon returns 99 for any answered
            // rejection, which is also positive, so for relays [null, A, B] where A rejects, the
            // result is 99 and B is never tried. Only -1 (an exception) moves on to the next
            // relay.
            for (int i = 0; i < relays.length; i++) {
                if (null != relays[i]) {
                    long r = applyCoupon(relays[i]);
                    if (r > 0) {
                        return r;
                    }
                }
            }

            // Reached only when every entry is null or threw. showStatus only posts a message, so
            // calling it from this worker thread is allowed.
            String msg1 = getString(R.string.coupon_failed_to_apply);
            showStatus(msg1, 5, 2);

            return 99L;
        }


        /**
         * Returns 100 when the coupon is accepted, 99 when a relay answered with any other
         * outcome, and -1 when building or sending the request threw, including a null reply
         * failing at getResultCode.
         */
        private int applyCoupon(ProxyConfig relay) {

            publishProgress(1);

            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseMainActivity.this);
                // Account credentials come from the default preferences, trimmed, with built-in
                // free-account defaults when nothing is stored.
                String u = settings.getString("account_u", "free@vpn.example").trim();
                String p = settings.getString("account_p", "free").trim();

                // The app's private preferences file, where an applied coupon is recorded under
                // otherscouponapplied.
                SharedPreferences userSettings = getSharedPreferences(
                        "ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE);
                String uuid = ClientState.uuid;
                // Device description: app version bytes, OS name and SDK level, model and
                // manufacturer, and the hex form of getAndroidIdHash as the device id.
                DeviceInfo diuser = new DeviceInfo(getAppVersionBytes());
                diuser.setOsName("android");
                diuser.setOsVersion(String.valueOf(android.os.Build.VERSION.SDK_INT));
                diuser.setDeviceName(android.os.Build.MODEL);
                diuser.setDeviceModel(android.os.Build.MANUFACTURER);
                diuser.setDeviceId(HexCodec.toHex(getAndroidIdHash()));

                Credentials credUser = new Credentials();
                credUser.setUsername(u);
                credUser.setPassword(p);

                Request requester = new Request();
                // Request type 5 carries the coupon in the origin code field, together with the
                // device and credentials.
                requester.setType(5);
                requester.setDeviceInfo(diuser);
                requester.setOriginCode(couponCode);
                requester.setCredentials(credUser);

                response = (NetworkResponse) relay.send(requester);

                // Success requires both result code 0 and connection result 1. commit writes
                // synchronously, which is acceptable here because this runs on the worker thread.
                if (response.getResultCode() == 0 && response.getConnectionResult() == 1) {
                    SharedPreferences.Editor editor = userSettings.edit();
                    editor.putString("otherscouponapplied", couponCode);
                    editor.commit();

                    String str = getString(R.string.coupon_applied);
                    showStatus(str, 5, 0);

                    return 100;
                }

                // A non-zero result code gives the generic refresh-failure text, with the
                // credential mismatch line appended when the code is 1.
                if (response.getResultCode() != 0) {
                    String str = getString(R.string.relays_are_refreshed_unsuccessfully);
                    if (response.getResultCode() == 1) {
                        str = str + "\n" + getString(R.string.username_password_donotmatch);
                    }
                    showStatus(str, 5, 2);
                } else if (response.getConnectionResult() == 0) {
                    String str = getString(R.string.coupon_not_valid);
                    showStatus(str, 5, 2);
                } else if (response.getConnectionResult() == 2) {
                    String str = getString(R.string.coupon_not_valid);
                    showStatus(str, 5, 2);
                } else if (response.getConnectionResult() == 3) {
                    // Connection result 3 also records the coupon as applied, so refreshRelaysFrom
                    // later reads it back into couponCode, while the user sees the multiple-use
                    // message.
                    SharedPreferences.Editor editor = userSettings.edit();
                    editor.putString("otherscouponapplied", couponCode);
                    editor.commit();
                    String str = getString(R.string.coupon_cannot_use_multiple);
                    showStatus(str, 5, 2);
                } else {
                    // An unlisted connection result ends with 99 and shows no message.
                    return 99;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return 99;
        }


        @Override
        protected void onProgressUpdate(Integer... args) {

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground. It hides the apply button and fades in
            // the spinner holder over 200 ms so the coupon cannot be submitted twice.
            findViewById(R.id.buttonapplycoupon).setVisibility(View.GONE);

            AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
            inAnimation.setDuration(200);
            FrameLayout progressBarHolder = (FrameLayout)
                    findViewById(R.id.progressBarHolderapplycoupon);
            progressBarHolder.setAnimation(inAnimation);
            progressBarHolder.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(Long result) {

            // Reverses onPreExecute: fades the spinner out and shows the apply button again,
            // whatever the result.
            AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            FrameLayout progressBarHolder = (FrameLayout)
                    findViewById(R.id.progressBarHolderapplycoupon);
            progressBarHolder.setAnimation(outAnimation);
            progressBarHolder.setVisibility(View.GONE);

            findViewById(R.id.buttonapplycoupon).setVisibility(View.VISIBLE);

            // Only 100 refreshes relays. Rejections already produced their own dialogs through
            // showStatus.
            if (result == 100) {
                refreshRelays();
            }
        }
    }

    public void onInviteButton(View view) {
        // Reads the user's own coupon under mycoupon. If there is none, an error toast is shown
        // and nothing is shared.
        String userCoupon = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Activity.MODE_PRIVATE).getString("mycoupon", null);
        if (null == userCoupon) {
            showMessage(getString(R.string.coupon_not_valid), Severity.error);
            return;
        }

        // The share text is the invite message, a blank line, the coupon, and a blank line, sent
        // through the system chooser.
        String msg = getString(R.string.invite_message) + "\r\n\r\n" + userCoupon + "\r\n\r\n";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/html");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        share.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(share, getString(R.string.share_using)));
    }

    /**
     * Downloads an APK, checks its signature and hands it to the package installer. attach must be
     * called before execute: it sets context, which doInBackground uses for storage and package
     * checks, and it creates the progress dialog.
     */
    public class ApkUpdateTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        private Context context;

        @Override
        protected String doInBackground(String... fileUrls) {
            try {
                // Only the first argument is used. The cast means a non-HTTPS URL throws
                // ClassCastException, which the catch below turns into an error string for the
                // toast.
                URL url = new URL(fileUrls[0]);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Ten-second limits on both connecting and each read, so a stalled server ends the
                // task with an error instead of hanging.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");

                //check response
                connection.connect();
                // Any status other than 200 returns a description, and onPostExecute shows it
                // after the failure text.
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                    return "Response code: " + connection.getResponseCode();

                //download the file
                int fileLength = connection.getContentLength();

                // getExternalFilesDir can return null when shared storage is unavailable.
                // requireNonNull then throws, and the catch reports it.
                String mediaStorageDir = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath();
                File dir = new File(mediaStorageDir);
                dir.mkdirs();
                File file = new File(dir, "my_apk.apk");

                // Removes any earlier download under the same fixed name before the new one is
                // written.
                if (file.exists()) {
                    file.delete();
                }
                // Try-with-resources closes both streams even when a read or write fails, so the
                // file is complete on disk before the signature check reads it.
                try (FileOutputStream output = new FileOutputStream(file);
                     InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    long total = 0;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        output.write(buffer, 0, count);
                        // Progress is a percentage: 512,000 of 1,024,000 bytes gives 50. Without a
                        // length there is no percentage to show.
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                    }
                }

                // Closes the dialog once all bytes are written, before the signature check and the
                // installer launch.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                // A package that fails the check is deleted and never offered to the installer.
                if (!hasMatchingSignature(file)) {
                    file.delete();
                    return "Package signature does not match the installed application";
                }

                installApk();
                return null;
            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
                return e.getLocalizedMessage();
            }
        }

        /**
         * True only when the archive parses, its package name equals the installed one, it carries
         * at least one signature, and its signature array equals the installed array element by
         * element in the same order. Any exception, such as a corrupt archive, gives false.
         */
        private boolean hasMatchingSignature(File file) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                return archive != null && installed != null
                        && context.getPackageName().equals(archive.packageName)
                        && archive.signatures != null && archive.signatures.length > 0
                        && Arrays.equals(archive.signatures, installed.signatures);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Rebuilds the same path that doInBackground wrote. Failures are printed and not rethrown.
         */
        private void installApk(){
            try {
                String mediaStorageDir = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath();
                File file = new File(mediaStorageDir + "/my_apk.apk");
                Intent intentFinal = new Intent(Intent.ACTION_VIEW);
                // From Android N, file URIs may not be passed to other apps, so the file is shared
                // through the app's FileProvider under the authority package name plus .provider.
                // Older releases use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(
                            context, context.getApplicationContext().getPackageName() + ".provider", file);
                    intentFinal.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    // Lists every activity that can handle the install intent, and the loop grants
                    // URI access once per match.
                    List<ResolveInfo> resInfoList =
                            context.getPackageManager().queryIntentActivities(intentFinal, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        context.grantUriPermission(context.getApplicationContext().getPackageName() + ".provider",
                                contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intentFinal.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intentFinal.setAction(Intent.ACTION_VIEW);
                    intentFinal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentFinal.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intentFinal.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intentFinal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intentFinal);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * The first progress value turns the indeterminate dialog into a 0-100 bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (null != this.progressDialog){
                this.progressDialog.setIndeterminate(false);
                this.progressDialog.setMax(100);
                this.progressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Toast toast;
            if (null != this.progressDialog){
                this.progressDialog.dismiss();
            }

            // A null result is the success path from doInBackground. Any other value is an error
            // description appended after a colon in a longer toast.
            if (null == result) {
                toast = Toast.makeText(context,
                        getString(R.string.file_download_succeeded),
                        Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(context,
                        getString(R.string.file_download_failed) + ": " + result,
                        Toast.LENGTH_LONG);
            }
            toast.show();
        }

        /**
         * runOnUiThread runs the block at once when called on the UI thread, so from a button
         * handler the dialog already exists when execute follows. It cannot be cancelled, so it
         * stays until dismissed in doInBackground or onPostExecute.
         */
        void attach(Activity activity) {
            this.context = activity;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(
                            ApkUpdateTask.this.context);
                    progressDialog.setMessage(getString(R.string.pleasewait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the dialog again in case attach only queued its creation; show on a dialog
            // that is already visible has no further effect.
            if (null != progressDialog){
                progressDialog.show();
            }
        }
    }

    /**
     * Refreshes relays in the background. The caller must already have set refreshing to true,
     * because onPostExecute releases it in its finally block.
     */
    private class RelayRefreshTask extends AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            // Routed to onProgressUpdate, which posts message 9 to start the refresh icon
            // spinning.
            publishProgress(1);

            return (long) refreshRelaysFrom(getProxyList());
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
            Message.obtain(messageHandler, 9, "").sendToTarget();
        }

        @Override
        protected void onPostExecute(Long result) {
            try {
                // Restores the connect switch in place of the spinner shown by showProgress, and
                // repopulates the relay rows from the refreshed catalog.
                if (findViewById(R.id.switchvpn) != null) {
                    findViewById(R.id.switchvpn).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
                if (findViewById(R.id.action_refreshrelaylist) != null) {
                    findViewById(R.id.action_refreshrelaylist).clearAnimation();
                }

                if (connectFragment != null) {
                    connectFragment.populateRelays(BaseMainActivity.this
                            .findViewById(R.id.fragmentautomatic));
                }

                // On success the connect tab's intro is refreshed. If the refresh was started by a
                // connect attempt (refreshOnStart), the flag is consumed and the connection goes
                // ahead through triggerConnect, but only if relays now exist.
                if (result == 100) {
                    if (currentPage == 0)
                        connectFragment.refreshIntroView();

                    if (refreshOnStart.get()) {
                        refreshOnStart.set(false);
                        if (RelayCatalog.getUniqueRelays() != null
                                && RelayCatalog.getUniqueRelays().size() > 0) {
                            triggerConnect();
                        }
                    }
                } else {
                    // On failure a pending connect is abandoned and the switch is re-enabled and
                    // unchecked.
                    if (refreshOnStart.get()) {
                        refreshOnStart.set(false);
                        updateSwitchState();
                    }
                    // A result of 88 from the refresh shows the unsupported-version warning.
                    if (result == 88) {
                        showAlertDialog(
                            getString(R.string.warning), getString(R.string.yourtipasversionisnotsupportedpleaseupdatetothelatestversion));
                    }
                }

                if (connectFragment != null)
                    connectFragment.refreshExpiryDate(accountStatus);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Always releases the single-flight guard, even when a UI update above threw, so
                // later refreshes are not blocked.
                refreshing.set(false);
            }
        }
    }

    /**
     * Marks that relays must be fetched first: set by startConnect when the catalog is empty, and
     * by the startup thread. It is consumed by RelayRefreshTask and passed to login by
     * refreshRelaysFrom.
     */
    private AtomicBoolean refreshOnStart = new AtomicBoolean(false);

    /**
     * Tears the tunnel down. disconnectPending tells processMessage that the next status 0 ends a
     * disconnect the user asked for.
     */
    private class ServiceRestartTask extends AsyncTask<ServerConfig, Integer, Long> {

        @Override
        protected Long doInBackground(ServerConfig... args) {

            disconnectPending = true;

            ServerConfig relay = null;
            if (args != null && args.length > 0) {
                relay = args[0];
            }

            publishProgress(1);

            try {
                // Only the first caller stops the tunnel until onProgress(0) clears
                // disconnectingFlag, so repeated taps do not stop it twice. Reporting step 5 shows
                // that state's text and clears vpnConnected right away.
                if (disconnectingFlag.compareAndSet(false, true)) {
                    vpnStateListener.onProgress(5);
                    vpnService.stopTunnel();
                }

                // Waits one second before completing. Exceptions, including a null vpnService, are
                // only printed.
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 100L;
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Starts the tunnel on a worker thread. connectingFlag stays set until onProgress reports 4 or
     * 0, so a second tap cannot start a parallel connect.
     */
    private class VpnConnectTask extends AsyncTask<ServerConfig, Integer, Long> {

        private ServerConfig relay = null;

        @Override
        protected Long doInBackground(ServerConfig... args) {
            connectPending = true;

            relay = args[0];

            publishProgress(1);

            try {
                if (connectingFlag.compareAndSet(false, true)) {
                    // Step 1 shows the first state text and, on large screens, locks orientation
                    // while connecting.
                    vpnStateListener.onProgress(1);

                    if (accountStatus != null) {
                        accountStatus.getTimeoutSeconds();
                    }
                    // Auto-detect relays take the cached account profile before connecting.
                    if (relay.isAutoDetect()) {
                        relay.setProfile(accountStatus);
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseMainActivity.this);
                    // The encryption mode is a numeric preference string, default 1, parsed into a
                    // byte. A non-numeric value throws and ends in the catch below.
                    String enc = prefs.getString("security_enc", "1");
                    System.out.println("Encryption type is " + enc);
                    Constants.mode = Byte.parseByte(enc);

                    vpnService.connect(relay, Constants.mode, true);
                }
            } catch (Exception e) {
                // Any failure reports step 0, which clears both guard flags and resets the service
                // state so the user can retry.
                vpnStateListener.onProgress(0);
                e.printStackTrace();
            }

            return 100L;
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Entry point for the switch, the floating button and message 90. Exceptions from
     * startConnect, such as an empty relay group, become an error toast.
     */
    private void toggleConnection() {
        try {
            startConnect();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(e.getLocalizedMessage(), Severity.error);
        }
    }

    /**
     * Static, so they are shared by every instance of this activity and survive activity
     * recreation while a connect or disconnect is in progress.
     */
    private static final AtomicBoolean connectingFlag = new AtomicBoolean(false);
    private static final AtomicBoolean disconnectingFlag = new AtomicBoolean(false);

    /**
     * Registered with the service in onServiceConnected, so these callbacks can arrive on any
     * thread. Each one is only turned into a message for processMessage, apart from the flag
     * updates.
     */
    final TunnelListener vpnStateListener = new TunnelListener() {

        @Override
        public void onProgress(int stepStatus) {
            // Steps 0 to 9 carry their text from vpn_state_array, and larger steps send null. arg1
            // always carries the raw step.
            Message m = Message.obtain(messageHandler, 1,
                    ((stepStatus < 10) ? getResources().getStringArray(R.array.vpn_state_array)[stepStatus] : null));
            m.arg1 = stepStatus;
            switch (stepStatus) {
                // Step 4 is connected: it clears connectingFlag and publishes the running state.
                // Step 6 changes no state.
                case 4:
                    connectingFlag.set(false);
                    vpnConnected = true;
                    VpnRunState.running.set(true);
                    serviceReady.set(true);
                    break;
                case 6:
                    break;
                // Every other step counts as not connected. Step 0 is the terminal disconnected
                // state, so it also releases both guards and resets the service. For example,
                // ServiceRestartTask's onProgress(5) clears vpnConnected at once, and the later 0
                // releases disconnectingFlag.
                default:
                    vpnConnected = false;
                    VpnRunState.running.set(false);
                    serviceReady.set(true);
                    if (stepStatus == 0) {
                        connectingFlag.set(false);
                        disconnectingFlag.set(false);
                        vpnService.resetState();
                    }
                    break;
            }
            m.sendToTarget();
        }

        @Override
        public void onEvent(int type, int statusCode) {
            switch (type) {
                // Ping result: the service receives the code, and a text made of the ping label,
                // the value and the ms suffix is posted as message 7, with the value in arg1.
                case 910:
                    vpnService.onStatusCode(statusCode);

                    String pingText = getString(R.string.ping) + ": " + statusCode + getString(R.string.ms);
                    showStatus(pingText, 7, statusCode);

                    break;

                // Message 8 makes processMessage reload PacketStats into the histogram.
                case 920:
                    showStatus(null, 8, statusCode);
                    break;

                case 998:
                    showStatus(getString(R.string.toast_zaldarel_connection_is_established), 2, 0);

                    break;

                // Code 0 or a code past the end of server_hello_reply_code_array shows a generic
                // toast. Any other code shows that array entry in a dialog. For example, code 3
                // with a five-entry array shows entry 3.
                case 999:
                    if (0 == statusCode || statusCode >=
                        getResources().getStringArray(R.array.server_hello_reply_code_array).length) {
                        showStatus(getString(R.string.toast_zaldarel_connection_is_not_established), 2, 2);
                    } else {
                        showStatus(getResources().getStringArray(R.array.server_hello_reply_code_array)[statusCode],
                                5, 2);
                    }
                    
                    break;
            }

        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            // The service is in-process, so the binder is cast to its LocalBinder to reach the
            // instance directly.
            vpnService = ((DmVpnService.LocalBinder) service).getService();

            serviceBound = true;

            // Until this runs, service progress does not reach the activity, and vpnService calls
            // on other paths meet a null.
            vpnService.setStatusListener(vpnStateListener);
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
            vpnService = null;
        }
    };

    /**
     * Single-flight guard shared by RelayRefreshTask, refreshRelays and startConnect: whoever wins
     * compareAndSet runs, and the others do nothing.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Result of the last refreshRelays thread, -1 before the first. Message 10 reads it to decide
     * whether to repopulate.
     */
    private AtomicLong refreshResult = new AtomicLong(-1);
    /**
     * Last status recorded by processMessage: -1 after a terminal state, and 101, 201 or 301 after
     * steps 1, 2 and 3.
     */
    private AtomicInteger lastStatus = new AtomicInteger(-1);

    private boolean hasStoragePermissions() {
        int write = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        // Both write and read must be granted. Either one missing sends onUpgradeButton to the
        // permission request.
        return (write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED) ;
    }

    private void requestStoragePermissions(){
        // Request code 200 is what onRequestPermissionsResult matches to resume the update.
        ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
        }, 200);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {

                boolean readAccepted = false;
                boolean writeAccepted = false;
                // Results follow the order requested in requestStoragePermissions: write at index
                // 0, read at index 1. An empty array, as when the request is interrupted, leaves
                // both false so nothing starts.
                if (grantResults.length > 0) {
                    writeAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    readAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }

                if (writeAccepted && readAccepted) {
                    // Once both are granted, repeats the download that onUpgradeButton would have
                    // started.
                    ApkUpdateTask apkDownloadTask = new ApkUpdateTask();
                    apkDownloadTask.attach(this);
                    AccountStateResponse as = PreferenceStore
                            .getReply(getSharedPreferences(
                                    "ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE));
                    // The download starts only when the stored reply names a package with its
                    // hash and version.
                    if (as != null
                            && as.getDownloadUrl() != null
                            && as.getDownloadHash() != null
                            && as.getDownloadVersion() != null) {
                        apkDownloadTask.execute(as.getDownloadUrl());
                    }
                }
            }
            break;
        }
    }

    public void refreshOptionsMenu() {
        // Makes the system call onPrepareOptionsMenu again, so the refresh item follows the
        // current tab.
        invalidateOptionsMenu();
    }


    /**
     * Asks the relays in turn for the account status until one of them answers.
     */
    protected int refreshRelaysFrom(ProxyConfig[] relays) {
        // The first positive login result wins, and -1 moves on. For example, relays [A, B] where
        // A returns -1 and B returns 100 end with 100 from B.
        for (int i = 0; i < relays.length; i++) {
            if (null != relays[i]) {
                int ret = login(relays[i], vpnConnected, refreshOnStart.get(), AccountAction.refresh);
                if (ret == 100) {
                    // On 100, the account state and applied coupon that the login stored in
                    // preferences are read back into fields.
                    SharedPreferences userSettings = getSharedPreferences(
                            SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
                    accountStatus = PreferenceStore.getCachedDevice(userSettings);
                    couponCode = userSettings.getString("otherscouponapplied", null);
                }
                if (ret > 0) {
                    return ret;
                }
            }
        }

        // Reached only when every relay was null or returned a non-positive value.
        showStatus(getString(R.string.relays_are_refreshed_unsuccessfully), 5, 2);

        return 99;
    }

    /**
     * Seeded with the start time. startConnect uses it to pick a relay at random within the chosen
     * entry group.
     */
    private Random random = new Random(System.currentTimeMillis());

    private void refreshRelays() {
        // Each call starts a new thread, but compareAndSet lets only one refresh run. Overlapping
        // calls return immediately without touching the UI.
        new Thread() {
            @Override
            public void run() {
                Log.i("refresh", "refreshRelaysInThread");
                if (refreshing.compareAndSet(false, true)) {
                    try {
                        // Message 9 starts the icon spin before the network work, and message 10
                        // in finally stops it even if the refresh throws.
                        Message.obtain(messageHandler, 9, "").sendToTarget();
                        refreshResult.set(refreshRelaysFrom(getProxyList()));
                    } finally {
                        refreshing.set(false);
                        Message.obtain(messageHandler, 10, "").sendToTarget();
                    }
                }
            }
        }.start();
    }

    private void showConfirmDialog(String title, CharSequence msg, final ServerConfig server) {
        // Has only a positive button and cannot be cancelled, so the dialog closes only through
        // yes, which starts VpnConnectTask with the relay.
        AlertDialog.Builder alertRequest = new AlertDialog.Builder(this);
        alertRequest.setTitle(title);
        alertRequest.setMessage(msg);
        alertRequest.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        new VpnConnectTask().execute(server);
                    }
                });
        alertRequest.setIcon(android.R.drawable.ic_dialog_alert);
        alertRequest.setCancelable(false);
        alertRequest.show();
    }

    /**
     * Starts at creation time, so tests are silently ignored for the first 30 seconds after the
     * activity starts, as well as 30 seconds after each accepted test.
     */
    private long lastTestTime = System.currentTimeMillis();

    public void onTestingButton(View view) {
        String strMessage = "";
        Severity severity = Severity.info;

        // Requires a service, a tunnel and a connected state, otherwise an error toast is shown.
        if (getVpnService() == null || getVpnService().getTunnel() == null || !isVpnConnected()) {
            strMessage = getString(R.string.test_after_vpn_is_connected);
            severity = Severity.error;
        } else {
            long timeNow = System.currentTimeMillis();
            // Within the throttle window, for example 12 seconds after the last test, the method
            // returns with no message at all.
            if ((timeNow - lastTestTime) < 30000) {//30 seconds
                return;
            }
            ServerConfig profile = getVpnService().getProfile();

            // Only UDP profiles can be tuned, because the tunnel is cast to UdpConnector below.
            // Other protocols get a warning.
            if (profile == null ||
                    !TransportProtocol.UDP.equals(profile.getProtocol())) {
                strMessage = getString(R.string.protocol_not_supported);
                severity = Severity.warning;
            } else {
                lastTestTime = System.currentTimeMillis();
                UdpConnector udpConnector = (UdpConnector)getVpnService().getTunnel();
                udpConnector.tuneTimers();
                return;
            }
        }

        showMessage(strMessage, severity);
    }

    /** Downloads and installs the APK update. */
    public void onUpgradeButton(View view) {
        // Without both storage permissions it asks for them, and onRequestPermissionsResult
        // resumes the same download.
        if (hasStoragePermissions()) {
            ApkUpdateTask apkDownloadTask = new ApkUpdateTask();
            apkDownloadTask.attach(this);
            AccountStateResponse as = PreferenceStore
                    .getReply(getSharedPreferences(
                            "ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE));
            // The download starts only when the stored reply names a URL together with its hash
            // and version.
            if (as != null
                    && as.getDownloadUrl() != null
                    && as.getDownloadHash() != null
                    && as.getDownloadVersion() != null) {
                apkDownloadTask.execute(as.getDownloadUrl());
            }
        } else {
            requestStoragePermissions();
        }
    }

    private void setWorldMapVisible(boolean visible) {
        // GONE removes the map from layout, so the other views take its space.
        if (visible) {
            findViewById(R.id.imageViewworldmap).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imageViewworldmap).setVisibility(View.GONE);
        }
    }

    // process status update listener
    @Override
    public boolean handleMessage(Message m) {
        // Any exception from a UI update is printed and the message is reported as handled, so it
        // does not propagate out of the main looper.
        try {
            return processMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Dispatch on what: 1 is a VPN state (step in arg1), 2 to 4 toasts, 5 dialog, 7 ping text, 8
     * histogram, 9 and 10 refresh icon, 20 countdown tick, and 90 connect/disconnect through the
     * call at the end. Any other value is consumed without effect.
     */
    private boolean processMessage(Message m) {
        String text = (String) m.obj;
        int what = m.what;
        if (what == 1) {
            int status = m.arg1;
            TextView statusView = (TextView) findViewById(R.id.textviewconnectedornot);
            // 4 (connected) and 0 (disconnected) are the terminal states. They unlock orientation
            // on large screens, clear lastStatus, bring the switch back and sync it.
            if (status == 4 || status == 0) {
                statusView.setText(getString(status == 4 ? R.string.vpn_is_connected
                        : R.string.vpn_is_not_connected));
                if (isLargeScreen()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                lastStatus.set(-1);
                findViewById(R.id.switchvpn).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                updateSwitchState();
                // Only a connect the user started gets the follow-ups: a refresh 60 seconds later
                // if still connected, and the optional web page.
                if (connectPending) {
                    if (status == 4) {
                        // Timer runs the task on its own thread, and refreshRelays starts yet
                        // another thread, so nothing here waits on the UI thread.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (vpnConnected) {
                                    refreshRelays();
                                }
                            }
                        }, 60000L);
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                        if (settings.getBoolean("general_openwebsiteafterconnected", true)) {
                            String url = settings.getString("general_websitetoopenafterconnected",
                                    getString(R.string.url_promotions));
                            if (!url.startsWith("http://") && !url.startsWith("HTTP://")
                                    && !url.startsWith("https://") && !url.startsWith("HTTPS://")) {
                                url = "http://" + url;
                            }
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception e) {
                                showMessage(getString(R.string.invalid_url) + url, Severity.error);
                            }
                        }
                    }
                    // Cleared after a connect result of either kind, so a later status 4 from a
                    // reconnect does not repeat the follow-ups.
                    connectPending = false;
                } else if (disconnectPending) {
                    disconnectPending = false;
                }
                // On the first 4 since timeoutShown was re-armed, auto-detect profiles show the
                // countdown and start its tick with message 20. The map shows both entry and exit
                // as connected.
                if (status == 4) {
                    if (!timeoutShown) {
                        timeoutShown = true;
                        if (vpnService != null && vpnService.getProfile() != null
                                && vpnService.getProfile().isAutoDetect()
                                && findViewById(R.id.connectiontimeoutlinearlayout) != null) {
                            findViewById(R.id.connectiontimeoutlinearlayout).setVisibility(View.VISIBLE);
                            Message.obtain(messageHandler, 20, "").sendToTarget();
                        }
                        if (vpnService != null && vpnService.getProfile() != null) {
                            updateWorldMap(
                                    new ServerEntry(
                                            vpnService.getProfile().getGeo().getCountry(),
                                            vpnService.getProfile().getGeo().getRegion(),
                                            null),
                                    vpnService.getProfile().getDefaultServer(), true);
                            return true;
                        }
                    }
                    return true;
                }
                if (status == 0) {
                    // Disconnect clears both countries from the map and re-arms timeoutShown for
                    // the next connection.
                    updateWorldMap(null, null, false);
                    timeoutShown = false;
                    if (findViewById(R.id.connectiontimeoutlinearlayout) != null) {
                        findViewById(R.id.connectiontimeoutlinearlayout).setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return true;
            }
            // Step 1 locks orientation on large screens until a terminal state unlocks it, and
            // shows only the entry country.
            if (status == 1) {
                statusView.setText(text);
                if (isLargeScreen()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
                lastStatus.set(101);
                if (vpnService != null && vpnService.getProfile() != null) {
                    updateWorldMap(
                            new ServerEntry(
                                    vpnService.getProfile().getGeo().getCountry(),
                                    vpnService.getProfile().getGeo().getRegion(),
                                    null),
                            null, false);
                }
                return true;
            }
            // Steps 2 and 3 update the text only while not connected, so late progress cannot
            // overwrite the connected text.
            if (status == 2 && !vpnConnected) {
                statusView.setText(text);
                lastStatus.set(201);
                return true;
            }
            if (status == 3 && !vpnConnected) {
                statusView.setText(text);
                lastStatus.set(301);
                if (vpnService != null && vpnService.getProfile() != null) {
                    updateWorldMap(
                            new ServerEntry(
                                    vpnService.getProfile().getGeo().getCountry(),
                                    vpnService.getProfile().getGeo().getRegion(),
                                    null),
                            vpnService.getProfile().getDefaultServer(), false);
                }
                return true;
            }
            // Step 5 (the disconnect start) only changes the text.
            if (status == 5) {
                statusView.setText(text);
                return true;
            }
            // Steps other than 6 bring the switch back, except 101, 201 and 301 while not
            // connected. Step 6 sets the text and then leaves this branch for the toggleConnection
            // call at the end.
            if (status != 6) {
                if (status == 101 && !vpnConnected || status == 201 && !vpnConnected
                        || status == 301 && !vpnConnected) {
                    return true;
                }
                findViewById(R.id.switchvpn).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                return true;
            }
            statusView.setText(text);
        } else {
            if (what == 2 || what == 3 || what == 4) {
                Severity severity;
                // arg1 carries the severity: 1 warning, 2 error, anything else info.
                if (m.arg1 == 1) {
                    severity = Severity.warning;
                } else if (m.arg1 == 2) {
                    severity = Severity.error;
                } else {
                    severity = Severity.info;
                }
                showMessage(text, severity);
                return true;
            }
            if (what == 5) {
                // The title follows the same severity code as the toasts.
                String title = getString(R.string.info);
                if (m.arg1 == 1) {
                    title = getString(R.string.warning);
                } else if (m.arg1 == 2) {
                    title = getString(R.string.error);
                }
                showAlertDialog(title, text);
                return true;
            }
            // Message 90 skips every branch here and reaches toggleConnection at the end.
            if (what != 90) {
                if (what == 7) {
                    TextView pingView = (TextView) findViewById(R.id.textviewping);
                    // The ping view sits on a page that may not be created yet, so a missing view
                    // is skipped.
                    if (pingView != null) {
                        pingView.setText(text);
                    }
                    return true;
                }
                if (what == 8) {
                    HistogramView histogram = (HistogramView) findViewById(R.id.imageViewHistogram);
                    if (histogram != null) {
                        histogram.setPacketStatsList(PacketStats.statsList);
                        // New stats are always set, but the histogram is redrawn only while its
                        // tab is shown.
                        if (currentPage == 1) {
                            histogram.invalidate();
                        }
                    }
                    return true;
                }
                // Counts down while connected and after the countdown was started. secondsLeft =
                // (connect start + timeout value × 60,000 ms − now) / 1000. For example, a value
                // of 30 is 1,800,000 ms, so 10 minutes in it gives 1,200 seconds.
                if (what == 20 && timeoutShown && vpnConnected) {
                    if (accountStatus != null) {
                        int secondsLeft = (int) ((vpnService.getConnectStartTime()
                                + accountStatus.getTimeoutSeconds() * 60 * 1000L - System.currentTimeMillis()) / 1000L);
                        // Each tick starts a thread that sleeps one second and posts 20 again. The
                        // chain ends when time runs out, the VPN disconnects, timeoutShown is
                        // cleared or accountStatus is null.
                        if (secondsLeft > 0) {
                            if (findViewById(R.id.connectiontimeoutlinearlayout) != null
                                    && findViewById(R.id.connectiontimeoutlinearlayout).getVisibility()
                                    == View.VISIBLE) {
                                connectFragment.setDisconnectTime(DurationFormatter.formatDuration(secondsLeft));
                            }
                            // tick the countdown again in one second
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000L);
                                        Message.obtain(messageHandler, 20, "").sendToTarget();
                                    } catch (Exception e) {
                                    }
                                }
                            }.start();
                            return true;
                        }
                        ((TextView) findViewById(R.id.texttimetodisconnect)).setText("00:00:00");
                    }
                    return true;
                }
                if (what == 9) {
                    // Ten full turns (3600 degrees) every 5 seconds, repeated until cleared, and
                    // only started if a refresh is still running when the message arrives.
                    Animation rotateAnimation = new RotateAnimation(
                            0.0f, 3600.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setDuration(5000L);
                    if (refreshing.get() && findViewById(R.id.action_refreshrelaylist) != null) {
                        findViewById(R.id.action_refreshrelaylist).startAnimation(rotateAnimation);
                    }
                    return true;
                }
                if (what == 10) {
                    if (findViewById(R.id.action_refreshrelaylist) != null) {
                        findViewById(R.id.action_refreshrelaylist).clearAnimation();
                    }
                    // After a successful refreshRelays run, the connect tab is rebuilt from the
                    // new catalog.
                    if (refreshResult.get() == 100L && currentPage == 0) {
                        connectFragment.populateRelays(findViewById(R.id.fragmentautomatic));
                        connectFragment.refreshIntroView();
                        return true;
                    }
                }
                return true;
            }
        }
        toggleConnection();
        return true;
    }

    /**
     * Asks one relay to reset this account's devices. It returns 100 whenever any reply arrives,
     * whatever its codes, so the caller stops at the first relay that answers. It returns -1 when
     * there is no reply or something throws.
     */
    private int resetDevice(ProxyConfig relay, boolean confirmed) {

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String username = settings.getString("account_u", "free@vpn.example").trim();
            String password = settings.getString("account_p", "free").trim();
            String countryCode = PreferenceStore.getCountryCode(settings);
            // When not confirmed and no country is stored, the country is looked up once and
            // cached in preferences for later requests.
            if ((countryCode == null) && (!confirmed)) {
                countryCode = CountryLookup.lookupCountryCode();
                if (countryCode != null) {
                    PreferenceStore.setCountryCode(settings, countryCode);
                }
            }

            SharedPreferences userSettings = getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
            DeviceInfo deviceInfo = new DeviceInfo(getAppVersionBytes());
            deviceInfo.setOsName("android");
            deviceInfo.setOsVersion(String.valueOf(android.os.Build.VERSION.SDK_INT));
            deviceInfo.setDeviceName(android.os.Build.MODEL);
            deviceInfo.setDeviceModel(android.os.Build.MANUFACTURER);
            deviceInfo.setDeviceId(HexCodec.toHex(getAndroidIdHash()));

            Credentials credentials = new Credentials();
            credentials.setUsername(username);
            credentials.setPassword(password);

            Request request = new Request();
            // Request type 11 carries the country, device, credentials and the confirmed flag as
            // version-verified.
            request.setType(11);
            request.setCountryCode(countryCode);
            request.setDeviceInfo(deviceInfo);
            request.setCredentials(credentials);
            request.setVersionVerified(confirmed);

            BaseResponse reply = relay.send(request);
            if (null != reply) {
                // The reply is treated as a StatusResponse. Result 0 reads the secondary code: 0
                // full reset, 2 partial, 1 too many resets, anything else unknown.
                BaseResponse response = (StatusResponse) reply;
                if (response.getResultCode() == 0) {
                    if (response.getSecondaryResultCode() == 0) {
                        showStatus(getString(R.string.device_reset_success), 5, 0);
                    } else if (response.getSecondaryResultCode() == 2) {
                        showStatus(getString(R.string.device_reset_not_full), 5, 0);
                    } else if (response.getSecondaryResultCode() == 1) {
                        showStatus(getString(R.string.device_reset_too_many_resets), 5, 2);
                    } else {
                        showStatus(getString(R.string.device_reset_unknown_error), 5, 2);
                    }
                } else if (response.getResultCode() == 1) {
                    showStatus(getString(R.string.username_password_donotmatch), 5, 2);
                } else if (response.getResultCode() == 2) {
                    showStatus(getString(R.string.account_expired), 5, 2);
                } else if (response.getResultCode() == 16) {
                    showStatus(getString(R.string.account_not_exist), 5, 2);
                } else {
                    showStatus(getString(R.string.device_reset_unknown_error), 5, 2);
                }
                return 100;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Start/stop connection.
     */
    private void startConnect() {

        // Disables the switch first so repeated taps do nothing until updateSwitchState re-enables
        // it.
        if (currentPage == 0) {
            connectFragment.refreshIntroView();
        }

        findViewById(R.id.switchvpn).setEnabled(false);

        if (vpnConnected) {

            // When connected, a tap means disconnect.
            new ServiceRestartTask().execute();

        } else {
            SharedPreferences userSettings = getSharedPreferences(
                    SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
            // New connections start only from the connect tab. On other tabs the switch stays
            // disabled.
            if (currentPage == 0) {

                accountStatus = PreferenceStore.getCachedDevice(userSettings);

                // With no relays loaded, the connect is deferred: refreshOnStart tells
                // RelayRefreshTask to connect once the list arrives.
                if (RelayCatalog.getUniqueRelays() == null || RelayCatalog.getUniqueRelays().size() <= 0) {
                    refreshOnStart.set(true);
                    showProgress();
                    if (refreshing.compareAndSet(false, true)) {
                        new RelayRefreshTask().execute();
                    }
                } else {
                    Spinner spinProtocol = (Spinner) this.findViewById(R.id.fragmentautomatic)
                            .findViewById(R.id.spinner_protocol);
                    // The spinner position indexes RelayCatalog's protocol list, so both must list
                    // protocols in the same order.
                    int pos = spinProtocol.getSelectedItemPosition();

                    TransportProtocol protocol = RelayCatalog.getProtocols().get(pos);

                    ConnectionSettings storedSettings = PreferenceStore.getAccount(userSettings);

                    ServerEntry entryCountryGeoEntryValue = new ServerEntry(
                            storedSettings.getEntryCountry(), storedSettings.getEntryRegion(), null);
                    entryCountryGeoEntryValue.setFlags(storedSettings.getFlags());

                    ServerEntry exitCountryGeoEntryValue = new ServerEntry(
                            storedSettings.getExitCountry(), storedSettings.getExitRegion(), null);

                    List<ServerConfig> relayGroup = RelayCatalog.getRelayGroup(entryCountryGeoEntryValue);

                    // Picks a random relay within the saved entry country group. An empty group
                    // makes nextInt(0) throw IllegalArgumentException, which toggleConnection
                    // shows as an error.
                    activeConnection = relayGroup.get(random.nextInt(relayGroup.size()));

                    activeConnection.setProtocol(protocol);
                    activeConnection.setDefaultServer(exitCountryGeoEntryValue);

                    // The chosen relay and the settings rebuilt from it are saved, so
                    // getActiveConnection and the next start see this choice.
                    PreferenceStore.setRecord(userSettings, activeConnection);

                    ConnectionSettings newSettings = new ConnectionSettings();
                    newSettings.setProtocol(activeConnection.getProtocol());
                    newSettings.setEntryCountry(activeConnection.getGeo().getCountry());
                    newSettings.setExitCountry(activeConnection.getDefaultServer().getCountryCode());
                    newSettings.setEntryRegion(activeConnection.getGeo().getRegion());
                    newSettings.setExitRegion(activeConnection.getDefaultServer().getRegion());
                    newSettings.setFlags(activeConnection.getGeo().getFlags());

                    PreferenceStore.setAccount(userSettings, newSettings);

                    // Prompt user to grant permission to create VPN interface
                    Intent prepareIntent = VpnService.prepare(this.getApplicationContext());
                    // prepare returns null once VPN permission is already granted. The result
                    // handler is then called directly with RESULT_OK, so both paths continue in
                    // onActivityResult(100).
                    if (prepareIntent != null) {
                        startActivityForResult(prepareIntent, 100);

                    } else {
                        onActivityResult(100, Activity.RESULT_OK, null);
                    }
                }
            }
        }
    }

    // get connected relay profile
    public ServerConfig getActiveConnection() {
        // Before the service is bound, the relay saved by startConnect is returned. Once bound,
        // the service's profile is returned, which may be null.
        if (vpnService == null) {
            return PreferenceStore.getRecord(getSharedPreferences(
                    SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE));
        }

        return vpnService.getProfile();
    }

    /**
     * Binds to the VPN service.
     */
    private void bindVpnService() {
        // The flag is set to true right after bindService returns, without waiting for
        // onServiceConnected; onDestroy relies on it to unbind.
        serviceBound = false;
        // bind service
        bindService(new Intent(this, DmVpnService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    public void triggerConnect() {
        // Posts 90, which processMessage routes to toggleConnection on the UI thread, so this may
        // be called from any thread.
        Message.obtain(messageHandler, 90, "").sendToTarget();
    }

    private class WorldMapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Brings back a hidden map, and consumes the tap only in that case.
            if (findViewById(R.id.imageViewworldmap).getVisibility() == View.GONE) {
                findViewById(R.id.imageViewworldmap).setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (findViewById(R.id.imageViewworldmap).getVisibility() == View.GONE) {
                findViewById(R.id.imageViewworldmap).setVisibility(View.VISIBLE);
            }
        }
    }

    public void onApplyCouponButton(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(false);

        Button dialogButton = (Button) dialog.findViewById(R.id.dialog_ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText text = (EditText)dialog.findViewById(R.id.dialog_edit);
                // The field is overwritten even when the code is rejected. A code must be exactly
                // 8 characters after trimming: ABCD1234 passes, ABC fails with an error dialog
                // while this dialog stays open.
                couponCode = text.getText().toString().trim();
                if (couponCode == null || couponCode.trim().length() != 8) {
                    showStatus(getString(R.string.coupon_not_valid), 5, 2);
                } else {
                    // A valid code goes to every relay through CouponTask, and only then does the
                    // dialog close.
                    new CouponTask().execute(getProxyList());
                    dialog.dismiss();
                }
            }
        });

        Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void onSetupAccountButton(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        // Extra that LoginActivity reads.
        intent.putExtra("ALWAYS_SHOW_ACTIVITY", true);
        startActivity(intent);
    }

    public void onCheckAccountButton(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Opens the settings screen directly on the account fragment, without the header list.
        intent.putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                SettingsActivity.AccountPreferenceFragment.class.getName());
        intent.putExtra(android.preference.PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
    }

    public void onChangePasswordButton(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    public void onImportProxyButton(View view) {
        Intent intent = new Intent(this, ImportProxyActivity.class);
        startActivity(intent);
    }

    public void onMoreEntryRelayClicked(View view) {
        // Relays cannot be changed while connected. The 700 and 800 results both repopulate the
        // connect page on return.
        if (vpnConnected) {
            showMessage(getString(R.string.relay_cannot_be_changed_when_vpn_is_on), Severity.warning);
        } else {
            Intent intent = new Intent(this, RelaySelectionActivity.class);
            intent.putExtra("ENTRY_RELAY", true);
            startActivityForResult(intent, 700);
        }
    }

    public void onMoreExitRelayClicked(View view) {
        if (vpnConnected) {
            showMessage(getString(R.string.relay_cannot_be_changed_when_vpn_is_on), Severity.warning);
        } else {
            Intent intent = new Intent(this, RelaySelectionActivity.class);
            intent.putExtra("ENTRY_RELAY", false);
            startActivityForResult(intent, 800);
        }
    }

    public void onResetDevicesButton(View view) {
        // One worker thread runs the reset, and shutdown lets that queued task finish before the
        // thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        BaseMainActivity activity = this;
        executor.execute(() -> {
            String underway = getString(R.string.device_reset_underway);
            // Message 3 shows the underway toast at once. The running state is passed as
            // confirmed, so a reset while connected skips the country lookup.
            showStatus(underway, 3, 0);
            ProxyConfig[] relays = activity.getProxyList();
            if (relays != null) {
                for (int i = 0; i < relays.length; i++) {
                    // Stops at the first relay that answers. resetDevice has already shown the
                    // outcome.
                    if (relays[i] != null && resetDevice(relays[i], VpnRunState.running.get()) == 100) {
                        return;
                    }
                }
            }
            // Reached only when no relay answered.
            showStatus(getString(R.string.device_reset_unknown_error), 5, 2);
            handler.post(() -> {});
        });
        executor.shutdown();
    }

    public void changeMonitorImage(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Large screens follow the user's orientation, others stay portrait. Step 1 of a connect
        // may lock orientation.
        if (isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must exist before bindVpnService and the startup thread, since both can lead to posts.
        messageHandler = new Handler(this);

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager)findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Tabs 1 and 2 keep the world map only on a large screen in landscape. Tab 0
                // always shows it and restores the switch area.
                currentPage = position;

                if (currentPage == 1 || currentPage == 2) {
                    int orientation = getResources().getConfiguration().orientation;
                    if (isLargeScreen() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setWorldMapVisible(true);
                    } else {
                        setWorldMapVisible(false);
                    }
                } else if (currentPage == 0) {
                    setWorldMapVisible(true);

                    findViewById(R.id.switchAndLabel).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }

                // Leaving the connect tab stops the refresh icon spin, and the menu is rebuilt to
                // hide it.
                if (currentPage != 0 && refreshing.get()) {
                    if (findViewById(R.id.action_refreshrelaylist) != null) {
                        findViewById(R.id.action_refreshrelaylist).clearAnimation();
                    }
                }

                refreshOptionsMenu();
            }
        });

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Double or long tap on the toolbar shows the world map again.
        gestureDetector = new GestureDetector(this, new WorldMapGestureListener());
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Touches on the toolbar go to the gesture detector, which shows the map again on a double
        // tap or long press.
        findViewById(R.id.toolbar).setOnTouchListener(touchListener);

        final CharSequence title = getTitle();
        setTitle(title + " 2.0.77");

        // The UUID is created and published before the service is bound and before any request can
        // be built.
        ensureUuid();

        bindVpnService();

        ClientState.appVersion = getAppVersionBytes();

        final SharedPreferences userSettings = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);

        // Creates and stores an RSA key pair on first run only.
        ensureSecret(userSettings);

        accountStatus = PreferenceStore.getCachedDevice(userSettings);

        new Thread() {
            @Override
            public void run() {
                // Polls every 100 ms. After 20 waits, about 2 seconds, it continues whether or not
                // the service has reported a state.
                int waits = 0;
                // wait up to about two seconds for the first state report of the service
                while (true) {
                    if (serviceReady.get())
                        break;

                    try {
                        Thread.sleep(100L);
                        if (++waits > 20) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences settings = PreferenceManager.
                        getDefaultSharedPreferences(BaseMainActivity.this);

                UdpConnector.enabled = !settings.getBoolean("security_obfuscate_network_traffic", false);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    UdpConnector.enabled = false;
                }

                // One preference drives both flags at once.
                ConnectionManager.encryptionAllowed = HttpTunnel.tlsEnabled =
                        settings.getBoolean("security_double_encryption", true);

                // With data_sync_rras set, relays are refreshed at startup, but only when not
                // connected and auto-connect (general_cas) is on. Without it, auto-connect goes
                // straight to triggerConnect.
                if (settings.getBoolean("data_sync_rras", false) == true) {
                    if (vpnConnected) {
                        refreshOnStart.set(false);
                    } else {
                        refreshOnStart.set(settings.getBoolean("general_cas", false));
                    }

                    if (refreshOnStart.get()) {
                        refreshRelays();
                    }
                } else if (settings.getBoolean("general_cas", false)
                        && !vpnConnected) {
                    triggerConnect();
                }

            }
        }.start();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        AccountStateResponse ss = PreferenceStore.getReply(userSettings);

        if (ss != null) {
            // Result code 4 means the stored reply marks this client version unsupported. The
            // secondary code is cleared and saved, and the warning is shown.
            if (ss.getResultCode() == 4) {
                ss.setSecondaryResultCode(0);
                PreferenceStore.setReply(userSettings, ss);

                showStatus(getString(R.string.yourtipasversionisnotsupportedpleaseupdatetothelatestversion), 5, 2);
            } else {
                // A secondary code of 1 warns once, then it is cleared and saved. Days left are
                // truncated: an expiry 2.5 days ahead shows 2, and 0 or less shows the unsupported
                // message.
                if (ss.getSecondaryResultCode() == 1) {
                    ss.setSecondaryResultCode(0);
                    PreferenceStore.setReply(userSettings, ss);

                    int d = (int) ((ss.getClientVersionExpiry()
                            - System.currentTimeMillis()) / 1000 / 3600 / 24);
                    if (d > 0) {
                        showStatus(getString(R.string.yourtipasversionistoexpire).replace("_days_", String.valueOf(d)),
                                5, 1);
                    } else {
                        showStatus(getString(R.string.yourtipasversionisnotsupportedpleaseupdatetothelatestversion),
                                5, 2);
                    }
                }
            }

        }

        // Counts launches. The introduction dialog appears for the first three (0, 1 and 2).
        int runTimes = settings.getInt("runTimes", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("runTimes", runTimes + 1);
        editor.commit();

        if (runTimes < 3) {
            AlertDialog.Builder alertRequest = new AlertDialog.Builder(
                    this);

            alertRequest.setTitle(title);
            alertRequest.setMessage(Html.fromHtml(getString(R.string.introduction)));
            alertRequest.setIcon(android.R.drawable.ic_dialog_info);
            alertRequest.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alertRequest.setCancelable(false);
            alertRequest.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        timeoutShown = false;

        // Unbinds only if bindVpnService marked the binding, and clears the flag so it does not
        // unbind twice.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item_refresh = menu.findItem(R.id.action_refreshrelaylist);
        MenuItem item_preferences = menu.findItem(R.id.action_settings);

        // The refresh action is shown only on the connect tab. Settings is shown on every tab.
        if (item_refresh != null) {
            if (currentPage == 0) {
                item_refresh.setVisible(true);
                item_preferences.setVisible(true);
            }
            else if (currentPage == 1 || currentPage == 2) {
                item_refresh.setVisible(false);
                item_preferences.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Starts a background refresh. refreshRelays returns at once if one is already running.
        if (id == R.id.action_refreshrelaylist) {
            refreshRelays();
            return true;
        }

        if (R.id.action_settings == id) {
            Intent intentSettings = new Intent(this,
                    SettingsActivity.class);
            startActivity(intentSettings);
        } else if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_about) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
        } else if (id == R.id.action_per_app_vpn_setup) {
            Intent i = new Intent(this, AppSelectionActivity.class);
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(this, HelpActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back while connected restarts the countdown and the map, since onStop re-armed
        // timeoutShown.
        if (vpnConnected) {
            if (!timeoutShown) {
                timeoutShown = true;

                if (vpnService != null
                        && vpnService.getProfile() != null
                        && vpnService.getProfile().isAutoDetect()) {
                    if (findViewById(R.id.connectiontimeoutlinearlayout) != null) {
                        findViewById(R.id.connectiontimeoutlinearlayout).setVisibility(View.VISIBLE);
                    }
                    Message.obtain(messageHandler, 20, "").sendToTarget();
                }
            }
            if (vpnService != null && vpnService.getProfile() != null) {
                updateWorldMap(
                        new ServerEntry(
                                vpnService.getProfile().getGeo().getCountry(),
                                vpnService.getProfile().getGeo().getRegion(),
                                null),
                        vpnService.getProfile().getDefaultServer(), true);
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Re-arms the countdown so onStart or the next status 4 starts it again.
        timeoutShown = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces the map to redraw when the activity returns to the foreground.
        findViewById(R.id.imageViewworldmap).invalidate();
    }

    @Override
    public void showStatus(String info, int what, int severity) {
        // The way background code reaches the UI: what chooses the branch in processMessage, and
        // severity travels in arg1.
        Message m = Message.obtain(messageHandler, what, info);
        m.arg1 = severity;
        m.sendToTarget();
    }

    public void processFloatingActionButton(View view) {
        toggleConnection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For 100, the relay saved in activeConnection by startConnect goes through the account
        // checks. The 200 to 500 codes need no action here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {

                ServerConfig relay = activeConnection;

                showProgress();

                checkAndConnect(relay);

            } else if (200 == requestCode || 300 == requestCode || 400 == requestCode || 500 == requestCode) {
            } else if (requestCode == 700) {
                if (connectFragment != null) {
                    connectFragment.populateRelays(findViewById(R.id.fragmentautomatic));
                }
            }
            else if (requestCode == 800) {
                if (connectFragment != null) {
                    connectFragment.populateRelays(findViewById(R.id.fragmentautomatic));
                }
            }
        } else {
            // A refused VPN permission restores the switch and drops the pending connect.
            if (requestCode == 100) {
                updateSwitchState();
                connectPending = false;
            }
        }
	}

    private void updateSwitchState() {
        findViewById(R.id.switchvpn).setEnabled(true);

        findViewById(R.id.progressBar).setVisibility(View.GONE);

        // For a relay with auto-detect set, green solid arrows are shown while connected. Red
        // dashed arrows are shown otherwise, once the connect table exists. For example, connected
        // to a relay without auto-detect gives red dashed arrows.
        ServerConfig currentRelay = getActiveConnection();

        if (!vpnConnected) {
            ((Switch)findViewById(R.id.switchvpn)).setChecked(false);
            if (findViewById(R.id.tableforautomaticfragment) == null) {
                return;
            }
        } else {
            ((Switch)findViewById(R.id.switchvpn)).setChecked(true);
            if (currentRelay == null || !currentRelay.isAutoDetect()) {
                if (findViewById(R.id.tableforautomaticfragment) == null) {
                    return;
                }
            } else {
                if (findViewById(R.id.tableforautomaticfragment) != null) {
                    ((ImageView) findViewById(R.id.greendown2)).setImageResource(R.drawable.aadowngreensolid);
                    ((ImageView) findViewById(R.id.greenup2)).setImageResource(R.drawable.aadowngreensolid);
                }
                return;
            }
        }
        ((ImageView) findViewById(R.id.greendown2)).setImageResource(R.drawable.aadownreddash);
        ((ImageView) findViewById(R.id.greenup2)).setImageResource(R.drawable.aadownreddash);
    }

    private void showProgress() {

        // Swaps the switch for the progress bar while a connect or refresh is underway.
        Animation rotateAnimation = new RotateAnimation(
                0.0f, 3600.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(5 * 1000);

        if (findViewById(R.id.switchvpn) != null) {
            findViewById(R.id.switchvpn).setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
    }


    private void checkAndConnect(final ServerConfig entryCountryGeoEntryValue) {
        // Does nothing if a connection already exists. Transport preferences are read again here
        // so changes since startup apply to this connect.
        if (!vpnConnected) {
            trafficCheckDone.set(false);

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            UdpConnector.enabled = !settings.getBoolean("security_obfuscate_network_traffic", false);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                UdpConnector.enabled = false;
            }

            ConnectionManager.encryptionAllowed = HttpTunnel.tlsEnabled =
                    settings.getBoolean("security_double_encryption", true);

            if (currentPage == 0) {
                // A missing account state cannot be checked, so the switch is restored and the
                // out-of-date warning below is shown.
                if (accountStatus == null) {
                    // we have to make sure accountStatus is available
                    if (findViewById(R.id.switchvpn) != null) {
                        findViewById(R.id.switchvpn).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                } else {
                    boolean isExpired = true;
                    // The account counts as valid up to 12 hours (43,200,000 ms) after its expiry
                    // time, or at any time when the algorithm is 0.
                    if ((accountStatus.getExpireTime() + 12 * 3600 * 1000) >= System.currentTimeMillis() || accountStatus.getAlgorithm() == 0) {
                        isExpired = false;
                    }

                    if (isExpired == false) {
                        // Generations from 1000 to 9999 are split by their last digit: 0 or 1
                        // shows phase one, 2 or 3 phase two, 4 or 5 phase three or expired. For
                        // example, 1032 ends in 2 and gets the phase-two dialog. Anything else,
                        // such as 10000, connects with no dialog.
                        if (1000 <= accountStatus.getGeneration() && accountStatus.getGeneration() < 10000
                                && (accountStatus.getGeneration() % 10 == 0 || accountStatus.getGeneration() % 10 == 1)) {
                            showConfirmDialog(getString(R.string.info), getString(R.string.free_phase1), entryCountryGeoEntryValue);
                        } else if (1000 <= accountStatus.getGeneration() && accountStatus.getGeneration() < 10000
                                && (accountStatus.getGeneration() % 10 == 2 || accountStatus.getGeneration() % 10 == 3)) {
                            showConfirmDialog(getString(R.string.info), Html.fromHtml(getString(R.string.free_phase2)), entryCountryGeoEntryValue);
                        } else if (1000 <= accountStatus.getGeneration() && accountStatus.getGeneration() < 10000
                                && (accountStatus.getGeneration() % 10 == 4 || accountStatus.getGeneration() % 10 == 5)) {

                            if (accountStatus.getExpireTime() <= System.currentTimeMillis()) {
                                showConfirmDialog(getString(R.string.warning), Html.fromHtml(getString(R.string.free_expired)), entryCountryGeoEntryValue);
                            } else {
                                showConfirmDialog(getString(R.string.info), Html.fromHtml(getString(R.string.free_phase3)), entryCountryGeoEntryValue);
                            }
                        } else {
                            new VpnConnectTask().execute(entryCountryGeoEntryValue);
                            return;
                        }
                        return;
                    } else {
                        if (findViewById(R.id.switchvpn) != null) {
                            findViewById(R.id.switchvpn).setVisibility(View.VISIBLE);
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }
                    }
                }

                // Reached when the account state is missing or expired. The user is told to
                // refresh the relay list and the switch is reset.
                showAlertDialog(
                        getString(R.string.warning),
                        getString(R.string.entry_relay_list_out_of_date_please_refresh_it));
                updateSwitchState();
            }
        }
    }

    private void ensureSecret(SharedPreferences userSettings) {
        // Generated only when no key pair is stored, so it stays the same across launches.
        if (PreferenceStore.getKeyPair(userSettings) == null) {
            PreferenceStore.saveKeyPair(userSettings, RsaKeys.generateKeyPair());
        }
    }

    private void ensureUuid() {
        String uuid = PreferenceStore.getUuid(getSharedPreferences(
                SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE));
        if (null == uuid) {
            // A random UUID is made once and stored, then reused on every later launch. The static
            // ClientState copy is what requests read.
            uuid = UUID.randomUUID().toString();
            PreferenceStore.setUuid(getSharedPreferences(
                    SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE), uuid);
        }

        ClientState.uuid = uuid;
        Log.i(BaseMainActivity.class.getName(), "UUID is " + uuid);
    }

    /**
     * Shows the entry and exit countries on the world map.
     */
    public void updateWorldMap(final ServerEntry entryCountryGeoEntryValue, final ServerEntry exitCountryGeoEntryValue, final boolean conected) {
        // Null countries clear the map. Nothing happens if the layout has no map view.
        WorldMapImageView worldMap = (WorldMapImageView) findViewById(R.id.imageViewworldmap);
        if (worldMap != null) {
            worldMap.setCountries(entryCountryGeoEntryValue,
                    exitCountryGeoEntryValue, conected);
        }
    }

    /**
     * Name of the app's private preferences file. Some code above repeats the same literal instead
     * of using this constant.
     */
    private static final String SHARED_PREFERENCES_NAME = "ADAMAS_CONNECTORS_2";

    public DmVpnService getVpnService() {
        return vpnService;
    }

    public boolean isVpnConnected() {
        return vpnConnected;
    }

    /**
     * Pager adapter for the connect, settings and subscribe tabs.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {

            super(fm);
        }


        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Positions 0 to 2 must match getCount and getPageTitle. The switch in instantiateItem
            // casts by the same positions.
            switch (position) {
                case 0:
                    return AutomaticRelayFragment.newInstance(0);

                case 1:
                    return StatusFragment.newInstance(1);

                case 2:
                    return SubscribeFragment.newInstance(2);

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.connect);

                case 1:
                    return getString(R.string.settings);

                case 2:
                    return getString(R.string.subscribe);

                default:
                    return null;
            }
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the FragmentManager restored instead
            // of calling getItem, so the activity's references are captured here to stay valid
            // after recreation.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    connectFragment = (AutomaticRelayFragment) fragment;
                    break;
                case 1:
                    settingsFragment = (StatusFragment) fragment;
                    break;

                case 2:
                    subscribeFragment = (SubscribeFragment) fragment;
                    break;
            }
            return fragment;
        }
    }
}
