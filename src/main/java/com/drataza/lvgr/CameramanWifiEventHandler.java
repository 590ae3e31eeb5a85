/*
 * Reacts to wifi monitor callbacks on behalf of a Cameraman. Wifi state 101 and network state 108
 * make it call exitGroup, and network state 106 may record the current network id; supplicant,
 * scan and signal callbacks do nothing.
 */
package com.drataza.lvgr;

import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

class CameramanWifiEventHandler implements WifiMonitor.Listener {
    /**
     * The Cameraman whose exitGroup, mWifiManager and mSavedNetwork the callbacks use; set once by
     * the constructor.
     */
    private Cameraman cameraman;

    CameramanWifiEventHandler(Cameraman cameraman) {
    	this.cameraman = cameraman;
    }
    
    @Override
    public void onWifiState(int wifi_state) {
    	switch(wifi_state) {
	    	case 101: {
	    		this.cameraman.exitGroup();
	    	}
	    	break;
    	}
    }

    @Override
    public void onNetworkState(int network_state, NetworkInfo network_info) {
    	switch (network_state) {
	    	// On a connected network, remembers the current network id in cameraman.mSavedNetwork.
	    	case 106: {
	    		if (null != network_info) {
		    		if (network_info.isAvailable() && network_info.isConnected()) {
		    			// Leaves the switch when the Cameraman has no wifi manager, so
		    			// mSavedNetwork keeps its old value.
		    			if (null == this.cameraman.mWifiManager) break;
		    			final WifiInfo wifiinfo = this.cameraman.mWifiManager.getConnectionInfo();
		    			if (null != wifiinfo) {
		    				this.cameraman.mSavedNetwork = wifiinfo.getNetworkId();
		    			}
		    		}
	    		}
	    	}
	    	break;
	    	case 108: {
				this.cameraman.exitGroup();
	    	}
	    	break;
    	}
    }

    @Override
    public void onSupplicantState(SupplicantState state, boolean hasError, int supplicantError) {
    }

    @Override
    public void onScanResults() {
    }

    @Override
    public void onSignalChanged() {
    }
}
