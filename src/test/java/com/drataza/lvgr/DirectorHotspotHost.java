package com.drataza.lvgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.drataza.host.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The director's phone for the cameraman's screens: its secured hotspot LVGR-Director
 * (password PASSWORD) is what CameramanScreenHost's Wi-Fi sees (.ci/two-hosts passes it on).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorHotspotHost {
    public static final String PASSWORD = "rollcamera";
    public static final int COMMAND = 3;

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set on the callback thread when the cameraman connects and read after "added"; the test
     * relies on connect coming before add.
     */
    private volatile String cameraman;

    @Test
    public void directsTheCameramanScreens() throws Exception {
        final Director director = new Director(RuntimeEnvironment.getApplication());
        director.setPortInfo(4545, new int[] {8988, 8990, 8992});
        director.setNetwork("Director", true, PASSWORD, 6);
        director.setOnDirectorListener(new DirectorHost.Listener() {
            @Override
            public void onConnectedCameraman(String cid) {
                cameraman = cid;
                director.setCameramanSurface(cid, new Surface(new SurfaceTexture(0)));
            }

            @Override
            public void onAddedCameraman(String cid) {
                events.add("added");
            }

            @Override
            public void onZoomDataOfCameraman(String optIP, ZoomData data) {
                events.add("zoom data");
            }

            @Override
            public void onExitedGroup() {
                events.add("exited");
            }
        });
        director.createGroup(new Surface(new SurfaceTexture(0)), VideoResolution.VGA);

        // Four minutes, the longest wait in these tests, for the cameraman to join and be added.
        assertTrue(Host.await(() -> events.contains("added"), 240000));
        assertTrue(director.sendCustomCommand(cameraman, 256, COMMAND));
        // as the director's screen, zoom only once the cameraman has sent its zoom range
        assertTrue(Host.await(() -> events.contains("zoom data"), 30000));
        assertTrue(director.changeZoom(cameraman, 12));
        // 320, 240 is the middle of 640 x 480, the VGA size the group was created with; the area
        // is 60 x 60.
        assertTrue(director.setTouchFocusArea(cameraman, false, 320, 240, 60, 60, 640, 480));
        // the cameraman's screen shows the command, the zoom and the focus, then the recording
        Host.await(() -> false, 4000);
        assertEquals(Director.ErrorResult.RESULT_NO_ERROR, director.startRecording(0));
        // The condition never holds, so this only pauses: the recording runs about 5 s before it
        // is stopped.
        Host.await(() -> false, 5000);
        assertEquals(Director.ErrorResult.RESULT_NO_ERROR, director.stopRecording());
        Host.await(() -> false, 4000);
        director.exitGroup();
        assertTrue(Host.await(() -> events.contains("exited"), 30000));
    }
}
