package com.drataza.lvgr;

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
 * The director's phone (J8) of the two-host test; CameramanHost is the cameraman's. .ci/run runs
 * each in a network namespace of its own (see README); the default test run leaves them out.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorHost {
    static final int COMMAND = 256;
    static final int ZOOM = 12;

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Surface viewfinder = new Surface(new SurfaceTexture(0));
    private volatile String cameraman;

    @Test
    public void directsACameramanOnAnotherHost() throws Exception {
        final Director director = new Director(RuntimeEnvironment.getApplication());
        director.setPortInfo(4545, new int[] {8988, 8990, 8992});
        director.setNetwork("Host", false, null, 6);
        director.setOnDirectorListener(new Listener() {
            @Override
            public void onConnectedCameraman(String cid) {
                cameraman = cid;
                events.add("connected");
                director.setCameramanSurface(cid, viewfinder);
            }

            @Override
            public void onAddedCameraman(String cid) {
                events.add("added");
                director.setDisplayFrameRateEnable(true, cid);
            }

            @Override
            public void onFrameRate(String cid, int fps) {
                events.add("frames");
            }

            @Override
            public void onDisconnectedCameraman(String cid) {
                events.add("disconnected");
            }

            @Override
            public void onExitedGroup() {
                events.add("exited");
            }
        });
        director.createGroup(new Surface(new SurfaceTexture(0)), VideoResolution.VGA);

        // join, port, time sync and DSI, then both data streams: the engine receives frames
        assertTrue(Host.await(() -> events.contains("connected"), 120000));
        assertTrue(Host.await(() -> events.contains("added"), 20000));
        assertTrue(Host.await(() -> events.contains("frames"), 20000));

        assertTrue(director.sendCustomCommand(cameraman, COMMAND, 7));
        assertTrue(director.changeZoom(cameraman, ZOOM));

        // the cameraman leaves on its own, joins again, and then the director ends the group
        assertTrue(Host.await(() -> events.contains("disconnected"), 60000));
        assertTrue(Host.await(() -> events.lastIndexOf("added") > events.indexOf("disconnected"), 60000));
        director.exitGroup();
        assertTrue(Host.await(() -> events.contains("exited"), 30000));
    }

    static class Listener implements Director.OnDirectorListener {
        public void onCreatedGroup(String optIP) {
        }

        public void onConnectingCameraman(String cid) {
        }

        public void onConnectedCameraman(String cid) {
        }

        public void onAddedCameraman(String cid) {
        }

        public void onDisconnectedCameraman(String cid) {
        }

        public void onRemovedCameraman(String cid) {
        }

        public void onExitedGroup() {
        }

        public void onReceivedCommand(String cid, int keyCode, Object value) {
        }

        public void onTouchFocusResultOfCameraman(String optIP, boolean success) {
        }

        public void onFrameRate(String cid, int fps) {
        }

        public void onZoomDataOfCameraman(String optIP, ZoomData data) {
        }

        public void onError(Director.ErrorStatus result) {
        }
    }
}
