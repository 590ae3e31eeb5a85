/*
 * Models one Wi-Fi network seen in a scan. The constructor copies SSID, BSSID, signal, frequency
 * and capability text from a ScanResult and classifies its security from that text. Callers then
 * read derived values such as channel and signal bars. Later sightings of the same network are
 * folded in through update, which keeps the strongest signal, and for an open network a
 * WifiConfiguration can be built once and fetched afterwards.
 */
package com.drataza.lvgr;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.nio.charset.Charset;

public class AccessPoint {

	private String ssid = null;

	private String bssid = null;

	public static final int SECURITY_NONE = 0;

	public static final int SECURITY_WEP = 1;

	public static final int SECURITY_PSK = 2;

	public static final int SECURITY_EAP = 3;

	private int security = SECURITY_NONE;

	private int networkId = -1;

	/**
	 * Integer.MAX_VALUE marks a missing reading, for which getLevel answers -1.
	 */
	private int rssi = Integer.MAX_VALUE;

	private int frequency = 0;

	private String capabilities = null;

	private boolean wpsAvailable = false;

	private WifiConfiguration wifiConfiguration;

	private ScanResult scanResult = null;

	public ScanResult getScanResult() {
		return scanResult;
	}

	public AccessPoint(ScanResult result) {
		scanResult = result;
		ssid = new String(result.SSID.getBytes(Charset.forName("UTF-8")));
		bssid = new String(result.BSSID.getBytes(Charset.forName("UTF-8")));
		security = securityOf(result);
		// WPS is counted only for non-EAP networks whose capability text mentions it.
		wpsAvailable = (security != SECURITY_EAP) && result.capabilities.contains("WPS");
		networkId = -1;
		rssi = result.level;
		frequency = result.frequency;
		capabilities = result.capabilities;
	}

	private static int securityOf(ScanResult result) {
		// WEP is tested before PSK and EAP, so text naming several takes the first match, and text
		// naming none counts as open.
		if (result.capabilities.contains("WEP")) {
			return SECURITY_WEP;
		} else if (result.capabilities.contains("PSK")) {
			return SECURITY_PSK;
		} else if (result.capabilities.contains("EAP")) {
			return SECURITY_EAP;
		}
		return SECURITY_NONE;
	}

	static String unquote(String source) {
		return LVWifiManager.unquote(source);
	}

	final WifiConfiguration getWifiConfiguration() {
		return wifiConfiguration;
	}

	final void createWifiConfiguration() {
		// Only open networks get a configuration and secured ones throw; a repeat call keeps the
		// configuration built the first time.
		if (security != SECURITY_NONE) { throw new IllegalStateException(); }
		if (wifiConfiguration == null) {
			wifiConfiguration = new WifiConfiguration();

			wifiConfiguration.SSID = LVWifiManager.quote(ssid);
			wifiConfiguration.BSSID = bssid;
			wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}

	public String getBSSID() {
		return bssid;
	}

	public int getChannel() {
		int ret = -1;
		// Converts MHz to a channel number: 2437 gives (25/5)+1 = 6, 2484 gives 14, 5180 gives
		// (10/5)+34 = 36, and any other frequency gives -1.
		if (frequency >= 2412 && frequency <= 2472) {
			ret = ((frequency - 2412) / 5) + 1;
		} else if (frequency == 2484) {
			ret = 14;
		} else if (frequency >= 5170 && frequency <= 5825) {
			ret = ((frequency - 5170) / 5) + 34;
		}
		return ret;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getLevel() {
		if (rssi == Integer.MAX_VALUE) { return -1; }
		// With 5 levels the result is a bar count from 0 to 4.
		return WifiManager.calculateSignalLevel(rssi, 5);
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getRSSI() {
		return rssi;
	}

	public String getSSID() {
		return ssid;
	}

	public int getSecurity() {
		return security;
	}

	public boolean isSecurity() {
		boolean result = false;
		switch (security) {
			case SECURITY_EAP:
			case SECURITY_PSK:
			case SECURITY_WEP:
				result = true;
				break;
		}
		return result;
	}

	@Override
	public String toString() {
		synchronized (this) {
			StringBuilder sb = new StringBuilder();
			sb.append("AccessPoint: ");
			if (scanResult != null) {
				sb.append(scanResult.toString());
			} else {
				sb.append("SSID: ").append(ssid).append(", BSSID: ").append(bssid).append(", Security: ").append(security).append(", NetworkId: ").append(networkId).append(", RSSI: ").append(rssi)
						.append(", Frequency: ").append(frequency).append(", Capabilities: ").append(capabilities).append(", WpsAvailable: ").append(wpsAvailable);
			}
			return sb.toString();
		}
	}

	public boolean update(ScanResult result) {
		boolean updated = false;
		// A sighting matches on equal SSID and equal security class. A match returns true even
		// when its signal is weaker, and only a stronger level replaces rssi.
		if (ssid.equals(result.SSID) && (security == securityOf(result))) {
			if (WifiManager.compareSignalLevel(result.level, rssi) > 0) {
				rssi = result.level;
			}
			updated = true;
		}
		return updated;
	}
}
