/*
 * Watches wifi events through a WifiMonitor and, from each set of scan results, picks the least
 * crowded 2.4 GHz channel for an OnWifiAnalyzeListener. start switches wifi on if needed,
 * registers the monitor and asks for a scan; stop unregisters it and switches wifi off. The
 * monitor listener asks for more scans on several state events, and both network-state and
 * scan-result events run onApProcess, which rebuilds accessPoints and then calls recommendChannel.
 * recommendChannel counts, for every access point, each channel its 22 MHz band overlaps, and
 * reports the channel with the lowest count. When connected with extra info, the network-state
 * handler also disconnects and forgets the configured network whose SSID equals that extra info.
 */
package com.drataza.lvgr;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class LVWifiAnalyzer {
	public interface OnWifiAnalyzeListener {
		public void onBetterFrequency(int ch, int frequency);
	}
	/**
	 * Groups values per key; a key's list is created with capacity 3 on its first put.
	 */
	final class MultiMap<K, V> {
	    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

	    final void put(K key, V val) {
	        List<V> cur = map.get(key);
	        if (cur == null) {
	            cur = new ArrayList<V>(3);
	            map.put(key, cur);
	        }
	        cur.add(val);
	    }
	}
	/**
	 * Tally for one channel; the label holds the 1-based channel number as text, parsed back after
	 * sorting.
	 */
	final class ChannelCount {
		private String label = null;
		private int count = 0;
		public ChannelCount(final String label) {
			this.label = label;
		}
		
		public final int getCount() { return this.count; }
		public final void setCount(final int count) { this.count = count; }
		public final String getLabel() { return this.label; }
	}
	
	private final Context context;
	/**
	 * Centre frequencies in MHz of 2.4 GHz channels 1 to 14; index i holds channel i+1.
	 */
	private final int[] channelFrequencies = { 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484 };

	private LVWifiManager wifiManager = null;
	private WifiMonitor wifiStateMonitor = null;
	/**
	 * Atomic because it is written by the network-state callback and read by the supplicant
	 * callback.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Cleared and refilled by onApProcess, then read by recommendChannel.
	 */
	private final ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
	private OnWifiAnalyzeListener listener = null;

	final private WifiMonitor.Listener stateListener = new WifiMonitor.Listener() {
		@Override
		public void onWifiState(int wifi_state) {
			switch(wifi_state) {
				case 103: {
					LVWifiAnalyzer.this.startScanIfEnabled();
				}
				break;
			}
		}
	
		@Override
		public void onNetworkState(int network_state, NetworkInfo network_info) {
	    	// Every network state other than 106 counts as not connected.
	    	LVWifiAnalyzer.this.connected.set( (106 == network_state) ? true : false);
			LVWifiAnalyzer.this.onApProcess();
	    	
	    	if (null != network_info) {
	    		if (null != LVWifiAnalyzer.this.wifiManager && LVWifiAnalyzer.this.wifiManager.isWifiEnabled()) {
	    			// No scan is requested while an IP address is being obtained.
	    			if (NetworkInfo.DetailedState.OBTAINING_IPADDR != network_info.getDetailedState()) {
	    				LVWifiAnalyzer.this.wifiManager.startScan();
	    			}	    			
	    		}
	        	if (LVWifiAnalyzer.this.connected.get()) {
	    	    	final String manager_extra_info = network_info.getExtraInfo();
	    	        if (null != manager_extra_info && null != LVWifiAnalyzer.this.wifiManager) {
	    	        	LVWifiAnalyzer.this.wifiManager.disconnect();

						List<WifiConfiguration> configurations = LVWifiAnalyzer.this.wifiManager.getConfiguredNetworks();
	    		    	int netId = -1;
						if (null != configurations) {
		    	        	for (final WifiConfiguration conf : configurations) {
		    					if (null != conf) {
		    	        			// Compared with equals, so the configured SSID must match the
		    	        			// extra info character for character.
		    	        			if (conf.SSID.equals(manager_extra_info)) {
		    		        			netId = conf.networkId;
		    		        			break;
		    		        		}
		    	        		}
		    	        	}
	    	        	}
	
	    	        	// -1 means no configured network matched; the disconnect above still
	    	        	// stands but nothing is forgotten.
	    	        	if (-1 != netId) {
		    	        	LVWifiAnalyzer.this.wifiManager.forgetNetwork(netId);
		    	        }
	    	        }
	        	}    		
	    	}
	    }
	
	    @Override
	    public void onSupplicantState(SupplicantState status, boolean hasError, int supplicantError) {
			// supplicant states are only evaluated while not connected
			if (LVWifiAnalyzer.this.connected.get()) {
				return;
			}
			boolean needScan = false;
	    	switch(status) {
		    	case AUTHENTICATING:
		    	case ASSOCIATING:
		    	case ASSOCIATED:
		    	case FOUR_WAY_HANDSHAKE:
		    	case GROUP_HANDSHAKE:
	    			needScan = true;
		    	break;
		    	// COMPLETED falls into the cases below, which also set needScan to false.
		    	case COMPLETED:
	    			needScan = false;
		    	case DISCONNECTED:
		    	case INTERFACE_DISABLED:
		    	case INACTIVE:
		    	case SCANNING:
		    	case DORMANT:
		    	case UNINITIALIZED:
		    	case INVALID:
			    	needScan = false;
		    	break;
		    	default:
		    		// A supplicant state not listed above throws out of the callback.
		    		throw new IllegalArgumentException("Unknown supplicant state");
	    	}

			if (needScan) {
				final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(status);
	    		if (null != LVWifiAnalyzer.this.wifiManager && LVWifiAnalyzer.this.wifiManager.isWifiEnabled()) {
	    			if (NetworkInfo.DetailedState.OBTAINING_IPADDR != state) {
				    	LVWifiAnalyzer.this.wifiManager.startScan();
					}
	    		}
	    	}    	
	    }
	
	    @Override
	    public void onScanResults() {
	    	LVWifiAnalyzer.this.onApProcess();
		}
	
	    @Override
	    public void onSignalChanged() {
	    	// Every signal change requests a scan while wifi is enabled.
	    	if (null != LVWifiAnalyzer.this.wifiManager && LVWifiAnalyzer.this.wifiManager.isWifiEnabled()) {
				final NetworkInfo.DetailedState state = NetworkInfo.DetailedState.OBTAINING_IPADDR;				
    			if (null != state) {
			    	LVWifiAnalyzer.this.wifiManager.startScan();
				}
			}
    	}	
	};
	
	public LVWifiAnalyzer(final Context context) {
		this.context = context;
		
		this.wifiStateMonitor = new WifiMonitor(context, this.stateListener);
		this.wifiManager = new LVWifiManager(context);
	}

	private void onApProcess() {
		if (null != this.context && null != this.wifiManager) {
			final int wifi_state = this.wifiManager.getWifiState();
			Participant.ScannerStatus result = Participant.ScannerStatus.FAILED;

			// Cleared before the switch, so the list stays empty in every state except enabled.
			this.accessPoints.clear();
			switch (wifi_state) {
			// Disabling and unlisted states return before recommendChannel; disabled and enabling
			// reach it with an empty list, so it reports nothing.
			case WifiManager.WIFI_STATE_DISABLING:
				result = Participant.ScannerStatus.DISABLING;
				return;
			case WifiManager.WIFI_STATE_DISABLED:
				result = Participant.ScannerStatus.DISABLED;
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				result = Participant.ScannerStatus.ENABLING;
				break;
			case WifiManager.WIFI_STATE_ENABLED: {
				Collection<AccessPoint> scan_result_list = null;
				if (null != this.wifiManager) {
					final ArrayList<AccessPoint> scanned_points = new ArrayList<AccessPoint>();
					final MultiMap<String, AccessPoint> points_by_ssid = new MultiMap<String, AccessPoint>();
					final List<ScanResult> scan_results = this.wifiManager.getScanResults();
					if (null != scan_results) {
						for (final ScanResult scan_result : scan_results) {
							// skip hidden networks and ad-hoc (IBSS) networks
							if (scan_result.SSID != null && scan_result.SSID.length() != 0
									&& !scan_result.capabilities.contains("[IBSS]")) {
								// Each kept result becomes one AccessPoint, added to
								// scanned_points and grouped by its SSID.
								final AccessPoint access_point = new AccessPoint(scan_result);
								scanned_points.add(access_point);
								points_by_ssid.put(access_point.getSSID(), access_point);
							}
						}
					}
					scan_result_list = scanned_points;
				}
				if (0 != scan_result_list.size()) {
					for (final AccessPoint access_point : scan_result_list) {
						this.accessPoints.add(access_point);
					}
				}
				result = Participant.ScannerStatus.ENABLED;
				break;
			}
			default:
				return;
			}

			this.recommendChannel();
		}
	}
	
	// overlapping channel check - wifi 2.4GHz band : channel width 22MHz
	private ArrayList<Integer> channelsOverlapping(boolean useScan24GHz, int channel) {
		ArrayList<Integer> overlap_channel_list = new ArrayList<Integer>();
		if (0 < channel && this.channelFrequencies.length >= channel) {
			final int target_channel_frequency = this.channelFrequencies[channel - 1];
			final int channel_low_bound = target_channel_frequency - 11;
			final int channel_high_bound = target_channel_frequency + 11;
			
			int channel_num = 1;
			for (final int channel_frequency : this.channelFrequencies) {
				final int scan_channel_low_bound = channel_frequency - 11;
				final int scan_channel_high_bound = channel_frequency + 11;
				if (channel_frequency == target_channel_frequency) {
					overlap_channel_list.add(Integer.valueOf(channel_num));
				} else if ((scan_channel_low_bound < channel_low_bound && scan_channel_high_bound > channel_low_bound) 
						|| (scan_channel_low_bound < channel_high_bound && scan_channel_high_bound > channel_high_bound)) {
					overlap_channel_list.add(Integer.valueOf(channel_num));
				}
				channel_num++;
			}
		}

		return overlap_channel_list;
	}

	private boolean enableWifi(final boolean enable) {
		boolean ret_val = false;
		if (null != this.wifiManager) {
			ret_val = this.wifiManager.setWifiEnabled(enable);
		}

		return ret_val;
	}

	private void startScanIfEnabled() {
		if (null != this.wifiManager && this.wifiManager.isWifiEnabled()) {
			this.wifiManager.startScan();
		}
	}

	private void recommendChannel() {
		
		if (!this.accessPoints.isEmpty()) {
			int ch = 6; // set default channel
			int frequency = 0;

			// get channel for the same channel count and overlapping channel
			ArrayList<LVWifiAnalyzer.ChannelCount> listChannelCount = new ArrayList<LVWifiAnalyzer.ChannelCount>();
			// One counter per channel, in channel order, so list index i belongs to channel i+1.
			for(int i=0;i<this.channelFrequencies.length;i++) {
				listChannelCount.add(new ChannelCount(String.valueOf(i+1)));
			}
			
			for (final AccessPoint access_point : this.accessPoints) {
				final int channel = access_point.getChannel();
				// Channel numbers outside 1 to 14 add nothing to the counts.
				if (0 < channel && channel <= listChannelCount.size()) {
					for (final Integer overlapping_channel : this.channelsOverlapping(true, channel)) {
						final LVWifiAnalyzer.ChannelCount count = listChannelCount.get(overlapping_channel - 1);
						final int countValue = count.getCount() + 1;
						count.setCount(countValue);
					}
				}
			}
			
			// sort
			Collections.sort(listChannelCount, new Comparator<ChannelCount>() {

				@Override
				public int compare(final ChannelCount ch1, final ChannelCount ch2) {
					// Orders by ascending count, so the first entry has the fewest overlapping
					// access points.
					return (ch1.getCount() > ch2.getCount()) ? 1 : -1;
				}
			});
			
			// get recommend channel
			ch = 6; // set default channel
			frequency = this.channelFrequencies[ch-1];
			if (0 < listChannelCount.size()) {
				// The list always holds 14 counters, so the first one's label replaces the default
				// 6; its frequency is looked up from the same table.
				ch = Integer.parseInt(listChannelCount.get(0).getLabel());
				frequency = this.channelFrequencies[ch-1];				
			}		
			Log.d("LVWifiAnalyzer", String.format("Recommand Channel: %d CH (%d)", ch, frequency));
			
			if (null != this.listener) {
				this.listener.onBetterFrequency(ch, frequency);
			}
		}
	}
	
	public void setListener(final OnWifiAnalyzeListener listener) {
		this.listener = listener;
	}
	
	public boolean start() {
		boolean ret_val = false;
		
		if (null != this.wifiManager) {
			// Wifi is switched on when it is off; if there is no manager or enabling fails, start
			// returns false without registering the monitor.
			if (this.wifiManager.isWifiEnabled() || true == this.enableWifi(true)) {
				ret_val = true;

				if (null != this.wifiStateMonitor) {
					this.wifiStateMonitor.register();
				}
				
				this.startScanIfEnabled();
			}
		}

		return ret_val;
	}
	
	public void stop() {
		if (null != this.wifiStateMonitor) {
			this.wifiStateMonitor.unregister();
		}
		// Wifi is switched off here whatever its state was before start.
		this.enableWifi(false);
	}
	
	public boolean isEnabled() {
		boolean ret_val = false;
		if (null != this.wifiManager) {
			ret_val = this.wifiManager.isWifiEnabled();
		}
		return ret_val;
	}
}
