/*
 * Host setup of the phone's devices under the engine library: the Wi-Fi service with its hotspot
 * (HotspotWifiManager), or, where the system property hotspot.ssid names another phone's hotspot in
 * reach (with hotspot.bssid and hotspot.password), the Wi-Fi that joins it; the H.264 and AAC
 * encoders, and a microphone that delivers its samples in real time. The camera, its frames, the
 * encoder's input surface and the media engine are shadows listed in robolectric.properties.
 */
package com.drataza.host;

import android.app.Application;
import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    private Device() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        IWifiManager service = ReflectionHelpers.getField(app.getSystemService(Context.WIFI_SERVICE), "mService");
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        String hotspot = System.getProperty("hotspot.ssid");
        if (hotspot == null) {
            context.setSystemService(Context.WIFI_SERVICE, new HotspotWifiManager(app, service));
        } else {
            // a phone in reach of another phone's hotspot, which the run names
            HotspotWifiManager.Client.sees((WifiManager) app.getSystemService(Context.WIFI_SERVICE), hotspot,
                    System.getProperty("hotspot.bssid"), System.getProperty("hotspot.password"));
        }

        // Each encoder copies its input to the output unchanged, unlike a real H.264 or AAC
        // encoder.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // 32 kHz, 16-bit stereo: a read of n bytes takes n / 128 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 128);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The data is left untouched, and only the delay is real.
                return size;
            }
        });
    }
}
