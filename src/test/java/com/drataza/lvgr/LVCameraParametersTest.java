package com.drataza.lvgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LVCameraParametersTest {

    @Test
    public void flattenThenUnflattenKeepsEveryKeyAndValue() {
        LVCameraParameters sent = new LVCameraParameters();
        // zoom-ratios is a comma list, and getZoomRatios reads it back as integers.
        sent.unflatten("zoom=3;zoom-supported=true;max-zoom=30;zoom-ratios=100,150,200;max-num-focus-areas=1");
        sent.setFocusMode("auto");
        sent.setFocusAreas(Arrays.asList(new LVCameraParameters.Area(new Rect(-100, -50, 100, 50), 1000)));
        // A value holding the ';' separator is not taken: focus-mode stays auto, as the assertions
        // check.
        sent.setFocusMode("bad;value");

        LVCameraParameters received = new LVCameraParameters();
        received.unflatten(sent.flatten());

        // Compared as sets of key=value pairs, so the order of pairs does not matter.
        assertEquals(new HashSet<>(Arrays.asList(sent.flatten().split(";"))),
                new HashSet<>(Arrays.asList(received.flatten().split(";"))));
        assertEquals(3, received.getZoom());
        assertTrue(received.isZoomSupported());
        assertEquals(30, received.getMaxZoom());
        assertEquals(Arrays.asList(100, 150, 200), received.getZoomRatios());
        assertEquals(1, received.getMaxNumFocusAreas());
        assertTrue(received.flatten().contains("focus-mode=auto"));
        assertTrue(received.flatten().contains("focus-areas=(-100,-50,100,50,1000)"));
    }
}
