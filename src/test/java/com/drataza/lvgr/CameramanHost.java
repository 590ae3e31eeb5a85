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
 * The cameraman's phone (J11) of the two-host test; DirectorHost is the director's, at the address
 * the system property director.address names. .ci/run runs both (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class CameramanHost {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void joinsTheDirectorOnAnotherHost() throws Exception {
        String director = System.getProperty("director.address");

        Cameraman cameraman = join(director);
        assertTrue(Host.await(() -> events.contains("joined"), 120000));
        // the director records this camera: 780 starts the recording here, 782 stops it
        assertTrue(Host.await(() -> events.contains("recording stopped"), 30000));
        assertTrue(events.indexOf("recording started") < events.indexOf("recording stopped"));
        assertTrue(Host.await(() -> events.contains("command " + DirectorHost.COMMAND + " 7"), 30000));
        assertTrue(Host.await(() -> HostCamera.previewing().getParameters().getZoom() == DirectorHost.ZOOM, 30000));

        cameraman.exitGroup();
        assertTrue(Host.await(() -> events.contains("exited"), 30000));

        events.clear();
        join(director);
        assertTrue(Host.await(() -> events.contains("joined"), 60000));
        // the director ends the group
        assertTrue(Host.await(() -> events.contains("error ERROR_LOST_DIRECTOR") && events.contains("exited"), 60000));
    }

    private Cameraman join(String director) {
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
            }

            public void onReceivedCustomCommand(int cmd, Object obj) {
                events.add("command " + cmd + " " + obj);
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
