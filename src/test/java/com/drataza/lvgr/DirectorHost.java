package com.drataza.lvgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;

import com.drataza.host.Host;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The director's phone of the two-host test, which records its cameraman; CameramanHost is the
 * cameraman's. .ci/run runs each in a network namespace of its own (see README); the default test
 * run leaves them out.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorHost {
    static final int COMMAND = 256;
    static final int ZOOM = 12;

    /**
     * Listener callbacks write here from other threads while the waits poll it, hence a
     * copy-on-write list; cameraman is volatile for the same reason.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Surface viewfinder = new Surface(new SurfaceTexture(0));
    private volatile String cameraman;
    private String saved;

    @Test
    public void directsACameramanOnAnotherHost() throws Exception {
        final Director director = new Director(RuntimeEnvironment.getApplication());
        director.setPortInfo(4545, new int[] {8988, 8990, 8992});
        director.setNetwork("Host", false, null, 6);
        director.setOnDirectorListener(new Listener() {
            @Override
            public void onCreatedGroup(String optIP) {
                events.add("created");
            }

            @Override
            public void onConnectedCameraman(String cid) {
                cameraman = cid;
                events.add("connected");
                // Each cameraman gets a surface for its frames as soon as it connects, before it
                // is added.
                director.setCameramanSurface(cid, viewfinder);
            }

            @Override
            public void onAddedCameraman(String cid) {
                events.add("added");
                // Turns on frame-rate reports for this cameraman; every later "frames" wait
                // depends on them arriving.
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
        director.setOnVideoRecordingListener(new Director.OnVideoRecordingListener() {
            public void onStarting(long time) {
            }

            public void onStarted() {
                events.add("recording");
            }

            public void onPaused() {
            }

            public void onCanceled() {
                events.add("cancelled");
            }

            public void onStopped(String savedPath) {
                // as the director screen does: the media scanner is told of the saved file
                saved = savedPath;
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(savedPath))));
            }

            public void onFailed(Director.ErrorStatus retValue) {
            }
        });
        director.createGroup(new Surface(new SurfaceTexture(0)), VideoResolution.VGA);

        // the director's own camera is the main screen and gives no frames here: a recording
        // stopped without a frame is deleted and reported cancelled
        assertTrue(Host.await(() -> events.contains("created"), 30000));
        assertEquals(Director.ErrorResult.RESULT_NO_ERROR, director.startRecording(0));
        assertTrue(Host.await(() -> events.contains("recording"), 10000));
        director.stopRecording();
        // Checked without waiting: onCanceled must already have run when stopRecording returns.
        assertTrue(events.contains("cancelled"));
        // An empty list means the frameless recording left no file. The directory must also exist,
        // and hold no earlier file.
        assertArrayEquals(new String[0], new File(LVStorage.recordingDir).list());

        // join, port, time sync and DSI, then both data streams: the engine receives frames
        assertTrue(Host.await(() -> events.contains("connected"), 120000));
        assertTrue(Host.await(() -> events.contains("added"), 20000));
        assertTrue(Host.await(() -> events.contains("frames"), 20000));

        // a second of the cameraman's frames on the main screen: the recording is kept, and the
        // media scanner lists it
        assertTrue(director.setMainPreview(cameraman, false));
        // Cleared so the "recording" wait matches the second start, and so the later
        // "disconnected" count covers only what follows.
        events.clear();
        assertEquals(Director.ErrorResult.RESULT_NO_ERROR, director.startRecording(0));
        assertTrue(Host.await(() -> events.contains("recording"), 10000));
        Thread.sleep(1000);
        director.stopRecording();
        // The recording counts as listed only once the provider holds exactly one row with that
        // path.
        assertTrue(Host.await(() -> saved != null && listed(saved), 10000));

        assertTrue(director.sendCustomCommand(cameraman, COMMAND, 7));
        assertTrue(director.changeZoom(cameraman, ZOOM));

        // the cameraman leaves on its own and joins again, twice (the second time on the native
        // engine), and then, once its frames arrive, the director ends the group
        assertTrue(Host.await(() -> Collections.frequency(events, "disconnected") == 2
                && events.lastIndexOf("added") > events.lastIndexOf("disconnected")
                && events.lastIndexOf("frames") > events.lastIndexOf("added"), 120000));
        // Reached only after the second rejoin's frames: the wait needs two disconnects, an add
        // after the last disconnect, and frames after that add.
        director.exitGroup();
        assertTrue(Host.await(() -> events.contains("exited"), 30000));
    }

    /**
     * True only for exactly one provider row whose _data column equals the path.
     */
    private static boolean listed(String path) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[] {path}, null)) {
            return cursor.getCount() == 1;
        }
    }

    /**
     * Empty bodies for every director callback, so a test overrides just the events it records;
     * DirectorHotspotHost reuses this class.
     */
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
