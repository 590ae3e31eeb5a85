package com.drataza.lvgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hidden platform calls for the hotspot, by reflection: the tetherable Wi-Fi interface patterns
 * and the access point's on/off state.
 */
final class ApReflector {
	private final ConnectivityManager connectivityManager;
	private final WifiManager wifiManager;

	ApReflector(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Regular expressions for the names of interfaces that tether over Wi-Fi; none when the
	 * platform does not tell.
	 */
	final String[] getInterfacePatterns() {
		try {
			// getMethod sees only public methods, and these hidden ones are among them.
			Method method = connectivityManager.getClass().getMethod("getTetherableWifiRegexs");
			String[] patterns = (String[]) method.invoke(connectivityManager);
			if (patterns != null) {
				return patterns;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure or a null result gives an empty array, never null.
		return new String[0];
	}

	final boolean isApEnabled() throws NoSuchMethodException {
		// A missing method reaches the caller as NoSuchMethodException. A call that fails is
		// logged and reads as false.
		Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
		try {
			return (Boolean) method.invoke(wifiManager);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Turns the access point on, with its saved configuration, or off.
	 */
	final void setApEnabled(boolean enabled) throws NoSuchMethodException {
		// A call that fails is only logged, so the caller is not told whether the state changed.
		Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
		try {
			method.invoke(wifiManager, null, enabled);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
