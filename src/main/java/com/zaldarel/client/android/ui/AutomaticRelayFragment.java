/*
 * Shows the automatic relay screen: the chosen entry and exit relay with flags and names, a
 * transport protocol spinner, an intro or relay table, a connection-timeout row and an upgrade
 * button. populateRelays does the main work: it reads stored server configs from the
 * "ADAMAS_CONNECTORS_2" preferences and loads them into RelayCatalog before reading any of its
 * lists. It then picks an entry relay and an exit relay from the saved settings or from fallbacks,
 * writes the choice back, and fills the spinner. onCreateView runs populateRelays first, then sets
 * up the other views from stored account state.
 */
package com.zaldarel.client.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import session.SessionTicket;
import app.net.util.Ipv4Address;
import app.server.ServerConfig;
import app.server.ServerEntry;
import transport.TransportProtocol;

import com.zaldarel.client.android.ClientState;
import com.zaldarel.client.android.ConnectionSettings;
import com.zaldarel.client.android.MainActivity;
import com.zaldarel.client.android.flags.CountryFlagHelper;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.common.command.AccountStateResponse;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AutomaticRelayFragment extends BaseFragment implements Handler.Callback 
{
	/**
	 * Seeded from the clock once and shared by every instance, so random relay picks differ
	 * between app runs.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Builds the label from the platform's display name for the country code. A non-zero region
	 * appends "(name)", where name is region_code_array at the region index, so the region must be
	 * a valid index into that array. For example, region 2 gives "Country (array[2])", and region
	 * 0 gives only the country name.
	 */
	private String    formatCountry(ServerEntry relay)
	{
		Locale  locale = new Locale("", relay.getCountryCode());
		String  countryName = locale.getDisplayCountry();
		
		if (relay.getRegion() != 0)
		{
			countryName += " (" ;
			
			if (relay.getRegion() != 0)
			{
				String[] regionArray = getResources().getStringArray(com.zaldarel.vpn.R.array.region_code_array);
				countryName += regionArray[relay.getRegion()];
			}
			
			countryName += ")";
		}
		return countryName;
	}

	/**
	 * Stores the index under the "INDEX" argument key, which onCreate reads back.
	 */
	public static AutomaticRelayFragment newInstance(int index) 
	{
		AutomaticRelayFragment fragment = new AutomaticRelayFragment();
		Bundle args = new Bundle();
		args.putInt("INDEX", index);
		fragment.setArguments(args);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Narrows the candidates in two tiers: entries whose flags are exactly 7, otherwise entries
	 * with any positive flags, otherwise the whole list. For example, flags [3, 0, 1] with no 7
	 * leave the first and third entries. The list must not be empty, because nextInt throws on a
	 * bound of zero; populateRelays checks the size before calling.
	 */
	private ServerEntry pickRandomRelay(List<ServerEntry> in_relays)
	{
		List<ServerEntry>  goodList = new ArrayList<>();
		SharedPreferences  sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		for (ServerEntry e : in_relays)
		{
			if (e.getFlags() == 7)
			{
				goodList.add(e);
			}
		}
		if (goodList.size() == 0)
			for (ServerEntry e : in_relays)
			{
				if (e.getFlags() > 0)
				{
					goodList.add(e);
				}
			}
		if (goodList.size() != 0)
			in_relays = goodList;
		
		int index = random.nextInt(in_relays.size());

		Log.i("RelaySelection", in_relays.get(index).toString() + " index " + index + " out of " + in_relays.size() + " candidates.");
		return in_relays.get(index);
	}
	
	/**
	 * Shows the introduction text (rendered from HTML) and hides the relay table when the store
	 * holds no records; otherwise it does the reverse. It does nothing when the view is null, for
	 * example before the view has been created.
	 */
	private void updateIntroView(View in_rootView)
	{
		if (in_rootView == null)
			return;
		
		SharedPreferences  prefs = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE);

		if (PreferenceStore.getCount(prefs) == 0)
		{
			in_rootView.findViewById(com.zaldarel.vpn.R.id.tablelinearlayout).setVisibility(View.GONE);
			
	        in_rootView.findViewById(com.zaldarel.vpn.R.id.introductionlinearlayout).setVisibility(View.VISIBLE);
			
			TextView v = (TextView)in_rootView.findViewById(com.zaldarel.vpn.R.id.automaticfragmentintroductiontextview);
	 		
			v.setText(Html.fromHtml(getString(com.zaldarel.vpn.R.string.introduction)));
		}
		else
		{
			in_rootView.findViewById(com.zaldarel.vpn.R.id.tablelinearlayout).setVisibility(View.VISIBLE);

	        in_rootView.findViewById(com.zaldarel.vpn.R.id.introductionlinearlayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Formats the ticket's expiry time as a long date in the current configuration locale. A null
	 * ticket is skipped, and any formatting exception is caught and printed.
	 */
	private void showExpiryDate(SessionTicket in_team , View in_rootView)
	{
		if (in_team != null)
		{
			try
			{
 				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, getActivity().getResources().getConfiguration().locale);
				df.format(in_team.getExpireTime());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) 
		{
			int index = getArguments().getInt("INDEX");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		Handler h = new Handler(this);
		
		View rootView = inflater.inflate(com.zaldarel.vpn.R.layout.fragment_automatic_relay, container, false);
 		
		// Returns true only for ACTION_MOVE, which consumes drag gestures on the switch, while
		// taps and other events still reach it.
		rootView.findViewById(com.zaldarel.vpn.R.id.switchvpn).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE; 
			}
		});

		// Runs before the other view setup so the relay labels and spinner are filled as soon as
		// the view is returned.
		populateRelays(rootView);
 		
		SharedPreferences       sharedPreferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE);

		SessionTicket        team1 = PreferenceStore.getCachedDevice(sharedPreferences);
		SharedPreferences       prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String     savedRelayProvider = prefs.getString("account_rp", null);
		// Falls back to a string resource when no "account_rp" value is saved.
		String          relayProvider = (savedRelayProvider != null) ? savedRelayProvider : getString(com.zaldarel.vpn.R.string.diamission_technologies);
		
 		updateIntroView(rootView);

 		// The timeout row shows only while the VPN is connected and its profile auto-detects.
 		// INVISIBLE, unlike GONE, keeps the row's layout space.
 		if (((MainActivity)getActivity()).isVpnConnected() && (((MainActivity)getActivity()).getVpnService().getProfile().isAutoDetect()))
 			rootView.findViewById(com.zaldarel.vpn.R.id.connectiontimeoutlinearlayout).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(com.zaldarel.vpn.R.id.connectiontimeoutlinearlayout).setVisibility(View.INVISIBLE);
		
		showExpiryDate(team1, rootView);
		
        // The button is hidden by default and shown only when the stored reply has a download URL,
        // hash and version, and the app version converted to an int is below the download version
        // converted the same way.
        rootView.findViewById(com.zaldarel.vpn.R.id.buttonUpgradeApp).setVisibility(View.GONE);
        
        AccountStateResponse rep = PreferenceStore.getReply(sharedPreferences);
        if (rep != null && rep.getDownloadUrl() != null && rep.getDownloadHash() != null && rep.getDownloadVersion() != null)
        {
			int   minVersionNumber = Ipv4Address.parseIpv4(rep.getDownloadVersion()); 
			if (Ipv4Address.toInt(ClientState.appVersion) < minVersionNumber)
 	            rootView.findViewById(com.zaldarel.vpn.R.id.buttonUpgradeApp).setVisibility(View.VISIBLE);
        }
		return rootView;
	}
	
	@Override
 	public boolean handleMessage(Message msg) {
		return false;
	}
	
	/**
	 * Requires the fragment's view to exist, so it works only after onCreateView has returned.
	 */
	public void setDisconnectTime(String in_value)
	{
		((TextView)getView().findViewById(com.zaldarel.vpn.R.id.texttimetodisconnect)).setText(in_value);
	}
	
 	/**
 	 * Returns without changing anything when the fragment is detached, the view is null or no
 	 * connectors are stored. In that case RelayCatalog keeps whatever it last loaded.
 	 */
 	public void populateRelays(View in_rootView) 
	{
		if (getActivity() == null)
			return;
		
		SharedPreferences        sharedPreferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE);
 		ConnectionSettings                settings = PreferenceStore.getAccount(sharedPreferences);
 		ServerEntry                    entryRelay = null;
		ServerEntry                     exitRelay = null;
		ImageView                       imageView = null;
		TextView                             text = null;
		View                             rootView = in_rootView;
		
		if (rootView == null)
			return;

		List<ServerConfig> connectors = PreferenceStore.getRecords(sharedPreferences);
		
		if ((connectors == null) || (connectors.size() <= 0))
			return;
		
		/*****************************************************************/
		/***** LOAD CONNECTORS                                        ****/
		/*****************************************************************/
		
		RelayCatalog.loadConnectors(connectors);

		/*****************************************************************/
		/***** ENTRY NODE                                             ****/
		/*****************************************************************/

		List<ServerEntry> relays = RelayCatalog.getUniqueRelays();
		
		
		// Looks for the saved entry: the country must match ignoring case, and the region and
		// flags must be equal. The first match wins.
		if (settings != null)
			for (int i = 0; i < relays.size(); i++)
			{
				if (settings.getEntryCountry().equalsIgnoreCase(relays.get(i).getCountryCode()) &&
					settings.getEntryRegion() == relays.get(i).getRegion() &&
					settings.getFlags() == relays.get(i).getFlags())
				{
					entryRelay = relays.get(i);
					break;
				}
			}
		
		// Falls back to a weighted random pick when nothing saved matches or no settings exist.
		if ((entryRelay == null) && (relays.size() > 0))
		{
			entryRelay = pickRandomRelay(relays);
		}
		
		if (entryRelay != null)
		{
			imageView = (ImageView)rootView.findViewById(com.zaldarel.vpn.R.id.relaycountryimage);
			CountryFlagHelper.setCountryFlag(imageView, entryRelay.getCountryCode());
			
			String  countryName = formatCountry(entryRelay);
					
			// Prefixes a check mark to relays with positive flags.
			if (entryRelay.getFlags() > 0)
					countryName = "\u2714 " + countryName;
			
			text = (TextView)rootView.findViewById(com.zaldarel.vpn.R.id.textviewentryrelaycountryregion);
			text.setText(countryName);
		}

		/*****************************************************************/
		/***** EXIT NODE                                              ****/
		/*****************************************************************/
		
		List<ServerEntry>	exitRelays = RelayCatalog.getExitRelays();

		
		// Exit relays match on country and region only; flags are not compared here.
		if (settings != null)
			for (int i = 0; i < exitRelays.size(); i++)
			{
				if (settings.getExitCountry().equalsIgnoreCase(exitRelays.get(i).getCountryCode()) &&
					settings.getExitRegion() == exitRelays.get(i).getRegion())
				{
					exitRelay = exitRelays.get(i);
					break;
				}
			}
		
		// First fallback is an exit relay with the same country and region as the entry. This
		// comparison is case-sensitive.
		if ((exitRelay == null) && (entryRelay != null))
		{
			for (int i = 0; i < exitRelays.size(); i++)
			{
				if (entryRelay.getCountryCode().equals(exitRelays.get(i).getCountryCode()) &&
						entryRelay.getRegion() == exitRelays.get(i).getRegion())
				{
					exitRelay = exitRelays.get(i);
					break;
				}
			}
		}

		// Second fallback is an exit relay in the entry's country, in any region.
		if ((exitRelay == null) && (entryRelay != null))
		{
			for (int i = 0; i < exitRelays.size(); i++)
			{
				if (entryRelay.getCountryCode().equals(exitRelays.get(i).getCountryCode()))
				{
					exitRelay = exitRelays.get(i);
					break;
				}
			}
		}

		// Last resort is a uniform random exit relay, with no flag weighting.
		if ((exitRelay == null) && (exitRelays != null) && (exitRelays.size() > 0))
		{
			exitRelay = exitRelays.get(random.nextInt(exitRelays.size()));
		}
		
		if (exitRelay != null)
		{
			imageView = (ImageView)rootView.findViewById(com.zaldarel.vpn.R.id.servercountryimage);
 			CountryFlagHelper.setCountryFlag(imageView, exitRelay.getCountryCode());
  			
			String  countryName = formatCountry(exitRelay);
			text = (TextView)rootView.findViewById(com.zaldarel.vpn.R.id.textviewexitrelaycountryregion);
			text.setText(countryName);
		}

		/*****************************************************************/
		/***** UPDATE SETTINGS?                                        ****/
		/*****************************************************************/
		
		if ((entryRelay != null) && (exitRelay != null))
		{
			// Settings are saved only when both relays were found, and are created if none
			// existed. Only the relay fields are written; the protocol field is left unchanged.
			if (settings == null)
				settings = new ConnectionSettings();
			
			settings.setEntryCountry(entryRelay.getCountryCode());
			settings.setEntryRegion(entryRelay.getRegion());
			settings.setFlags(entryRelay.getFlags());
			settings.setExitCountry(exitRelay.getCountryCode());
			settings.setExitRegion(exitRelay.getRegion());
			
			PreferenceStore.setAccount(sharedPreferences, settings);
		}
		
		/*****************************************************************/
		/***** PROTOCOL                                               ****/
		/*****************************************************************/
		
		Spinner spinner = (Spinner) rootView.findViewById(com.zaldarel.vpn.R.id.spinner_protocol);

		// These protocols come from the first stored connector only, as loadConnectors records
		// them.
		List<TransportProtocol> protocols = RelayCatalog.getProtocols();
		int protocolIndex = 0;

		String[] items = new String[protocols.size()];

		for (int i = 0; i < protocols.size(); i++)
		{
			// Labels keep the protocol list's order, so a spinner position equals an index into
			// protocols.
			items[i] = protocols.get(i).name().toUpperCase();
		}

	    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);

 		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

 	    spinner.setAdapter(adapter);
	    
 	    if (settings != null)
	    {
  			// Advances to the saved protocol's position. If it is not found, the index ends at the
  			// list size.
  			while (protocolIndex < protocols.size() && !settings.getProtocol().equals(protocols.get(protocolIndex)))
				protocolIndex++;
		}
		else
		{
			// UDP is preferred; TCP is selected while searching for it
			while (protocolIndex < protocols.size())
			{
				// UDP stops the scan at its position. Each TCP seen before that is selected right
				// away, so TCP stays selected when no UDP exists. For example, [TCP, UDP] selects
				// 0 and then 1, while [TCP] selects 0 and then returns with index 1.
				if (TransportProtocol.UDP.equals(protocols.get(protocolIndex)))
					break;
				if (TransportProtocol.TCP.equals(protocols.get(protocolIndex)))
					spinner.setSelection(protocolIndex);
				protocolIndex++;
			}
		}
	    
	    // When no match was found, this returns and leaves the spinner's current selection in
	    // place.
	    if (protocolIndex >= protocols.size())
	    	return;
	    
	    spinner.setSelection(protocolIndex);
	}
	
	/**
	 * Before the view exists getView is null, so the update does nothing.
	 */
	public void refreshIntroView()
	{
		updateIntroView(getView());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Passes the current view, which may be null, to the expiry formatting.
	 */
	public void refreshExpiryDate(SessionTicket in_team)
	{
		showExpiryDate(in_team,  getView());
	}
}
