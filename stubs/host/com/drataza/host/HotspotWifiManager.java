/*
 * Stands in for the phone's Wi-Fi hotspot: the Wi-Fi service (registered by Device) with the hidden
 * access point calls that LVWifiManager and ApReflector find by reflection on the service's class
 * (enable, state, frequency band; the AP configuration and the scan results are Robolectric's),
 * sending the WIFI_AP_STATE_CHANGED broadcasts a device sends; and (Tethering) the interfaces it
 * tethers over.
 * Client stands in for the Wi-Fi of a phone that joins another phone's hotspot: the scan sees that
 * hotspot, and connecting to it checks its password and sends the supplicant and network broadcasts
 * a device sends.
 */
package com.drataza.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class HotspotWifiManager extends WifiManager {
    private final Context context;
    private int apState = WIFI_AP_STATE_DISABLED;
    private int frequencyBand = 0;

    public HotspotWifiManager(Context context, IWifiManager service) {
        super(context, service, Looper.getMainLooper());
        this.context = context;
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (config != null) {
            setWifiApConfiguration(config);
        }
        // Both broadcasts go out at once, and the call always returns true. A device reaches
        // ENABLED later, or FAILED.
        setApState(enabled ? WIFI_AP_STATE_ENABLING : WIFI_AP_STATE_DISABLING);
        setApState(enabled ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED);
        return true;
    }

    @Override
    public int getWifiApState() {
        return apState;
    }

    @Override
    public boolean isWifiApEnabled() {
        return apState == WIFI_AP_STATE_ENABLED;
    }

    /**
     * persist is ignored, and the band lasts only as long as this object.
     */
    public void setFrequencyBand(int band, boolean persist) {
        frequencyBand = band;
    }

    public int getFrequencyBand() {
        return frequencyBand;
    }

    private void setApState(int state) {
        int previous = apState;
        apState = state;
        context.sendBroadcast(new Intent(WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(EXTRA_WIFI_AP_STATE, state).putExtra(EXTRA_PREVIOUS_WIFI_AP_STATE, previous));
    }

    /** The tetherable Wi-Fi interface names, which the platform asks the tethering service for. */
    @Implements(ConnectivityManager.class)
    public static class Tethering extends ShadowConnectivityManager {
        @Implementation
        protected String[] getTetherableWifiRegexs() {
            return new String[] {"wlan\\d", "ap\\d"};
        }
    }

    /**
     * The Wi-Fi of a phone in reach of one hotspot (SSID, BSSID, password or null when open), on
     * Robolectric's WifiManager, whose class declares the ActionListener the app looks up.
     */
    @Implements(WifiManager.class)
    public static class Client extends ShadowWifiManager {
        private static String ssid;
        private static String bssid;
        private static String password;

        static void sees(WifiManager wifi, String hotspotSsid, String hotspotBssid, String hotspotPassword) {
            ssid = hotspotSsid;
            bssid = hotspotBssid;
            password = hotspotPassword;
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = bssid;
            result.capabilities = password == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            result.level = -45;
            result.frequency = 2437;
            ((Client) Shadow.extract(wifi)).setScanResults(Collections.singletonList(result));
        }

        @Implementation
        @Override
        protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
            listener.onSuccess();
            Context context = RuntimeEnvironment.getApplication();
            if (password != null && !("\"" + password + "\"").equals(config.preSharedKey)) {
                context.sendBroadcast(new Intent(SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                        .putExtra(EXTRA_SUPPLICANT_ERROR, ERROR_AUTHENTICATING));
                return;
            }
            // The client goes straight to CONNECTED, without the intermediate network states a
            // device broadcasts.
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadow = Shadow.extract(info);
            shadow.setSSID(ssid);
            shadow.setBSSID(bssid);
            // an Android hotspot tells its clients that it is metered
            info.setMeteredHint(true);
            setConnectionInfo(info);
            context.sendBroadcast(new Intent(NETWORK_STATE_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        }
    }
}
