package com.drataza.lvgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.drataza.host.HotspotWifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {

    @Test
    public void recommendsTheLeastCrowdedChannelAndTurnsTheHotspotOff() {
        Application app = RuntimeEnvironment.getApplication();
        HotspotWifiManager wifi = (HotspotWifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // networks on channels 6, 6, 11 and 14: only channel 1 overlaps none of them
        List<ScanResult> results = new ArrayList<>();
        // Frequencies in MHz: 2437 is channel 6, 2462 channel 11, 2484 channel 14.
        for (int frequency : new int[] {2437, 2437, 2462, 2484}) {
            ScanResult result = new ScanResult();
            result.SSID = "net" + results.size();
            // The last digit follows the list size, so each BSSID is distinct.
            result.BSSID = "00:00:00:00:00:0" + results.size();
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            result.frequency = frequency;
            results.add(result);
        }
        shadowOf((WifiManager) wifi).setScanResults(results);
        // An array, so the anonymous listener can write the result.
        final int[] channel = {0};
        Creator creator = new Creator(app, new Creator.OnCreatorListener() {
            public void onRecommendChannel(int recommended) {
                channel[0] = recommended;
            }
        });

        assertTrue(creator.searchRecommendChannel());
        // The recommendation arrives through the main looper, so it must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, channel[0]);

        wifi.setWifiApEnabled(null, true);
        assertTrue(creator.isHotspotAlive());
        assertTrue(creator.turnoffHotspot());
        assertFalse(creator.isHotspotAlive());
    }
}
