/*
 * Shows subscription plans from Play Billing, lets the user buy one, and reports each purchase to
 * a server before acknowledging it. onCreateView creates the Handler, builds the BillingClient and
 * starts its connection; once setup succeeds, the product query fills in plan prices and wires
 * each plan button to a billing flow, and the purchase query collects purchased items.
 * Unacknowledged purchases, whether from that query or from the update listener, go to
 * processPurchaseAsync, which tries each proxy config on a background thread through
 * submitPurchase until one accepts. UI changes from billing callbacks travel as Messages to
 * handleMessage, and onResume redraws the stored purchase history and queries purchases again.
 */
package com.zaldarel.client.android.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.net.util.CountryLookup;
import app.net.util.HexCodec;
import app.platform.ProxyConfig;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.service.VpnRunState;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zaldarel.client.android.BaseActivity;
import com.zaldarel.common.command.AccountStateResponse;
import com.zaldarel.common.command.BaseResponse;
import com.zaldarel.common.command.Credentials;
import com.zaldarel.common.command.DeviceInfo;
import com.zaldarel.common.command.ItemDetails;
import com.zaldarel.common.command.ProgressResponse;
import com.zaldarel.common.command.Request;
import com.zaldarel.common.command.Subscription;
import com.zaldarel.vpn.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubscribeFragment extends BaseFragment implements Handler.Callback {

  /**
   * Cleared and refilled by both the purchase query callback and the update listener, and holds
   * only purchases whose state is 1, the library's purchased state.
   */
  private List<Purchase> purchases = new LinkedList<>();

  /**
   * Queried as "subs" product ids; each one needs an entry in buttonIdByPlan, because the price
   * callback unboxes the looked-up button id into Message.arg1.
   */
  private static final String[] PLAN_IDS = {
          "1_month_basic",
          "6_month_basic",
          "12_month_basic",

          "1_month_standard",
          "6_month_standard",
          "12_month_standard",

          "1_month_premium",
          "6_month_premium",
          "12_month_premium"
  };

  /**
   * Routes a SKU to its plan button, both for the price text sent as message 100 and for attaching
   * that SKU's purchase click listener.
   */
  private static final Map<String, Integer> buttonIdByPlan = new HashMap<>();
  /**
   * Both title maps are static and are filled in onCreate with localized strings. A later
   * onCreate overwrites the entries with the current locale's text.
   */
  private static final Map<String, String> planTitles = new HashMap<>();
  private static final Map<String, String> vendorTitles = new HashMap<>();

  static {
    buttonIdByPlan.put("12_month_basic",    R.id.id_12_month_basic);
    buttonIdByPlan.put("1_month_basic",     R.id.id_1_month_basic);
    buttonIdByPlan.put("6_month_basic",     R.id.id_6_month_basic);

    buttonIdByPlan.put("12_month_standard", R.id.id_12_month_standard);
    buttonIdByPlan.put("1_month_standard",  R.id.id_1_month_standard);
    buttonIdByPlan.put("6_month_standard",  R.id.id_6_month_standard);

    buttonIdByPlan.put("12_month_premium",  R.id.id_12_month_premium);
    buttonIdByPlan.put("1_month_premium",   R.id.id_1_month_premium);
    buttonIdByPlan.put("6_month_premium",   R.id.id_6_month_premium);
  }

  /**
   * Created in onCreateView, so any billing callback that runs before the view exists would dereference null
   * here.
   */
  private Handler handler;
  /**
   * Built in onCreateView; every query and acknowledge call here reads it, so none of them may run
   * before onCreateView.
   */
  BillingClient billingClient = null;
  /**
   * Assigned at the end of onCreateView and read by handleMessage and the product-details callback
   * to find plan buttons and the availability banner.
   */
  private View rootView = null;

  /**
   * Builds the request from all nine PLAN_IDS and runs it asynchronously; the response code is not
   * checked, and a null details list leaves prices and buttons untouched.
   */
  private void queryProductDetails() {
    final List<String> skuList = new ArrayList<>();
    for (final String sku : PLAN_IDS) {
      skuList.add(sku);
    }
    final SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
    skuDetailsParamsBuilder.setSkusList(skuList);
    skuDetailsParamsBuilder.setType("subs");
    SkuDetailsResponseListener responseListener = new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
          for (SkuDetails details : skuDetailsList) {
            // The price is passed through the handler so that handleMessage sets the button text,
            // while the click listener just below is attached directly in this callback.
            final Message message = handler.obtainMessage();
            message.what = 100;
            message.obj  = details.getPrice();
            message.arg1 = buttonIdByPlan.get(details.getSku());
            handler.sendMessage(message);
            ((Button) rootView.findViewById(buttonIdByPlan.get(details.getSku()))).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The activity is read at click time, and the captured SkuDetails makes each
                // button start the flow for its own SKU.
                FragmentActivity activity = getActivity();
                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                flowParamsBuilder.setSkuDetails(details);
                billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
              }
            });
          }
        }
      }
    };
    billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), responseListener);
  }

  /**
   * Stores the index under "INDEX". onCreate reads it back but does not use it further.
   */
  public static SubscribeFragment newInstance(int index) {
    SubscribeFragment fragment = new SubscribeFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("INDEX", index);
    fragment.setArguments(bundle);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Placeholder listener. onCreateView replaces it on the builder before the client is built, so it never
   * receives updates.
   */
  private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}
  };

  /**
   * Response code 0 means the query succeeded; any other code, or a null list, leaves the
   * purchases list as it was. Because onResume also calls this, a purchase that stays
   * unacknowledged is submitted again on each resume.
   */
  private void queryPurchaseHistory() {
    billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
        if (billingResult.getResponseCode() == 0 && purchasesList != null) {
          purchases.clear();
          for (Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() == 1) {
              purchases.add(purchase);
              if (!purchase.isAcknowledged()) {
                System.out.println(purchase.toString());
                processPurchaseAsync(purchase);
              }
            }
          }
        }
      }
    });
  }

  /**
   * Returns 100 when the server answers with result 0 and progress 0 and acknowledgement has been
   * requested, 99 when the result is 0 but progress is not, and -1 for a null response, a non-zero
   * result or any exception. Credentials come from the default preferences, trimmed, with fixed
   * defaults when unset.
   */
  private int submitPurchase(final ProxyConfig config, final boolean versionVerified, final Purchase purchase) {
    try {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String username = preferences.getString("account_u", "free@provider.example").trim();
      String password = preferences.getString("account_p", "free").trim();

      String countryCode = PreferenceStore.getCountryCode(preferences);

      // A stored country code is reused; the network lookup runs only when none is stored and
      // versionVerified is false, and a found code is saved so later calls skip the lookup.
      if (countryCode == null && !versionVerified) {
        countryCode = CountryLookup.lookupCountryCode();
        if (countryCode != null) {
          PreferenceStore.setCountryCode(preferences, countryCode);
        }
      }

      getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", 0);

      DeviceInfo deviceInfo = new DeviceInfo(((BaseActivity) getActivity()).getAppVersionBytes());
      deviceInfo.setOsName("android");
      deviceInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
      deviceInfo.setDeviceName(Build.MODEL);
      deviceInfo.setDeviceModel(Build.MANUFACTURER);
      deviceInfo.setDeviceId(HexCodec.toHex(((BaseActivity) getActivity()).getAndroidIdHash()));
      Credentials credentials = new Credentials();
      credentials.setUsername(username);
      credentials.setPassword(password);
      Request request = new Request();

      request.setType(6);

      request.setCountryCode(countryCode);
      request.setDeviceInfo(deviceInfo);
      request.setCredentials(credentials);
      request.setVersionVerified(versionVerified);
      // The item carries the purchase: the first SKU only, "GOOGLE_" plus the order id, the
      // purchase token, the username and the package name.
      ItemDetails profile = new ItemDetails();
      profile.setStatus(purchase.getSkus().get(0));
      profile.setTitle("GOOGLE_" + purchase.getOrderId());
      profile.setOriginalTitle(purchase.getPurchaseToken());
      profile.setError(username);
      profile.setOtherType(purchase.getPackageName());
      request.setProfile(profile);

      BaseResponse response = config.send(request);

      if (response != null) {
        // Any other response type throws ClassCastException here, which the catch below turns into
        // -1.
        ProgressResponse progressResponse = (ProgressResponse) response;
        if (progressResponse.getResultCode() == 0) {
          if (progressResponse.getProgress() == 0) {

            AcknowledgePurchaseParams.Builder purchaseParams = AcknowledgePurchaseParams.newBuilder();
            purchaseParams.setPurchaseToken(purchase.getPurchaseToken());

            AcknowledgePurchaseParams params = purchaseParams.build();
            // Acknowledgement is asynchronous and its result is ignored, so 100 means the
            // acknowledgement was requested, not that it succeeded.
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
              @Override
              public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
            });

            return 100;
          } else {
            return 99;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Each call creates its own single-thread executor. The activity is captured now, so a detached
   * fragment submits nothing. The VPN running flag is passed as versionVerified, which also
   * decides whether submitPurchase may look up the country. A result of 99 or -1 moves on to the
   * next config.
   */
  private void processPurchaseAsync(final Purchase purchase) {

    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());

    final FragmentActivity activity = getActivity();
    if (activity != null) {
      executor.execute(() -> {
        final ProxyConfig[] configs = ((BaseActivity) activity).getProxyList();
        if (configs != null) {
          // Stop at the first server that accepts the purchase
          for (int j = 0; j < configs.length; j++) {
            if (configs[j] != null) {
              if (submitPurchase(configs[j], VpnRunState.running.get(), purchase) == 100) {
                return;
              }
            }
          }
        }
        handler.post(() -> {
        });
      });
    }
  }

  /**
   * A disconnect immediately starts a new connection. On success the two queries run in separate
   * try blocks so a failure in one still lets the other run; either way message 400 reports
   * availability, with arg1 0 for the normal banner and 1 for the warning.
   */
  private void startBillingConnection() {

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingServiceDisconnected() {
        startBillingConnection();
      }

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        System.out.println("onBillingSetupFinished " + billingResult.toString());
        Message message;
        if (billingResult.getResponseCode() == 0) {
          try {
            queryProductDetails();
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            queryPurchaseHistory();
          } catch (Exception e) {
            e.printStackTrace();
          }
          message = handler.obtainMessage();
          message.what = 400;
          message.obj = getString(R.string.purchase_title);
          message.arg1 = 0;
        } else {
          billingResult.getResponseCode();
          message = handler.obtainMessage();
          message.what = 400;
          message.obj = getString(R.string.google_billing_not_available_need_login);
          message.arg1 = 1;
        }
        handler.sendMessage(message);
      }
    });
  }

  /**
   * Only reached through message 1000; the positive button just closes the dialog.
   */
  protected void showAlert(final String title, final CharSequence msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title);
    builder.setMessage(msg);
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.show();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu info is cast but not used, and every item is reported as handled.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int index;
    if (getArguments() != null) {
      index = getArguments().getInt("INDEX");
    }
    // Keys match the SKUs in PLAN_IDS and the Subscription.Vendor names, which is how onResume
    // turns history entries into readable text.
    planTitles.put("1_month_basic", getString(R.string.plan_1_month_basic));
    planTitles.put("6_month_basic", getString(R.string.plan_6_month_basic));
    planTitles.put("12_month_basic", getString(R.string.plan_12_month_basic));
    planTitles.put("1_month_standard", getString(R.string.plan_1_month_standard));
    planTitles.put("6_month_standard", getString(R.string.plan_6_month_standard));
    planTitles.put("12_month_standard", getString(R.string.plan_12_month_standard));
    planTitles.put("1_month_premium", getString(R.string.plan_1_month_premium));
    planTitles.put("6_month_premium", getString(R.string.plan_6_month_premium));
    planTitles.put("12_month_premium", getString(R.string.plan_12_month_premium));
    vendorTitles.put(Subscription.Vendor.appleAppStore.name(), getString(R.string.vendor_apple_app_store));
    vendorTitles.put(Subscription.Vendor.bundled_soh.name(), getString(R.string.vendor_bundled));
    vendorTitles.put(Subscription.Vendor.coinbase.name(), getString(R.string.vendor_coinbase));
    vendorTitles.put(Subscription.Vendor.diamission.name(), getString(R.string.vendor_diamission));
    vendorTitles.put(Subscription.Vendor.free.name(), getString(R.string.vendor_free));
    vendorTitles.put(Subscription.Vendor.googlePlayStore.name(), getString(R.string.vendor_google_play_store));
    vendorTitles.put(Subscription.Vendor.paypal.name(), getString(R.string.vendor_paypal));
    vendorTitles.put(Subscription.Vendor.shopify.name(), getString(R.string.vendor_shopify));
    vendorTitles.put(Subscription.Vendor.stripe.name(), getString(R.string.vendor_stripe));
    vendorTitles.put(Subscription.Vendor.zaldarel.name(), getString(R.string.vendor_zaldarel));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Created first because billing callbacks started below post Messages to it.
    handler = new Handler(this);

    View view = inflater.inflate(R.layout.fragment_subscribe, container, false);

    LinearLayout linearlayoutPlans = view.findViewById(R.id.linearlayoutPlans);

    BillingClient.Builder builder = BillingClient.newBuilder(getActivity());
    builder.setListener(purchaseListener);
    // Supports purchases that are still pending; the listeners below keep only those in state 1.
    builder.enablePendingPurchases();

    builder.setListener(new PurchasesUpdatedListener() {
      @Override
      public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesParam) {
        // Same filtering as queryPurchaseHistory: only state 1 purchases are kept, and
        // unacknowledged ones are sent to the server.
        if (billingResult.getResponseCode() == 0 && purchasesParam != null) {
          purchases.clear();
          for (Purchase purchase : purchasesParam) {
            if (purchase.getPurchaseState() == 1) {
              System.out.println(purchase.toString());
              purchases.add(purchase);
              if (!purchase.isAcknowledged()) {
                processPurchaseAsync(purchase);
              }
            }
          }
        }
      }
    });

    billingClient = builder.build();
    startBillingConnection();
    
    // The same nine button ids as in buttonIdByPlan. Once a SKU's details arrive,
    // queryProductDetails replaces that button's click listener, since a View keeps only one, and
    // the highlight below stops applying to it.
    final int[] ids = {
            R.id.id_1_month_basic,
            R.id.id_6_month_basic,
            R.id.id_12_month_basic,
            R.id.id_1_month_standard,
            R.id.id_6_month_standard,
            R.id.id_12_month_standard,
            R.id.id_1_month_premium,
            R.id.id_6_month_premium,
            R.id.id_12_month_premium,
    };

    for (int i = 0; i < ids.length; i++) {
      ((TextView) view.findViewById(ids[i])).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Resetting every button before marking the clicked one keeps at most one plan
          // highlighted.
          for (final int id : ids) {
            ((TextView) view.findViewById(id)).setBackground(getActivity().getDrawable(R.drawable.cell_price));
          }
          v.setBackground(getActivity().getDrawable(R.drawable.cell_price_selected));
        }
      });
    }

    rootView = view;
    return view;
  }

  // 100: price label of a plan button, 400: billing availability banner, 1000: alert dialog
  @Override
  public boolean handleMessage(Message message) {
    if (message.what == 100) {
      String title = (String) message.obj;
      int id = message.arg1;
      ((Button) rootView.findViewById(id)).setText(title);
    }
    else if (message.what == 400) {
      String title = (String) message.obj;
      TextView textView = rootView.findViewById(R.id.textGoogleBillingAvailability);
      textView.setText(title);

      // arg1 picks the banner background: 0 normal, 1 warning, anything else error.
      if (message.arg1 == 0) {
        textView.setBackground(getActivity().getDrawable(R.drawable.cell_top_row));
      } else if (message.arg1 == 1) {
        textView.setBackground(getActivity().getDrawable(R.drawable.toast_warning));
      } else {
        textView.setBackground(getActivity().getDrawable(R.drawable.toast_error));
      }
    }
    else if (message.what == 1000) {
      String msg = (String) message.obj;
      String title = getString(R.string.info);
      // arg1 picks the dialog title: 1 warning, 2 error, anything else info.
      if (message.arg1 == 1) {
        title = getString(R.string.warning);
      } else if (message.arg1 == 2) {
        title = getString(R.string.error);
      }
      showAlert(title, msg);
    }
    // Every message is reported as handled, including unknown codes, which change nothing.
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.menu_connector, menu);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reads the saved account reply and rebuilds the history text from scratch on each resume; the
    // view is looked up in the activity rather than in rootView.
    SharedPreferences preferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", 0);
    AccountStateResponse reply = PreferenceStore.getReply(preferences);
    TextView historyTextView = getActivity().findViewById(R.id.sub_historyTextView);
    historyTextView.setText("");
    if (reply != null && reply.getPurchaseItems() != null) {
      StringBuilder str = new StringBuilder();
      for (Subscription item : reply.getPurchaseItems()) {
        Date date = item.getDate();
        str.append(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        str.append("\r\n");
        // A SKU or vendor missing from the title maps yields null, which StringBuilder appends as
        // the text "null".
        str.append(SubscribeFragment.planTitles.get(item.getSku()));
        str.append("\r\n");
        str.append(SubscribeFragment.vendorTitles.get(item.getVendor().name()));
        str.append("\r\n");
        // Each entry takes a long-format date, plan title and vendor title, each on its own line,
        // an optional auto-renewal line, then a blank line as separator.
        String autoRenew = item.isAutoRenewal() ? ("(" + getString(R.string.auto_renewal) + ")\r\n") : "";
        str.append(autoRenew);
        str.append("\r\n");
      }
      historyTextView.setText(str.toString());
    }
    // Re-queries purchases on every resume; a non-zero response code, for example before the
    // connection is ready, is ignored by the callback.
    queryPurchaseHistory();

  }
}
