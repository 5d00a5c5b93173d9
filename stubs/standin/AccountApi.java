/*
 * Stand-in for the service's account API, which cannot be had here. A small HTTP server on
 * 127.0.0.1 that reads the client's requests as ProxyConfig sends them and keeps accounts, devices,
 * coupons and purchases in memory. Its relay list describes the relays the Relay stand-in serves.
 * Verification codes are "mailed" by keeping them for verificationCode(), and the app package for
 * the update job is served over HTTPS with the relay's certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.BaseResponse;
import com.zaldarel.common.command.NetworkResponse;
import com.zaldarel.common.command.ProgressResponse;
import com.zaldarel.common.command.StatusResponse;
import com.zaldarel.common.command.Subscription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import app.net.util.ByteCodec;
import app.net.util.HexCodec;
import app.net.util.Ipv4Address;
import app.net.util.Zip;
import session.SessionTicket;

public class AccountApi {

    /**
     * The version the stand-in offers as an update; newer than the app's 2.0.77.
     */
    public static final String UPDATE_VERSION = "2.0.78.0";

    private static final long DAY = 24L * 3600 * 1000;

    private static class Account {
        String password;
        final String ownCoupon;
        String appliedCoupon = null;
        int resets = 0;
        final Set<String> devices = new HashSet<>();
        final List<Subscription> purchases = new ArrayList<>();
        final Set<String> purchaseTokens = new HashSet<>();

        Account(String password, String ownCoupon) {
            this.password = password;
            this.ownCoupon = ownCoupon;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private volatile int oldestVersion = 0;
    private final Map<String, Integer> mailedCodes = new ConcurrentHashMap<>();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Relay relay;
    private final HttpServer api;
    private final HttpsServer downloads;
    private final byte[] appPackage;

    public AccountApi(Relay relay) throws IOException {
        this.relay = relay;
        appPackage = buildPackage();
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/account", this::handle);
        api.start();
        downloads = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        downloads.setHttpsConfigurator(new HttpsConfigurator(relay.tlsContext()));
        downloads.createContext("/app.apk", exchange -> reply(exchange, appPackage));
        downloads.start();
    }

    /**
     * "host:port", the form ImportProxyActivity takes.
     */
    public String address() {
        return "127.0.0.1:" + api.getAddress().getPort();
    }

    private String downloadUrl() {
        return "https://127.0.0.1:" + downloads.getAddress().getPort() + "/app.apk";
    }

    /**
     * An account made elsewhere, with the devices it already knows (hex device ids).
     */
    public void addAccount(String user, String password, String... devices) {
        Account account = new Account(password, newCoupon());
        account.devices.addAll(java.util.Arrays.asList(devices));
        accounts.put(user, account);
    }

    /**
     * Logins from app versions older than this dotted version are answered 4, not supported.
     */
    public void setOldestVersion(String dotted) {
        oldestVersion = Ipv4Address.parseIpv4(dotted);
    }

    /**
     * The last verification code mailed to the user, or null.
     */
    public Integer verificationCode(String user) {
        return mailedCodes.get(user);
    }

    public String ownCoupon(String user) {
        return accounts.get(user).ownCoupon;
    }

    public String password(String user) {
        return accounts.get(user).password;
    }

    public int devices(String user) {
        return accounts.get(user).devices.size();
    }

    /**
     * Every request received, as JSON, oldest first.
     */
    public List<JSONObject> requests() {
        return requests;
    }

    public void stop() {
        api.stop(0);
        downloads.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String encoded = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
            JSONObject request = new JSONObject(new String(Zip.decompress(ByteCodec.decode(encoded, 2)), StandardCharsets.UTF_8));
            requests.add(request);
            reply(exchange, answer(request).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private BaseResponse answer(JSONObject request) throws Exception {
        JSONObject credentials = request.optJSONObject("c");
        String user = credentials == null ? null : credentials.optString("un", null);
        String password = credentials == null ? null : credentials.optString("p", null);
        int code = credentials == null ? 0 : credentials.optInt("vc");
        String device = request.getJSONObject("ai").optString("di");
        Account account = user == null ? null : accounts.get(user);
        boolean passwordMatches = account != null && account.password.equals(password);

        switch (request.getInt("rt")) {
            case 2:
                switch (request.optString("cmd")) {
                    case "login":
                        if (request.optBoolean("r")) {
                            return register(user, password, device);
                        }
                        if (Ipv4Address.toInt(HexCodec.fromHex(request.getJSONObject("ai").getString("av"))) < oldestVersion) {
                            return state(4);
                        }
                        return login(account, user, passwordMatches, code, device);
                    case "modifyPassword":
                        if (account == null) {
                            return state(16);
                        }
                        if (!passwordMatches && !(code != 0 && mailedCodes.remove(user, code))) {
                            return state(15);
                        }
                        account.password = credentials.getString("np");
                        return state(0);
                    case "resendVerificationCode":
                        if (account == null) {
                            return state(16);
                        }
                        mail(user);
                        return state(0);
                    default:
                        return state(99);
                }
            case 5: {
                NetworkResponse response = new NetworkResponse();
                response.setResultCode(passwordMatches ? 0 : 1);
                if (passwordMatches) {
                    response.setConnectionResult((byte) applyCoupon(account, request.optString("oc")));
                }
                return response;
            }
            case 6: {
                ProgressResponse response = new ProgressResponse();
                response.setResultCode(passwordMatches ? 0 : 1);
                if (passwordMatches) {
                    JSONObject item = request.getJSONObject("p");
                    boolean added = account.purchaseTokens.add(item.getString("oti"));
                    if (added) {
                        Subscription subscription = new Subscription();
                        subscription.setSku(item.getString("s"));
                        subscription.setVendor(Subscription.Vendor.googlePlayStore);
                        subscription.setAutoRenewal(true);
                        subscription.setDate(new Date());
                        account.purchases.add(subscription);
                    }
                    response.setProgress(added ? 0 : 1);
                }
                return response;
            }
            case 11: {
                StatusResponse response = new StatusResponse();
                response.setResultCode(account == null ? 16 : passwordMatches ? 0 : 1);
                if (passwordMatches) {
                    // Up to three resets; each keeps only the device asking.
                    if (++account.resets > 3) {
                        response.setSecondaryResultCode(1);
                    } else {
                        account.devices.retainAll(java.util.Collections.singleton(device));
                        response.setSecondaryResultCode(0);
                    }
                }
                return response;
            }
            default:
                throw new IllegalArgumentException("Unknown request type " + request.getInt("rt"));
        }
    }

    private AccountStateResponse register(String user, String password, String device) {
        if (user == null || password == null || password.isEmpty()) {
            return state(12);
        }
        Account account = new Account(password, newCoupon());
        if (accounts.putIfAbsent(user, account) != null) {
            return state(11);
        }
        account.devices.add(device);
        return state(0);
    }

    /**
     * A device the account has not seen needs the code mailed to the user: 13 when none is given
     * (a new one is mailed), 14 when the one given is wrong.
     */
    private AccountStateResponse login(Account account, String user, boolean passwordMatches, int code, String device) throws Exception {
        if (account == null) {
            return state(16);
        }
        if (!passwordMatches) {
            return state(1);
        }
        if (!account.devices.contains(device)) {
            if (code == 0) {
                mail(user);
                return state(13);
            }
            if (!mailedCodes.remove(user, code)) {
                return state(14);
            }
            account.devices.add(device);
        }
        AccountStateResponse reply = state(0);
        long now = System.currentTimeMillis();
        reply.setSecondaryResultCode(0);
        reply.setAccountExpiry(now + 30 * DAY);
        reply.setPeriodEnd(now + 30 * DAY);
        SessionTicket card = new SessionTicket();
        card.setCreatedTime(now);
        card.setExpireTime(now + 30 * DAY);
        card.setServerVerified(true);
        card.setUserId(user);
        reply.setCard(card);
        reply.setRelays(relay.records());
        reply.setCountry("US");
        reply.setPriority(plan(account));
        reply.setPaymentCode(account.ownCoupon);
        reply.setPurchaseItems(new ArrayList<>(account.purchases));
        reply.setPurchaseCompleted(!account.purchases.isEmpty());
        reply.setDownloadUrl(downloadUrl());
        reply.setDownloadHash(HexCodec.toHex(MessageDigest.getInstance("SHA-256").digest(appPackage)));
        reply.setDownloadVersion(UPDATE_VERSION);
        return reply;
    }

    /**
     * The plan the account's purchases give, in account_plan_array's order: 0 none, then the
     * highest tier owned, from the SKU's last part (basic 1, standard 2, premium 3).
     */
    private static int plan(Account account) {
        int plan = 0;
        for (Subscription purchase : account.purchases) {
            String sku = purchase.getSku();
            String tier = sku.substring(sku.lastIndexOf('_') + 1);
            plan = Math.max(plan, 1 + Arrays.asList("basic", "standard", "premium").indexOf(tier));
        }
        return plan;
    }

    /**
     * 1 applied, 0 unknown code, 2 the user's own code, 3 a coupon was applied before.
     */
    private int applyCoupon(Account account, String coupon) {
        Account owner = null;
        for (Account a : accounts.values()) {
            if (a.ownCoupon.equals(coupon)) {
                owner = a;
            }
        }
        if (owner == null) {
            return 0;
        }
        if (owner == account) {
            return 2;
        }
        if (account.appliedCoupon != null) {
            return 3;
        }
        account.appliedCoupon = coupon;
        return 1;
    }

    private static AccountStateResponse state(int resultCode) {
        AccountStateResponse reply = new AccountStateResponse();
        reply.setResultCode(resultCode);
        return reply;
    }

    private void mail(String user) {
        mailedCodes.put(user, 100000 + random.nextInt(900000));
    }

    private String newCoupon() {
        return HexCodec.toHex(new byte[] {(byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt()});
    }

    /**
     * A package that is not signed like the app: a zip holding one text entry.
     */
    private static byte[] buildPackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README"));
            zip.write(("Update " + UPDATE_VERSION + " from the account API stand-in").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
