/*
 * Lists relays so the user can pick the entry or the exit relay, chosen by an intent extra, and
 * stores the pick. onCreate sets the mode and the adapter, then fetchRelays starts an AsyncTask.
 * The task builds rows off the UI thread, from stored server configs or from the exit catalog, and
 * hands them to the adapter. Tapping a row's radio button saves the choice into the stored
 * ConnectionSettings and returns RESULT_OK. In entry mode it also marks only the matching server
 * config secure.
 */
package com.zaldarel.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.server.ClientInfo;
import app.server.ServerConfig;
import app.server.ServerEntry;

import com.zaldarel.client.android.flags.CountryFlagHelper;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.ui.RelayCatalog;
import com.zaldarel.vpn.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RelaySelectionActivity extends BaseActivity implements  Handler.Callback  {

	private ListView listView;
	/**
	 * This instance's rows. The load task gathers them on a background thread and adds them here
	 * on the UI thread, where the adapter reads them.
	 */
	private final List<ClientInfo> relays = new LinkedList<ClientInfo>();
	/**
	 * True means entry relays are listed. onCreate overwrites it with the ENTRY_RELAY extra, which
	 * defaults to false when extras exist but lack that key.
	 */
	private boolean entryMode = true;

	/**
	 * Created in onCreate before fetchRelays runs, because both the task's constructor and
	 * onPostExecute notify it.
	 */
	private RelayListAdapter adapter = null;

    /**
     * Entry mode copies geo data from each stored ServerConfig. Exit mode takes only country and
     * region from the catalog, leaving the identifier and flag bits unset.
     */
    private List<ClientInfo> loadRelays() {
		List<ServerConfig> list = null;

		SharedPreferences sharedPreferences = getSharedPreferences("ADAMAS_CONNECTORS_2", MODE_PRIVATE);

		list = PreferenceStore.getRecords(sharedPreferences);

		List<ClientInfo> localRelays = new LinkedList<>();

		if (entryMode) {
			for (ServerConfig server : list) {
				ClientInfo clientInfo = new ClientInfo();
				clientInfo.setCountry(server.getGeo().getCountry());
				clientInfo.setIdentifier(server.getGeo().getIdentifier());
				clientInfo.setProxyHost(server.getGeo().getProxyHost());
				clientInfo.setProvider(server.getGeo().getProvider());
				clientInfo.setRegion(server.getGeo().getRegion());
				clientInfo.setFlags(server.getGeo().getFlags());
				localRelays.add(clientInfo);
			}
		} else {
			// Exit rows carry no identifier, so the click handler matches identifiers only in
			// entry mode.
			for (ServerEntry entry : RelayCatalog.getExitRelays()) {
				ClientInfo clientInfo = new ClientInfo();
				clientInfo.setCountry(entry.getCountryCode());
				clientInfo.setRegion(entry.getRegion());
				localRelays.add(clientInfo);
			}
		}

		return  localRelays;
	}

	private class RelayLoadTask extends AsyncTask<URL, Integer, Long> {

		/**
		 * Filled on the background thread and read only in onPostExecute, so the shared relays
		 * list is not touched off the UI thread.
		 */
		private final List<ClientInfo> loaded = new ArrayList<>();

		/**
		 * Runs on the calling UI thread. It empties the list and refreshes the view before loading
		 * starts, so old rows are gone before new ones arrive.
		 */
		RelayLoadTask() {
			relays.clear();
			adapter.notifyDataSetChanged();
		}

		private List<ClientInfo> fetchRemoteRelays(URL url) {

			List<ClientInfo> clientInfoList = new ArrayList<>();

			return clientInfoList;
		}

		protected Long doInBackground(final URL... urls) {

			publishProgress(1);

			// fetchRemoteRelays returns a new empty list, so every row comes from loadRelays.
			loaded.addAll(fetchRemoteRelays(urls[0]));
			loaded.addAll(loadRelays());

			// The result 100 and the progress value 1 have no effect, because onPostExecute
			// ignores its argument and onProgressUpdate is empty.
			return 100L;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * The loaded rows reach the list only here, on the UI thread, with the notification.
		 */
		protected void onPostExecute(Long result) {
			relays.addAll(loaded);
			adapter.notifyDataSetChanged();

		}
	}

	public void fetchRelays() {
		RelayLoadTask relayLoadTask = new RelayLoadTask();
		try {
			relayLoadTask.execute(new URL("http://www.nowhere.com/"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	class RelayListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return relays.size();
		}

		@Override
		public Object getItem(int position) {
			return relays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The flags are read as a bit mask. Bit 8 adds a premium tag, and bits 1, 2 and 4
		 * show or hide the three carrier icons. For example, 9 gives a premium label plus the
		 * first icon.
		 */
		private void bindRelayView(ClientInfo relay, View view) {

			// A locale built with no language and only the stored country code yields that
			// country's name in the device's default language.
			Locale countryLocale = new Locale("", relay.getCountry());
			String country = countryLocale.getDisplayCountry();

			int regionId  = relay.getRegion();
			// Region 0 adds no suffix. Any other value indexes the region_code_array resource, so
			// region 2 appends that array's third entry in parentheses.
			if (regionId !=0 ){
				country += " (" + getResources().getStringArray(R.array.region_code_array)[regionId] + ")";
			}

			TextView textViewCountry;
			// Both branches use the same text view. Flag bit 8 only appends the premium string
			// after any region suffix.
			if ((relay.getFlags() & 8) >0 ) {
				textViewCountry = (TextView)view.findViewById(R.id.textviewrelaycountry);
				country += " (" + getString(R.string.premium) + ")";
			} else {
				textViewCountry = (TextView)view.findViewById(R.id.textviewrelaycountry);
			}

			textViewCountry.setText(country);

			if ((relay.getFlags() & 1) >0 ) {
				view.findViewById(R.id.optimizedforchinatelcom).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.optimizedforchinatelcom).setVisibility(View.GONE);
			}

			if ((relay.getFlags() & 2) >0 ) {
				view.findViewById(R.id.optimizedforchinaunicom).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.optimizedforchinaunicom).setVisibility(View.GONE);
			}

			if ((relay.getFlags() & 4) >0 ) {
				view.findViewById(R.id.optimizedforchinamobile).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.optimizedforchinamobile).setVisibility(View.GONE);
			}

		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused when the list supplies one, and a new row is inflated only
			// when view is null.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.listview_item_entry_relay_selection, parent, false);
			}

			final ClientInfo relay = relays.get(position);

			final SharedPreferences prefs =  getSharedPreferences("ADAMAS_CONNECTORS_2", MODE_PRIVATE);

			// The stored settings are read again for each bound row, so the radio state follows
			// the latest saved choice.
			ConnectionSettings connectionSettings = PreferenceStore.getAccount(prefs);

			boolean selected = false;
			// Entry rows match on country (ignoring case), region and flags, so two entry rows
			// that differ only in flags are told apart. Exit rows match on country and region
			// only. With nothing stored, no row is checked.
			if (connectionSettings != null) {
				if (entryMode) {
					selected = connectionSettings.getEntryCountry().equalsIgnoreCase(relay.getCountry())
							&& (connectionSettings.getEntryRegion()== relay.getRegion())
							&& (connectionSettings.getFlags() == relay.getFlags());
				} else {
					selected = connectionSettings.getExitCountry().equalsIgnoreCase(relay.getCountry())
							&& (connectionSettings.getExitRegion()== relay.getRegion());
				}
			}
			RadioButton buttonSelected = (RadioButton)view.findViewById(R.id.radioButtonselected);
			buttonSelected.setChecked(selected);
			buttonSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (entryMode) {

						List<ServerConfig> list = PreferenceStore.getRecords(prefs);

						// Each row's config is saved with secure set to true where its identifier
						// equals the clicked row's, and false elsewhere.
						for (ClientInfo c : relays) {
							updateRelaySelection(list, c, c.getIdentifier().equals(relay.getIdentifier()));
						}

					}
					// The pick is saved before RESULT_OK is set and the activity finishes.
					saveSelectedRelay(relay);
					setResult(RESULT_OK);
					finish();
				}
			});

			CountryFlagHelper.setCountryFlag((ImageView) view.findViewById(R.id.relaycountryimage), relay.getCountry());

			bindRelayView(relay, view);

			return view;
		}
	}

	/**
	 * When nothing is stored, a fresh ConnectionSettings supplies defaults (UDP, "UN", region 0)
	 * for the half that is not being set. Entry picks also copy the relay's flags; exit picks
	 * leave the stored flags as they are.
	 */
	private void saveSelectedRelay(ClientInfo relay) {

		SharedPreferences prefs =  getSharedPreferences("ADAMAS_CONNECTORS_2", MODE_PRIVATE);

		ConnectionSettings connectionSettings = PreferenceStore.getAccount(prefs);
		if (connectionSettings == null) {
			connectionSettings = new ConnectionSettings();
		}

		if (entryMode) {
			connectionSettings.setFlags(relay.getFlags());
			connectionSettings.setEntryCountry(relay.getCountry());
			connectionSettings.setEntryRegion(relay.getRegion());
		} else {
			connectionSettings.setExitCountry(relay.getCountry());
			connectionSettings.setExitRegion(relay.getRegion());
		}

		PreferenceStore.setAccount(prefs, connectionSettings);
	}

	/**
	 * Finds the first config in the list whose geo identifier equals the relay's, sets its secure
	 * flag and saves that one entry. Any later config with the same identifier is left alone.
	 */
	private void updateRelaySelection(List<ServerConfig> list, ClientInfo relay, boolean isSecure) {

		SharedPreferences sharedPreferences = getSharedPreferences("ADAMAS_CONNECTORS_2", MODE_PRIVATE);

		for (ServerConfig config : list) {
			if (relay.getIdentifier().equals(config.getGeo().getIdentifier())) {
				config.setSecure(isSecure);
				PreferenceStore.saveMrEntry(sharedPreferences, config);
				break;
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false reports every message as unhandled.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Large screens follow the user's rotation; all other devices stay in portrait.
		setRequestedOrientation(super.isLargeScreen() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_relay_selection);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			entryMode = bundle.getBoolean("ENTRY_RELAY", false);
		}

		if (entryMode) {
			((TextView)findViewById(R.id.textviewtitleforselection)).setText(getString(R.string.relay_selection_entry));
		} else {
			((TextView)findViewById(R.id.textviewtitleforselection)).setText(getString(R.string.relay_selection_exit));
		}

		listView = (ListView)findViewById(R.id.vpnlist);

		adapter = new RelayListAdapter();
		// Without the list view, the adapter is still created but no load runs.
		if (listView != null) {
			listView.setAdapter(adapter);
			registerForContextMenu(listView);

			fetchRelays();
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
}
