package com.drataza.grouprecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.drataza.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameramanModeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAgreementIsAskedOnceThenTheJoinEntryShows() throws Exception {
        Intent intent = new Intent(context, CameramanModeActivity.class);
        Activity home = Host.start(intent);
        assertFalse(Host.visibleTexts(home).contains(context.getString(R.string.btn_joinGroup)));
        ((AlertDialog) Host.dialog(home)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(Host.visibleTexts(home).contains(context.getString(R.string.btn_joinGroup)));

        Activity again = Host.start(intent);
        assertNull(Host.dialog(again));
        assertTrue(Host.visibleTexts(again).contains(context.getString(R.string.btn_joinGroup)));
    }
}
