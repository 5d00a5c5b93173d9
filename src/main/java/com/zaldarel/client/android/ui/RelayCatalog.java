/*
 * Caches the relay list in static fields, rebuilt by each loadConnectors call. Configs are grouped
 * under a key made of country, region and flags, and each distinct key keeps one ServerEntry in
 * first-seen order. The protocols and exit servers are taken from the first config only. The
 * getters return the stored lists themselves, or null before the first load.
 */
package com.zaldarel.client.android.ui;

import app.server.ServerConfig;
import app.server.ServerEntry;
import transport.TransportProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayCatalog
{
	private static List<ServerEntry>				uniqueRelays;
	private static List<ServerEntry>					exitRelays;
	private static Map<String, List<ServerConfig>>	relaysByKey;
	
	private static List<TransportProtocol> protocols;


	public static List<ServerConfig> getRelayGroup(ServerEntry entry)
	{
		return relaysByKey.get(relayKey(entry));
	}
	
	/**
	 * Country, region and flags joined by spaces; for example, "de", 2 and 1 give "de 2 1".
	 */
	private static String relayKey(ServerEntry entry)
	{
		return entry.getCountryCode() + " "+ entry.getRegion() + " "+ entry.getFlags();		
	}
	
	public static List<TransportProtocol> getProtocols()
	{
		return protocols;
	}

	public static List<ServerEntry> getUniqueRelays()
	{
		return uniqueRelays;
	}

	public static List<ServerEntry> getExitRelays()
	{
		return exitRelays;
	}

	public static void loadConnectors(List<ServerConfig> connectors)
	{
		int connectorIndex = 0;
		uniqueRelays = new ArrayList<>();
		relaysByKey  = new HashMap<>();

		for (ServerConfig c : connectors)
		{		
			// The first connector alone supplies the protocol and exit lists.
			if (connectorIndex == 0)
			{
				protocols     = c.getEnabledProtocols();
				exitRelays    = c.getServers();
 			}
			connectorIndex++;
			
			ServerEntry se = new ServerEntry();
			
			se.setCountryCode(c.getGeo().getCountry());
			se.setRegion(c.getGeo().getRegion());
			se.setFlags(c.getGeo().getFlags());
			
			String key = relayKey(se);
			
			List<ServerConfig> sameGeo = relaysByKey.get(key);
			
			// The first config with a new key adds that key's ServerEntry; later configs with the
			// same key only join its group.
			if (sameGeo == null)
			{
				sameGeo = new ArrayList<>();
				relaysByKey.put(key,  sameGeo);
				uniqueRelays.add(se);
			}
			sameGeo.add(c);
		}
	}
}
