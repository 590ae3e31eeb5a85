/*
 * Controls the device soft access point. A broadcast receiver turns AP-state, tethering and
 * airplane-mode broadcasts into numeric events for the listener, and the other methods read or
 * change AP and Wi-Fi settings through LVWifiManager and ApReflector. start registers the receiver
 * and stop unregisters it; both check receiverRegistered, so repeated calls do nothing.
 * applyConfiguration turns client Wi-Fi off before enabling the AP. It records in Reflect's
 * process-wide saved-state flag whether it had to disable the ApReflector-managed AP, and
 * re-enables that AP on a later call that turns the hotspot off.
 */
package com.drataza.lvgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

final class WifiHotspot {
	/**
	 * Keeps start and stop paired, because Android throws when a receiver that is not registered
	 * is unregistered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Regular expressions from ApReflector. A tethering interface name counts as the hotspot only
	 * if it fully matches one of them.
	 */
	private final String[] ifacePatterns;
	private final Context context;
	private final Director.EngineEventListener listener;
	private final LVWifiManager wifiManager; 	
	private final BroadcastReceiver tetherReceiver;
	private final IntentFilter filter;
	private final ApReflector apHelper;
	
	/**
	 * Notify Hotspot Engine is airplane mode enabled.
	 */
	private void notifyAirplaneMode() {
		// Event 21 is sent only while the airplane-mode setting is nonzero; turning airplane mode
		// off sends nothing.
		if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			listener.onEngineEvent(21);
		}
	}
	
	WifiHotspot(final Context context,final Director.EngineEventListener listener) {
		this.tetherReceiver = new BroadcastReceiver() {
			@SuppressWarnings("unused")
			@Override
			public final void onReceive(final Context context, final Intent intent) 
			{
				String action = intent.getAction();
				if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) 
				{
					// Soft AP states: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed
					switch (intent.getIntExtra("wifi_state", 14)) 
					{
						// Each known soft AP state maps to its own event code. A broadcast without
						// the extra defaults to 14 and falls into the failure branch.
						case 13:
							listener.onEngineEvent(17);
							break;
						case 12:
							listener.onEngineEvent(16);
							break;
						case 11:
							listener.onEngineEvent(19);
							break;
						case 10:
							listener.onEngineEvent(18);
							break;
						// Failure, and any unlisted state, sends event 20 and then checks airplane
						// mode, so when airplane mode is on, event 21 follows event 20.
						case 14:
						default:
							listener.onEngineEvent(20);
							
							notifyAirplaneMode();
							break;
					}
				}
				else if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) 
				{
					// A list the broadcast does not carry counts as empty.
					ArrayList<String> available = intent.getStringArrayListExtra("availableArray");
					ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
					ArrayList<String> errored = intent.getStringArrayListExtra("erroredArray");
					Object[] avail = available == null ? new Object[0] : available.toArray();
					Object[] act = active == null ? new Object[0] : active.toArray();
					Object[] err = errored == null ? new Object[0] : errored.toArray();
					boolean flagHotSpot = false;
					boolean flagError= false;
					// String.matches must match the whole name. With a pattern such as "ap\\d",
					// interface "ap0" matches but "ap0x" does not.
					for (Object aAct : act) {
						String a = (String) aAct;
						for (String ifacePattern : ifacePatterns)
							if (a.matches(ifacePattern))
								flagHotSpot = true;
					}
					for (Object anErr : err) {
						String a = (String) anErr;
						for (String ifacePattern : ifacePatterns)
							if (a.matches(ifacePattern))
								flagError = true;
					}
					// An active match wins over an errored one: if both are present, the
					// configuration is read and event 20 is not sent.
					if (flagHotSpot) {
						wifiManager.getWifiApConfiguration();
					}
					else if (flagError){
						listener.onEngineEvent(20);
					}
				} 
				else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) 
				{
					notifyAirplaneMode();
				}
			}
		};
		
		this.context = context;
		this.listener = listener;
		this.wifiManager = new LVWifiManager(this.context);
		this.apHelper = new ApReflector(this.context);
		// The patterns are read once here, so the receiver keeps using the set present at
		// construction.
		this.ifacePatterns = this.apHelper.getInterfacePatterns();
		this.filter = new IntentFilter();
		this.filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		this.filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		this.filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		
		String WIFI_SAVED_STATE = "WIFI_SAVED_STATE";
		Settings.Global vGlobal = new Settings.Global();
		Reflect.getFieldValue(vGlobal.getClass(), vGlobal, WIFI_SAVED_STATE);
	}
	
	/**
	 * Start Hotspot Engine
	 */
	public final void start() {
		// Checking airplane mode right after registering reports the current setting, because the
		// receiver only sees later changes.
		if (!receiverRegistered && context != null) {
			context.registerReceiver(tetherReceiver, filter);
			notifyAirplaneMode();
			receiverRegistered = true;
		}
	}
	
	/**
	 * Set Wifi configuration
	 * @param config configuration settings
	 */
	public final void setConfiguration(final WifiConfiguration config) {
		if (wifiManager != null) {
			wifiManager.setWifiApConfiguration(config);
		}
	}
	
	/**
	 * Apply configuration on Hotspot Engine
	 * @param config configuration settings
	 * @param new_state new state of the Hotspot Engine
	 */
	public final void applyConfiguration(final WifiConfiguration config,final boolean new_state) {
		int apState = 12;
		int wifiState = 2;
		int savedState;
		
		if (wifiManager != null && context != null) {
			if (new_state) {
				apState = wifiManager.getWifiApState();
				if (new_state) {
					// While the AP is disabling (10), the whole call is retried every 500 ms
					// through a Handler on the current thread's Looper, so the caller's thread
					// must have a Looper.
					if (10 == apState) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public final void run() {
								applyConfiguration(config, new_state);
							}
						}, 500);
						return;
					}
					// An AP that is enabled or enabling is switched off first, and
					// setWifiApEnabled below then starts it with config.
					if (isHotspotActive()) {
						wifiManager.setWifiApEnabled(null, false);
					}
				}
				wifiState = wifiManager.getWifiState();
				// Client Wi-Fi that is enabled or enabling is switched off before the AP is
				// started.
				if ((new_state) && ((WifiManager.WIFI_STATE_ENABLED == wifiState) || (WifiManager.WIFI_STATE_ENABLING == wifiState))) {
					wifiManager.setWifiEnabled(false);
				}
				if (apHelper != null) {
					boolean apEnabled = false;
					boolean apStateRead = false;
					try {
						apEnabled = apHelper.isApEnabled();
						apStateRead = true;
					} catch (NoSuchMethodException e) {
					}
					// apStateRead stays false when the reflected method is missing, and then the
					// saved-state flag is left as it was.
					if (apStateRead) {
						// Example: if ApReflector reports its AP as on, the flag becomes 1 and
						// that AP is turned off. A later call with new_state false sees 1, clears
						// the flag and turns that AP back on.
						if (apEnabled) {
							Reflect.setSavedStateFlag(1);
							try {
								apHelper.setApEnabled(false);
							} catch (NoSuchMethodException e) {
							}
						} else {
							Reflect.setSavedStateFlag(0);
						}
					}
				}
			}
			// A false return from setWifiApEnabled sends event 20, whether the AP was being
			// enabled or disabled.
			if (!wifiManager.setWifiApEnabled(config, new_state)) {
				if (listener != null) {
					listener.onEngineEvent(20);
				}
			}
			if ((!new_state) && (apHelper != null)) {
				savedState = Reflect.getSavedStateFlag();
				if (1 == savedState) {
					Reflect.setSavedStateFlag(0);
					try {
						apHelper.setApEnabled(true);
					} catch (NoSuchMethodException e) {
					}
				}
			}
		} else if (listener != null) {
			// Without a wifiManager or context, event 20 is sent at once and nothing else is
			// attempted.
			listener.onEngineEvent(20);
		}
	}
	
	/**
	 * Set ability to connect to a wifi network
	 * @param state connect to a wifi network
	 */
	public final void setEnabled(boolean state) {
		if (wifiManager != null) 
			wifiManager.setWifiEnabled(state);
	}
	
	/**
	 * Set channel
	 * @param value channel number
	 * @return always false
	 */
	public final boolean setChannel(final int value) {
		try {
			// Writes the channel to Settings.Secure. Any exception, such as a SecurityException,
			// is swallowed.
			Settings.Secure.putInt(context.getContentResolver(), "wifi_ap_channel", value);
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Stop Hotspot Engine
	 */
	public final void stop() {
		if (receiverRegistered && context != null) {
			context.unregisterReceiver(tetherReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Returns ssid
	 * @return ssid of Hotspot, or null if none is configured
	 */
	public final String getSsid() {
		WifiConfiguration wc = null;
		if (wifiManager != null)
			wc = wifiManager.getWifiApConfiguration();
		String configname = null;
		if ((wc != null) && (wc.SSID != null) && (!wc.SSID.isEmpty()))
			configname = wc.SSID;
		// The SSID is cut to 32 bytes in UTF-8, Android's default charset. If the cut splits a
		// character, decoding turns the partial byte into U+FFFD (3 bytes). Example: 31 ASCII
		// bytes plus a 2-byte character decode to 31 characters plus U+FFFD, which is 34 bytes, so
		// the last character is dropped, leaving 31 bytes.
		if (configname != null && configname.getBytes().length > 32) {
			configname = new String(Arrays.copyOf(configname.getBytes(), 32));
			if (configname.getBytes().length > 32) {
				configname = configname.substring(0, configname.length() - 1);
			}
		}
		return configname;
	}
	
	/**
	 * Check if Hotspot is active
	 * @return true if Hotspot is active, otherwise false
	 */
	public final boolean isHotspotActive() {
		if (wifiManager != null) {
			int netState = wifiManager.getWifiApState();
			// 13 enabled, 12 enabling
			return netState == 13 || netState == 12;
		}
		return false;
	}
	
	/**
	 * Check if Wi-Fi is enabled
	 * @return true if Wi-Fi is enabled, otherwise false
	 */
	public final boolean isEnabled() {
		return (wifiManager != null) ? wifiManager.isWifiEnabled() : false;		
	}
	
	/**
	 * Returns Hotspot configuration.
	 * @return Hotspot configuration
	 */
	public final WifiConfiguration getConfiguration() {
		return (wifiManager != null) ? wifiManager.getWifiApConfiguration() : null;
	}
	
	/**
	 * Returns channel
	 * @return channel used
	 */
	public final int getChannel() {
		int value = 0;
		try {
			// getInt without a default throws when the setting is unset, and the method then
			// returns 0.
			value = Settings.Secure.getInt(context.getContentResolver(), "wifi_ap_channel");
		} catch (Exception e) {
		}
		return value;
	}
}
