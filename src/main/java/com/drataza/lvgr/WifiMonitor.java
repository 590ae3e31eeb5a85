/*
 * Listens for Wi-Fi state, scan, configuration, supplicant, network and signal broadcasts through
 * one receiver and forwards each to a Listener, turning platform states into its own integer
 * codes. register and unregister check the registered flag, so each acts at most once per pairing.
 * The receiver uses the listener passed to the constructor; if that listener is null, broadcasts
 * are read but nothing is forwarded. The latest Wi-Fi NetworkInfo is kept in a field and cleared
 * when a network broadcast has none or is for another network type.
 */
package com.drataza.lvgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

final class WifiMonitor {
	/**
	 * Codes passed to listeners: 101 to 105 for Wi-Fi state; 106 to 110, and 0, for network state.
	 */
	interface Listener {
		void onScanResults();
		void onNetworkState(int infoNetworkState,NetworkInfo networkInfo);
		void onSupplicantState(SupplicantState state,boolean hasError,int supplicantError);
		void onWifiState(int infoWifiState);
		void onSignalChanged();
	}

	private boolean registered = false;
	private final IntentFilter filter;
	private final BroadcastReceiver receiver;
	private final Context context;
	private Listener listener = null;
	@SuppressWarnings("unused")
	private NetworkInfo networkInfo = null;

	WifiMonitor(final Context context,final Listener listener) {
		this.receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// Enabling gives 104, enabled 103, disabling 102, disabled 101, and unknown or a
				// missing extra 105. Any other value is ignored.
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
				case WifiManager.WIFI_STATE_ENABLING:
					if (listener != null) {
						listener.onWifiState(104);
					}
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					if (listener != null) {
						listener.onWifiState(103);
					}
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					if (listener != null) {
						listener.onWifiState(102);
					}
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					if (listener != null) {
						listener.onWifiState(101);
					}
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					if (listener != null) {
						listener.onWifiState(105);
					}
					break;
				default:
					break;
				}
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) || "android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action) || "android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action)) {
				if (listener != null) {
					listener.onScanResults();
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				if (listener != null) {
					// The state is null if the broadcast lacks it. hasError tells a real error
					// code apart from the default 0 used when no error extra is present.
					SupplicantState s = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					boolean hasError = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
					int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
					listener.onSupplicantState(s,hasError,error);
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Information that is missing or not for Wi-Fi is dropped, and the listener is not
				// called.
				if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					networkInfo = null;
				} else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					if (listener != null) {
						listener.onNetworkState(106,networkInfo);
					}
				} else if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
					if (listener != null) {
						listener.onNetworkState(107,networkInfo );
					}
				} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
					if (listener != null) {
						listener.onNetworkState(108,networkInfo);
					}
				} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {
					if (listener != null) {
						listener.onNetworkState(109,networkInfo);
					}
				} else if (networkInfo.getState() == NetworkInfo.State.SUSPENDED) {
					if (listener != null) {
						listener.onNetworkState(110,networkInfo);
					}
				} else if (networkInfo.getState() == NetworkInfo.State.UNKNOWN) {
					if (listener != null) {
						listener.onNetworkState(0,networkInfo);
					}
				}
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action) && listener != null) {
				// Only the fact of a signal change is forwarded; the new level is not passed.
				listener.onSignalChanged();
			}
		}
	};
		this.context = context;
		this.listener = listener;
		this.filter = new IntentFilter();
		this.filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		this.filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		this.filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		this.filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		this.filter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
		this.filter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		this.filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	}

	public final void register() {
		if (!registered) {
			// Calls after the first are ignored until unregister clears the flag.
			context.registerReceiver(receiver, filter);
			registered = true;
		}
	}

	public final void unregister() {
		if (registered) {
			try {
				// An IllegalArgumentException from a receiver the system no longer holds is
				// printed, and the flag is still cleared, so register can run again.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignore) {
				ignore.printStackTrace();
			}
			registered = false;
		}
	}
}
