package com.drataza.lvgr;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.drataza.host.Host;
import com.drataza.host.HostCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cameraman's phone of the two-host test, which joins, leaves and joins again; DirectorHost is
 * the director's, at the address the system property director.address names. .ci/run runs both
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class CameramanHost {
    /**
     * Copy-on-write, since listener callbacks add to it while the test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void joinsTheDirectorOnAnotherHost() throws Exception {
        // System.getProperty gives null when director.address is unset.
        String director = System.getProperty("director.address");

        Cameraman cameraman = join(director, events);
        // Two minutes for the director host's group to come up and let this camera in.
        assertTrue(Host.await(() -> events.contains("joined"), 120000));
        // the director records this camera: 780 starts the recording here, 782 stops it
        assertTrue(Host.await(() -> events.contains("recording stopped"), 30000));
        // The start must be logged before the stop.
        assertTrue(events.indexOf("recording started") < events.indexOf("recording stopped"));
        // Matches the "command <code> <data>" form the listener logs, with data 7.
        assertTrue(Host.await(() -> events.contains("command " + DirectorHost.COMMAND + " 7"), 30000));
        // The director's pinch must reach this camera's preview as zoom level DirectorHost.ZOOM.
        assertTrue(Host.await(() -> HostCamera.previewing().getParameters().getZoom() == DirectorHost.ZOOM, 30000));

        cameraman.exitGroup();
        assertTrue(Host.await(() -> events.contains("exited"), 30000));

        // Cleared so the second join is judged only on its own events.
        events.clear();
        cameraman = join(director, events);
        assertTrue(Host.await(() -> events.contains("joined"), 60000));
        cameraman.exitGroup();
        assertTrue(Host.await(() -> events.contains("exited"), 30000));

        // the cameraman on the native engine joins as well; then the director ends the group
        events.clear();
        // Logs into the events field directly, unlike join, which is given the list.
        joinOnEngine(director);
        assertTrue(Host.await(() -> events.contains("joined"), 60000));
        // Both the lost-director error and the exit must appear, in either order.
        assertTrue(Host.await(() -> events.contains("error ERROR_LOST_DIRECTOR") && events.contains("exited"), 60000));
    }

    /**
     * Joins with CameramanEx; only join, exit and errors are logged, the other callbacks are
     * ignored.
     */
    private void joinOnEngine(String director) {
        CameramanEx cameraman = new CameramanEx(RuntimeEnvironment.getApplication(), "Camera");
        cameraman.setOnCameramanListener(new CameramanEx.OnCameramanListener() {
            public void onJoined(ZoomData zoomData) {
                events.add("joined");
            }

            public void onExited() {
                events.add("exited");
            }

            public void onError(CameramanEx.ErrorStatus status) {
                events.add("error " + status);
            }

            public void onFrameRate(int rate) {
            }

            public void onTearDown() {
            }

            public void onReceivedCustomCommand(int code, Object data) {
            }

            public void onChangedDirectorStatus(boolean paused) {
            }
        });
        // CameramanEx is handed a Surface, where Cameraman takes the SurfaceTexture itself.
        cameraman.joinGroup(new Surface(new SurfaceTexture(0)), VideoResolution.VGA, director);
    }

    /** A cameraman that joins the director and notes in events what it hears. */
    static Cameraman join(String director, List<String> events) {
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

            public void onReceivedCustomCommand(int cmd, Object data) {
                // Logged as "command <cmd> <data>", the form the test waits for.
                events.add("command " + cmd + " " + data);
            }
        });
        cameraman.setOnTouchFocusListener(new Cameraman.OnTouchFocusListener() {
            public void onTouchFocus(int x, int y) {
                events.add("focus");
            }

            public void onAutoFocusResult(boolean success) {
            }
        });
        cameraman.setOnVideoRecordingListener(new Cameraman.OnVideoRecordingListener() {
            public void onStarting(long delayTimeInMillis) {
            }

            public void onStarted() {
                events.add("recording started");
            }

            public void onFailed(Cameraman.ErrorStatus errorCode) {
            }

            public void onPaused() {
            }

            public void onStopped() {
                events.add("recording stopped");
            }

            public void onCanceled() {
            }
        });
        cameraman.joinGroup(new SurfaceTexture(0), VideoResolution.VGA, director);
        return cameraman;
    }
}
