/*
 * Wraps the platform WifiManager obtained from a Context, calling public methods directly and
 * reaching the others (connect and forget with callbacks, access point state and configuration,
 * frequency band, metered hint) by reflection on its runtime class. For connect and forget it
 * finds the nested WifiManager$ActionListener interface among the manager's declared classes and
 * builds a dynamic Proxy implementing it, so platform callbacks can be routed into this class's
 * own ActionListener. A successful connect callback stores the access point in
 * connectedAccessPoint, which getConnectedAccessPoint later returns. The reflection exceptions
 * each method catches are printed and replaced by a default return value. quote and unquote
 * convert SSIDs between the quoted form kept in WifiConfiguration and the plain form.
 */
package com.drataza.lvgr;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.List;

// Wraps some android.net.wifi.WifiManager functionality in a way that is backwards compatible.
final class LVWifiManager {
	/**
	 * Fetched once in the constructor; every method calls through it, directly or by looking up
	 * methods on its runtime class.
	 */
	private final WifiManager wifiManager;
	/**
	 * Assigned only inside the connect proxy's onSuccess branch and never cleared, so it stays
	 * null until a connect through this class succeeds.
	 */
	private AccessPoint connectedAccessPoint = null;
	
	// The result from a connection or forget attempt.
	public static interface ActionListener {
		public void onSuccess();
		/**
		 * Receives the platform's failure code, or 0 when the callback was not onFailure or
		 * carried no argument.
		 */
		public void onFailure(int reason);
	}

