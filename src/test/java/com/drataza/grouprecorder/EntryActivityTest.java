package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drataza.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void launcherOnAnOtherModelOpensTheCameramanHome() throws Exception {
        // Nothing is stored yet, so the cameraman home opens with the agreement still to accept.
        Activity home = Host.start(Host.launcherIntent());

        assertEquals(CameramanModeActivity.class, home.getClass());
        assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.btn_agree)));
    }
}
