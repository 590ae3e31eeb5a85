package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.host.Host;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectorActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The director home, past the first run. */
    static Activity home() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored agreement and these flags keep the home from handing over to the agreement or
        // introduction screens first.
        GRSettings.setUserAgreement(context, true);
        GRSettings.setIntruductionScreenAgain(context, true);
        GRSettings.setOnScreenHelpAgain(context, true);
        return Host.start(new Intent(context, DirectorModeActivity.class));
    }

    /** Creates a group in the open creator dialog, or else from the home's menu; returns the activity then on top. */
    static Activity create(Activity home, String name, String password) throws Exception {
        // A creator dialog still open after a refused attempt is reused; otherwise menu item 1 is
        // clicked to open it.
        if (Host.dialog(home) == null) {
            home.findViewById(R.id.btn_start_recording_video).performClick();
            Host.idle();
            ((AlertDialog) Host.dialog(home)).getListView().performItemClick(null, 1, 1);
            Host.idle();
        }
        Dialog creator = Host.dialog(home);
        ((EditText) creator.findViewById(R.id.device_name)).setText(name);
        ((EditText) creator.findViewById(R.id.password_edittext)).setText(password);
        creator.findViewById(R.id.start_mobile_ap_button).performClick();
        // The home itself comes back when the name is refused; otherwise it is the new director
        // screen.
        return Host.follow(home);
    }

    @Test
    public void anEmptyNameIsRefusedAndAGroupWithAPasswordComesUpSecured() throws Exception {
        Activity home = home();
        // A name of only spaces counts as empty: the toast shows and the home stays on top.
        assertEquals(home, create(home, "  ", "secret123"));
        assertEquals(context.getString(R.string.msg_wrongDeviceName), ShadowToast.getTextOfLatestToast());

        Activity director = create(home, "Stage", "secret123");
        assertEquals(DirectorActivity.class, director.getClass());
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The hotspot comes up asynchronously, so poll for up to 20 seconds.
        assertTrue(Host.await(() -> wifi.isWifiApEnabled(), 20000));
        WifiConfiguration config = wifi.getWifiApConfiguration();
        // Only the end is checked; the group name is the tail of the SSID.
        assertTrue(config.SSID.endsWith("Stage"));
        // A non-empty password secures the hotspot with WPA-PSK, using that password as the key.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("secret123", config.preSharedKey);
        // the tethering broadcast of this platform names its active interfaces tetherArray
        context.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("availableArray", new ArrayList<>(Arrays.asList("wlan0")))
                .putStringArrayListExtra("tetherArray", new ArrayList<>(Arrays.asList("wlan0")))
                .putStringArrayListExtra("erroredArray", new ArrayList<String>()));
        Host.idle();

        // leaving takes the group and its hotspot down
        assertTrue(Host.await(() -> director.findViewById(R.id.recording_start_button).isEnabled(), 20000));
        // A lone ACTION_UP for Back is enough to leave.
        director.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.await(() -> director.isFinishing() && !wifi.isWifiApEnabled(), 20000));
        // Leaving returns to the very same home instance, not a new one.
        assertEquals(home, Host.follow(director));
    }
}
