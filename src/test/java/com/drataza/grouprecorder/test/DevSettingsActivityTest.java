package com.drataza.grouprecorder.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.drataza.grouprecorder.DirectorModeActivity;
import com.drataza.grouprecorder.R;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevSettingsActivityTest {

    @Test
    public void theHiddenCodeOpensTheSettingsAndARowIsStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GRSettings.setUserAgreement(context, true);
        GRSettings.setIntruductionScreenAgain(context, true);
        Activity home = Host.start(new Intent(context, DirectorModeActivity.class));

        // a wrong code and Back, then a second try with the right one
        home.findViewById(R.id.action_bar_help).performLongClick();
        Host.idle();
        ((EditText) shadowOf((AlertDialog) Host.dialog(home)).getView()).setText("1234");
        // Back drops the wrong code before the second long press.
        Host.dialog(home).onBackPressed();
        Host.idle();
        home.findViewById(R.id.action_bar_help).performLongClick();
        Host.idle();
        ((EditText) shadowOf((AlertDialog) Host.dialog(home)).getView()).setText("#20130901#");
        // Entering the right code alone opens the settings; no button is pressed.
        Activity settings = Host.follow(home);
        assertEquals(DevSettingsActivity.class, settings.getClass());
        assertNull(Host.nextStarted(home));

        View row = ((ListView) settings.findViewById(android.R.id.list)).getChildAt(0);
        // The first row is this switch; it starts off and a click stores the new value at once.
        assertEquals("Use native Cameraman", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertFalse(GRSettings.isUseNativeCameraman(context));
        ((Switch) row.findViewById(R.id.switchWidget)).performClick();
        assertTrue(GRSettings.isUseNativeCameraman(context));
    }
}
