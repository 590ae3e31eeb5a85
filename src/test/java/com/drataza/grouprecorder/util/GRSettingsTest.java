package com.drataza.grouprecorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GRSettingsTest {

    @Test
    public void xmlDefaultUntilAValueIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        // A recording time counts as present even before one is stored, since the XML default is
        // used.
        assertTrue(GRSettings.hasRecordingTime(context));
        // The defaults: 5, the automatic band, and low frame rate on.
        assertEquals(5, GRSettings.getRecordingTime(context));
        assertEquals(GRSettings.FREQUENCY_BAND_AUTO, GRSettings.getWifiFrequencyBand(context));
        assertTrue(GRSettings.isLowFrameRate(context));

        GRSettings.setRecordingTime(context, 12);
        GRSettings.setLowFrameRate(context, false);

        assertEquals(12, GRSettings.getRecordingTime(context));
        assertFalse(GRSettings.isLowFrameRate(context));
        assertTrue(GRSettings.hasRecordingTime(context));
    }
}
