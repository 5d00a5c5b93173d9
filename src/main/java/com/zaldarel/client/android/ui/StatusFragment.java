/*
 * Shows a histogram of packet resending stats, labelled from a string array, and hides coupon
 * buttons based on stored preferences. onCreateView binds the histogram to the shared
 * PacketStats.statsList. onResume binds it again and forces a redraw, so the chart shows the stats
 * collected while the fragment was not visible. Menus use the connector menu resource, and no item
 * ids are handled locally.
 */
package com.zaldarel.client.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.zaldarel.client.android.service.handshake.PacketStats;

public class StatusFragment extends BaseFragment implements Handler.Callback
  {
	  private Handler handler;
	
 
		/**
		 * Stores the index under the "INDEX" argument key, which onCreate reads back.
		 */
		public static StatusFragment newInstance(int index) 
		{
			StatusFragment myFragment = new StatusFragment();
			Bundle args = new Bundle();
			args.putInt("INDEX", index);
			myFragment.setArguments(args);
			myFragment.setArguments(args);
			return myFragment;
		}
		
		/**
		 * No item id has its own case, so every selection goes to the superclass.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) 
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			
			switch (item.getItemId()) 
			{
 				default:
					return super.onContextItemSelected(item);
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
			// The handler delivers messages to handleMessage below on the thread that created it.
			handler = new Handler(this);
			View rootView = inflater.inflate(com.zaldarel.vpn.R.layout.fragment_status, container, false);
    		
			final HistogramView hv = rootView.findViewById(com.zaldarel.vpn.R.id.imageViewHistogram);
			
			// Labels are set before the stats list so the view has its annotations when it draws
			// the data.
			hv.setAnnotations(getResources().getStringArray(com.zaldarel.vpn.R.array.packetresending_array));
 			hv.setPacketStatsList(PacketStats.statsList);
			
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Activity.MODE_PRIVATE);

			// Without a stored "mycoupon" value, both the invite and apply-coupon buttons are
			// hidden.
			if (sharedPreferences.getString("mycoupon", null) == null)
			{
			 	((Button)rootView.findViewById(com.zaldarel.vpn.R.id.buttoninvite)).setVisibility(View.GONE);
				((Button)rootView.findViewById(com.zaldarel.vpn.R.id.buttonapplycoupon)).setVisibility(View.GONE);				
			}
			else
			{
				// Once "otherscouponapplied" is stored, the apply button is hidden.
				if (sharedPreferences.getString("otherscouponapplied", null) != null)
				 	((Button)rootView.findViewById(com.zaldarel.vpn.R.id.buttonapplycoupon)).setVisibility(View.GONE);
			}
				((Button)rootView.findViewById(com.zaldarel.vpn.R.id.buttonapplycoupon)).setVisibility(View.GONE);				
			
			
 			return rootView;
		}
		
		/**
		 * Returns true, so every message counts as handled.
		 */
		@Override
	 	public boolean handleMessage(Message msg) {
			String message = (String)msg.obj;
 			return true;
		}
		
		  @Override
		  public void onHiddenChanged(boolean isHidden) {
		    super.onHiddenChanged(isHidden);
		  }

		  /**
		   * Needs the view to exist. It rebinds the labels and the shared stats list, then
		   * invalidates the histogram so it redraws with the latest stats.
		   */
		  @Override
		  public void onResume() {
		      super.onResume();
		      ((HistogramView)getView().findViewById(com.zaldarel.vpn.R.id.imageViewHistogram)).setAnnotations(getResources().getStringArray(com.zaldarel.vpn.R.array.packetresending_array));
		      ((HistogramView)getView().findViewById(com.zaldarel.vpn.R.id.imageViewHistogram)).setPacketStatsList(PacketStats.statsList);
		      ((HistogramView)getView().findViewById(com.zaldarel.vpn.R.id.imageViewHistogram)).invalidate();
		  } 
		  
			/**
			 * Fills the context menu from the connector menu resource through the host activity's
			 * inflater.
			 */
			@Override
			public void onCreateContextMenu(
					ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				super.onCreateContextMenu(menu, v, menuInfo);
 				getActivity().getMenuInflater().inflate(com.zaldarel.vpn.R.menu.menu_connector, menu);
			}
	}
