/*
 * Stands in for the phone's Wi-Fi hotspot: the Wi-Fi service (registered by Device) with the hidden
 * access point calls that LVWifiManager and ApReflector find by reflection on the service's class
 * (enable, state, frequency band; the AP configuration and the scan results are Robolectric's),
 * sending the WIFI_AP_STATE_CHANGED broadcasts a device sends; and (Tethering) the interfaces it
 * tethers over.
 */
package com.drataza.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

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
}
