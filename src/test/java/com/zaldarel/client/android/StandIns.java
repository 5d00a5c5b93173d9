package com.zaldarel.client.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.vpn.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.net.util.HexCodec;

import standin.AccountApi;
import standin.Relay;

/**
 * The stand-ins, started once per run, and what the tests do with them.
 */
public final class StandIns {

    /**
     * Made on first use and shared by every test in the process. synchronized so concurrent first
     * calls build only one.
     */
    private static Relay relay;
    private static AccountApi api;

    private StandIns() {
    }

    public static synchronized Relay relay() throws Exception {
        if (relay == null) {
            relay = new Relay();
        }
        return relay;
    }

    public static synchronized AccountApi api() throws Exception {
        if (api == null) {
            // The API is built on the relay, so the relay is always started first.
            api = new AccountApi(relay());
        }
        return api;
    }

    /**
     * The setting that points the app at the account API stand-in, as ImportProxyActivity keeps it.
     */
    public static AccountApi importStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The default preferences are new in each test, so every sign-in writes this again. commit
        // stores it before the screens read it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(BaseActivity.IMPORTED_PROXY, api().address()).commit();
        return api();
    }

    private static final AtomicInteger users = new AtomicInteger(0);

    /**
     * A new account of the account API that already knows this device, stored as the app's
     * account; returns its user name.
     */
    public static String signIn() throws Exception {
        String user = "user" + users.incrementAndGet() + "@example.com";
        // The account is registered with the hex hash the account settings later show for this
        // device.
        String device = HexCodec.toHex(Robolectric.buildActivity(HelpActivity.class).get().getAndroidIdHash());
        importStandIn().addAccount(user, "secret1", device);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_u", user).putString("account_p", "secret1").commit();
        return user;
    }

    /**
     * Plays the system's part for the VPN service: consent is given, and binding the service
     * hands over its binder.
     */
    public static DmVpnService vpnService() {
        Context context = RuntimeEnvironment.getApplication();
        DmVpnService service = Robolectric.buildService(DmVpnService.class).create().get();
        // A null result from VpnService.prepare means consent is already given, so no consent
        // screen is started.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DmVpnService.class), service.onBind(new Intent(context, DmVpnService.class)));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle, including once after the deadline has passed.
        // fail throws, which ends the loop.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // The pause gives background threads time to post their results.
            Thread.sleep(20);
        }
    }

    /**
     * The colour of a flag drawable.
     */
    public static int flagColour(int drawable) {
        // Takes the top-left pixel as the flag's colour.
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
    }

    /**
     * The colour at the centre of a cell of the main screen's world map, drawn 640 pixels wide
     * (needs the native graphics mode).
     */
    public static int mapPixel(Activity main, RectF cell) {
        Bitmap map = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        main.findViewById(R.id.imageViewworldmap).draw(new Canvas(map));
        // Cell coordinates are halved: a cell centred at (800, 300) is read at pixel (400, 150).
        return map.getPixel((int) (cell.centerX() / 2), (int) (cell.centerY() / 2));
    }

    /**
     * All text the latest dialog shows, or "" when none is showing.
     */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, so a dismissed one gives "".
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return text(dialog.getWindow().getDecorView());
    }

    /**
     * The texts of the visible views below view, one per line.
     */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Views not VISIBLE are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so no blank lines appear. The order follows the view tree
        // depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
