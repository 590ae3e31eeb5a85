package com.drataza.lvgr;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.drataza.host.Host;
import com.drataza.host.HostCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cameraman (on the engine) that com.drataza.grouprecorder.DirectorScreenHost directs from the
 * director's screens, at the address the system property director.address names. .ci/two-hosts runs both.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectedCameramanHost {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void followsTheDirectorsScreens() throws Exception {
        String director = System.getProperty("director.address");
        join(director);
        assertTrue(Host.await(() -> events.contains("joined"), 120000));
        assertTrue(Host.await(() -> events.contains("command 256 2"), 60000));
        assertTrue(Host.await(() -> HostCamera.previewing().getParameters().getZoom() > 0, 30000));
        assertTrue(Host.await(() -> events.contains("focus"), 30000));
        // the director removes this cameraman from its slot; it joins again
        assertTrue(Host.await(() -> events.contains("removed") && events.contains("exited"), 120000));
        events.clear();
        join(director);
        assertTrue(Host.await(() -> events.contains("joined"), 60000));
        // the director ends the group
        assertTrue(Host.await(() -> events.contains("error ERROR_LOST_DIRECTOR") && events.contains("exited"), 120000));
    }

    private void join(String director) {
        Cameraman cameraman = new Cameraman(RuntimeEnvironment.getApplication(), "Camera");
        cameraman.setTurnOnWifiAfterExit(true);
        cameraman.setOnCameramanListener(new Cameraman.OnCameramanListener() {
            public void onJoined(ZoomData zoomData) {
                events.add("joined");
            }

            public void onError(Cameraman.ErrorStatus reasonCode) {
                events.add("error " + reasonCode);
            }

            public void onFrameRate(int fps) {
            }

            public void onExited() {
                events.add("exited");
            }

            public void onTearDown() {
                events.add("removed");
            }

            public void onReceivedCustomCommand(int cmd, Object obj) {
                events.add("command " + cmd + " " + obj);
            }
        });
        cameraman.setOnTouchFocusListener(new Cameraman.OnTouchFocusListener() {
            public void onTouchFocus(int x, int y) {
                events.add("focus");
            }

            public void onAutoFocusResult(boolean success) {
            }
        });
        cameraman.joinGroup(new SurfaceTexture(0), VideoResolution.VGA, director);
    }
}