	LVWifiManager(final Context context){
		// The system service is cast to WifiManager; the class keeps only this reference and not
		// the Context.
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	// Removes the surrounding quotes from a WifiSsid name if any.
	static String unquote(String wifiSsid){
		if (wifiSsid == null){
			return wifiSsid;
		}
		final int wifiSsidLength = wifiSsid.length();
		// Both ends must be quotes and the length at least 2, so "\"Home\"" becomes "Home", while
		// a lone "\"" or "Home" is returned unchanged.
		if (wifiSsidLength > 1 && wifiSsid.charAt(0) == '"' && 
				wifiSsid.charAt(wifiSsidLength-1) == '"'){
			wifiSsid = wifiSsid.substring(1, wifiSsidLength - 1);
		}
		return wifiSsid;
	}

	/**
	 * Calls the hidden connect(WifiConfiguration, ActionListener) by reflection. Does nothing when
	 * either the listener or its class is null, and reflection failures are only printed; returns
	 * true only when the call went through.
	 */
	private boolean connectWithListener(final WifiConfiguration wifiConfiguration, Object listener,
			Class<?> listenerClass) {
		if (listener != null && listenerClass != null){
			try {
				// getMethod needs the parameter types, and the listener's type is only known at
				// run time, so its Class object is passed in by the caller.
				final Method connectMethod = wifiManager.getClass().getMethod(
						"connect", WifiConfiguration.class, listenerClass);
				connectMethod.invoke(wifiManager, wifiConfiguration, listener);
				// True means the call was dispatched; whether the connection works is reported
				// later through the listener.
				return true;
			} catch (final NoSuchMethodException e) {
				e.printStackTrace();
			} catch (final IllegalArgumentException e){
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			} catch (final InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	// Adds the surrounding quotes to a WifiSsid name if needed.
	static String quote(String wifiSsid){
		if (wifiSsid == null){
			wifiSsid = "";
		} else {
			final int wifiSsidEnd = wifiSsid.length() - 1;
			// wifiSsidEnd <= 0 covers the empty and one-character cases, so "" becomes "\"\"" and
			// "\"" becomes "\"\"\"", "Home" becomes "\"Home\"", and "\"Home\"" is left as is. A
			// null input returns "" without quotes.
			if (wifiSsidEnd <= 0 || 
					wifiSsid.charAt(0) != '"' || wifiSsid.charAt(wifiSsidEnd) != '"'){
				wifiSsid = "\"" + wifiSsid + "\"";
			}
		}
		return wifiSsid;
	}

	private int readIntConstant(final String constantName) {
		// Reads a WifiManager constant by name through the Reflect helper; when the helper returns
		// null the constant counts as 0.
		final Object valueObject = Reflect.getFieldValue(wifiManager.getClass(), wifiManager, constantName);
		int value = 0;
		if (valueObject != null){
			value = ((Integer)valueObject).intValue();
		}
		return value;
	}


	public final void setFrequencyBand(final int band, final boolean persist) {
		// The band is passed to the reflected setFrequencyBand; on any of the caught exceptions
		// the trace is printed and the call has no effect.
		try {
			final Method setFrequencyMethod = wifiManager.getClass().getMethod("setFrequencyBand",
					int.class, boolean.class);
			setFrequencyMethod.invoke(wifiManager, band, false);
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e){
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public final boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Asks the platform to forget a saved network. Returns false for networkId -1 and when the
	 * forget call cannot be made by reflection. The outcome of the forget callback is logged and
	 * not reported.
	 */
	public final boolean forgetNetwork(final int networkId){
		boolean result = false;
		if (networkId == -1){
			Log.e("LVWifiManager", "Failed to forget invalid network " + networkId);
		}
		else {
			Object listener = null;
			String listenerName = null;
			Class<?> listenerClass = null;
			// The ActionListener interface cannot be named at compile time, so it is found by
			// scanning the manager's nested classes, stopping at the first match.
			for (final Class<?> wifiManagerClass: wifiManager.getClass().getDeclaredClasses()){
				if (wifiManagerClass.getName().equals("android.net.wifi.WifiManager$ActionListener")){
					listenerClass = wifiManagerClass;
					listenerName = "android.net.wifi.WifiManager$ActionListener";
					break;
				}
			}
			
			if (listenerName != null){
				// Need to use reflection to find android.net.wifi.WifiManager$ActionListener, the proxy
				// instance needs to be able to "implement" this interface.
				try {
					// The interface is loaded again by name only to get its class loader, which
					// the Proxy must be defined in.
					final Class<?> proxyListenerClass = Class.forName(listenerName);
					listener = Proxy.newProxyInstance(proxyListenerClass.getClassLoader(), 
							new Class[] { listenerClass },
							new InvocationHandler() {
								// This handler only logs; it returns null for every method, which
								// suits the interface's void callbacks, so the forget outcome is
								// never passed back to the caller.
								public Object invoke(final Object proxy, final Method method, final Object[] args) 
										throws Throwable {
									final String methodName = method.getName();
									if (methodName.equals("onSuccess")){
										Log.d("LVWifiManager", "forget onSuccess");
									} else if (methodName.equals("onFailure")){
										Log.d("LVWifiManager", "forget onFailure");
									}
									return null;
								}
							}
					);
				} catch (final ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// Both values are non-null only when the interface was found and the proxy was built.
			if (listener != null && listenerClass != null){
				try {
					final Method forgetMethod = wifiManager.getClass().getMethod("forget",
							int.class, listenerClass);
					forgetMethod.invoke(wifiManager, networkId, listener);
					// Set after the invoke returns, so it reflects dispatch of the forget request,
					// not its outcome.
					result = true;
				} catch (final NoSuchMethodException e) {
					e.printStackTrace();
				} catch (final IllegalArgumentException e){
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				} catch (final InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
		
	}


	public final boolean setWifiApConfiguration(
			final WifiConfiguration apConfiguration) {
		boolean result = false;
		try {
			final Method setWifiApConfigurationMethod = wifiManager.getClass().getMethod(
					"setWifiApConfiguration", WifiConfiguration.class);
			// The platform method's Boolean result is unboxed and returned; a lookup or invocation
			// failure leaves result false.
			final Boolean setWifiApConfigurationResult = (Boolean) setWifiApConfigurationMethod.invoke(wifiManager, apConfiguration);
			result = setWifiApConfigurationResult.booleanValue();
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e){
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	public final boolean setWifiApEnabled(final WifiConfiguration apConfiguration, boolean enable) {
		boolean result = false;
		try {
			final Method setWifiApEnabledMethod = wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// enable true turns the access point on with apConfiguration, false turns it off; the
			// result follows the same rules as setWifiApConfiguration.
			final Boolean setWifiApEnabledResult = (Boolean) setWifiApEnabledMethod.invoke(
					wifiManager, apConfiguration, enable);
			result = setWifiApEnabledResult.booleanValue();
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e){
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch  (final InvocationTargetException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Starts a connection and returns true once the platform's connect call was made; the real
	 * outcome only reaches the listener, through the proxy's onSuccess or onFailure. Returns false,
	 * and no callback arrives, when the ActionListener interface or the connect method cannot be
	 * found or the call fails.
	 */
	public final boolean connect(final AccessPoint accessPoint, final String wepHexOrAscii, 
			final ActionListener listener) {
		boolean result = false;
		// With no manager or no access point, nothing is attempted and false is returned without a
		// callback.
		if (wifiManager != null && accessPoint != null){
			Object proxy = null;
			String listenerName = null;
			Class<?> listenerClass = null;
			// Same lookup as in forgetNetwork; the proxy below is built only when it succeeds.
			for (final Class<?> wifiManagerClass: wifiManager.getClass().getDeclaredClasses()){
				if (wifiManagerClass.getName().equals("android.net.wifi.WifiManager$ActionListener")){
					listenerClass = wifiManagerClass;
					listenerName = "android.net.wifi.WifiManager$ActionListener";
					break;
				}
			}
			
			if (listenerName != null){
				// Need to use reflection to find android.net.wifi.WifiManager$ActionListener, the proxy
				// instance needs to be able to "implement" this interface.
				try {
					final Class<?> proxyListenerClass = Class.forName(listenerName);
					proxy = Proxy.newProxyInstance(proxyListenerClass.getClassLoader(),
							new Class[] { listenerClass },
							new InvocationHandler() {
								// Called by the platform with onSuccess or onFailure; onSuccess
								// records the access point and is forwarded as success, anything
								// else is forwarded as a failure.
								public Object invoke(final Object proxy, final Method method, final Object[] args) 
										throws Throwable {
									final String methodName = method.getName();
									boolean success = false;
									// Default reason 0 is what the listener sees when no failure
									// code is supplied.
									Integer failureReason = 0;
									if (methodName.equals("onSuccess")){
										// The callback runs after connect has returned, so
										// connectedAccessPoint updates only later.
										connectedAccessPoint = accessPoint;
										success = true;
										Log.d("LVWifiManager", "connect onSuccess");
									} else if (methodName.equals("onFailure")){
										Log.d("LVWifiManager", "connect onFailure");
										if (args.length > 0){
											failureReason = (Integer)args[0];
										}
									}
									if (listener != null){
										if (success){
											listener.onSuccess();
										}
										else {
											listener.onFailure(failureReason.intValue());
										}
									}
									return null;
								}
							}
					);
				} catch (final ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// A network id other than -1 means the network is already saved, so it is connected by
			// id; otherwise a configuration is built and connected.
			final int networkId = accessPoint.getNetworkId();
			if (-1 != networkId){
				// Without a proxy the saved-network path makes no call and result stays false.
				if (proxy != null && listenerClass != null){
					try {
						final Method connectMethod = wifiManager.getClass().getMethod(
								"connect", int.class, listenerClass);
						connectMethod.invoke(wifiManager, networkId, proxy);
						result = true;
					} catch (final NoSuchMethodException e) {
						e.printStackTrace();
					} catch (final IllegalArgumentException e){
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					} catch (final InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				WifiConfiguration wifiConfiguration = null;
				final int security = accessPoint.getSecurity();
				// Security type 0 is an open network.
				if (security == AccessPoint.SECURITY_NONE){
					// Open - connect to it.
					accessPoint.createWifiConfiguration();
					// For open networks the AccessPoint builds and holds its own configuration,
					// which is then used directly.
					wifiConfiguration = accessPoint.getWifiConfiguration();
				} else {
					// Create a temporary WifiConfiguration.
					wifiConfiguration = new WifiConfiguration();
					wifiConfiguration.SSID = quote(accessPoint.getSSID());
					wifiConfiguration.BSSID = accessPoint.getBSSID();
					// Each BitSet is cleared so only the bits set in the switch below are in
					// effect.
					wifiConfiguration.allowedAuthAlgorithms.clear();
					wifiConfiguration.allowedGroupCiphers.clear();
					wifiConfiguration.allowedKeyManagement.clear();
					wifiConfiguration.allowedPairwiseCiphers.clear();
					wifiConfiguration.allowedProtocols.clear();

					final int wepHexOrAsciiLength;
					// A null key is treated as length 0, so no key field gets set.
					if (wepHexOrAscii == null){
						wepHexOrAsciiLength = 0;
					} else {
						wepHexOrAsciiLength = wepHexOrAscii.length();
					}

					// Security types: 0 open, 1 WEP, 2 PSK, 3 EAP.
					switch (security){
						case AccessPoint.SECURITY_NONE:
							wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							break;
						case AccessPoint.SECURITY_PSK:
							wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
							if (wepHexOrAsciiLength != 0) {
								// Exactly 64 hex digits is taken as a raw key and stored unquoted;
								// anything else is a passphrase and is quoted, so "secret123"
								// becomes "\"secret123\"".
								if (wepHexOrAscii.matches("[0-9A-Fa-f]{64}")) {
									wifiConfiguration.preSharedKey = wepHexOrAscii;
								}
								else {
									wifiConfiguration.preSharedKey = "\"" + wepHexOrAscii + "\"";
								}
							}
							break;
						case AccessPoint.SECURITY_WEP:
							wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
							wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
							if (wepHexOrAsciiLength != 0) {
								// A WEP key of length 10, 26 or 58 made only of hex digits is
								// stored raw; other input is quoted, so "abcde" becomes
								// "\"abcde\"" and a 10-character key with a non-hex letter is
								// quoted too.
								if (wepHexOrAsciiLength == 10
										|| wepHexOrAsciiLength == 26
										|| wepHexOrAsciiLength == 58) {
									if (wepHexOrAscii.matches("[0-9A-Fa-f]*")) {
										wifiConfiguration.wepKeys[0] = wepHexOrAscii;
									} else {
										wifiConfiguration.wepKeys[0] = "\"" + wepHexOrAscii + "\"";
									}
								}
								else {
									wifiConfiguration.wepKeys[0] = "\"" + wepHexOrAscii + "\"";
								}
							}
							break;
						case AccessPoint.SECURITY_EAP:
							// For EAP only key management is set; no credentials are filled in
							// here.
							wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
							wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
							break;
						default:
							// The masks stay empty for an unknown type and the connect attempt
							// still goes ahead.
							Log.e("LVWifiManager", "Invalid security type: " + security);
							break;
					}
				}
				// Encodes the SSID as UTF-8 bytes and decodes them with the platform default
				// charset, which on Android is UTF-8.
				wifiConfiguration.SSID = new String(
						wifiConfiguration.SSID.getBytes(Charset.forName("UTF-8")));

				// Without a proxy or interface class connectWithListener returns false and no call
				// is made.
				result = connectWithListener(wifiConfiguration, proxy, listenerClass);
			}
		}
		return result;
	}


	public final boolean setWifiEnabled(boolean wifiEnabled) {
		return wifiManager.setWifiEnabled(wifiEnabled);
	}


	// Returns one of the WIFI_STATE_* constants contained in WifiManager.
	public final int getWifiState() {
		return wifiManager.getWifiState();
	}


	// Maps the platform's access point state onto the values 10 (disabling), 11 (disabled),
	// 12 (enabling), 13 (enabled) and 14 (failed).
	public final int getWifiApState() {
		// 14 is the starting value when the lookup or call fails; the chain below then compares it
		// like any other state.
		int result = 14;
		try {
			final Method wifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
			if (wifiApStateMethod != null){
				try {
					final Integer wifiApStateResult = (Integer)wifiApStateMethod.invoke(wifiManager);
					result = wifiApStateResult.intValue();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		// Each comparison reads the constant again by reflection; a constant that can't be read
		// counts as 0, and a value matching none of the constants is returned unchanged.
		if (result == readIntConstant("WIFI_AP_STATE_DISABLED")){
			result = 11;
		} else if (result == readIntConstant("WIFI_AP_STATE_DISABLING")){
			result = 10;
		} else if (result == readIntConstant("WIFI_AP_STATE_ENABLED")){
			result = 13;
		} else if (result == readIntConstant("WIFI_AP_STATE_ENABLING")){
			result = 12;
		} else if (result == readIntConstant("WIFI_AP_STATE_FAILED")){
			result = 14;
		}
		return result;
	}


	public final boolean startScan() {
		return wifiManager.startScan();
	}


	public final List<WifiConfiguration> getConfiguredNetworks() {
		return wifiManager.getConfiguredNetworks();
	}


	public final WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}


	public final List<ScanResult> getScanResults() {
		return wifiManager.getScanResults();
	}


	public final WifiConfiguration getWifiApConfiguration() {
		// Stays null when the getter is missing or its call fails.
		WifiConfiguration wifiApConfiguration = null;
		try {
			final Method getWifiApConfigurationMethod = wifiManager.getClass().getMethod(
					"getWifiApConfiguration");
			try {
				wifiApConfiguration = (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
			} catch (final IllegalArgumentException e){
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			} catch (final InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		}
		return wifiApConfiguration;
	}


	public final boolean disconnect() {
		boolean result = false;
		// A null manager gives false instead of an exception.
		if (wifiManager != null){
			result = wifiManager.disconnect();
		}
		return result;
	}


	public final boolean reconnect() {
		boolean result = false;
		if (wifiManager != null){
			result = wifiManager.reconnect();
		}
		return result;
	}


	public final int getFrequencyBand() {
		// 0 is returned when the getter is missing or its call fails.
		int result = 0;
		try {
			final Method getFrequencyMethod = wifiManager.getClass().getMethod("getFrequencyBand");
			final Object getFrequencyResult = getFrequencyMethod.invoke(wifiManager);
			result = ((Integer)getFrequencyResult).intValue();
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e){
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		}
		return result;
	}


	public final AccessPoint getConnectedAccessPoint() {
		// Only connect's success callback sets this, so connections made by other means are not
		// reflected here.
		return connectedAccessPoint;
	}

	
	public final boolean isMetered(){
		boolean result = false;
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null){
			// getMeteredHint is looked up on the connection info's runtime class; with no
			// connection info or a failed invoke the result stays false.
			final Method isMeteredMethod = (Method)Reflect.getMethod(wifiInfo.getClass(), "getMeteredHint");
			try {
				final Boolean boolValue = (Boolean)isMeteredMethod.invoke(wifiInfo);
				result = boolValue.booleanValue();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final InvocationTargetException e) {
				e.printStackTrace();
			}		
		}
		return result;
	}

}
