/*
 * Stands in for the NXP media engine behind LVGREngine's native methods (its .so can't be had), as
 * a Robolectric shadow of LVGREngine. It posts the events the engine library waits for, answers
 * the director's calls (camera parameters, start time, frame rate), listens on each session's
 * video port and port+5, reads the cameramen's frames (little-endian 4-byte length, 4-byte time,
 * payload) and records the main screen's session: its DSI and the video frames received while
 * recording, written as an MP4 with one H.264 track (mp4parser) when the recording stops. The
 * director's own camera (the main screen until switchScreen names a session) gives no frames here.
 */
package com.drataza.host;

import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mp4parser.muxer.MemoryDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = EngineShadow.ENGINE)
public class EngineShadow {
    static final String ENGINE = "com.drataza.lvgr.LVGREngine";
    /** An access unit delimiter: each received frame is one access unit of the recorded stream. */
    private static final byte[] DELIMITER = {0, 0, 0, 1, 9, (byte) 0xf0};

    @RealObject private Object engine;
    private String cameraParameters = "zoom-supported=true;max-zoom=30;zoom=0;"
            + "zoom-ratios=100,110,120,130,140,150,160,170,180,190,200,210,220,230,240,250,260,270,280,290,300,"
            + "310,320,330,340,350,360,370,380,390,400;focus-mode=continuous-video;max-num-focus-areas=1;"
            + "max-num-metering-areas=1";
    private final Map<Integer, Session> sessions = new HashMap<>();
    private volatile int main = -1;
    private String recordingFile;
    /** The main session's Annex-B stream while recording: its DSI, then the frames. */
    private ByteArrayOutputStream recording;
    private long recordingLeft;

    @Implementation
    protected void LVGRauthorize() {
    }

    @Implementation
    protected String LVGRgetSDKVersion() {
        return "host";
    }

    @Implementation
    protected void LVGRprepareGroup(int groupId, Surface preview, @ClassName(ENGINE + "$RecordingParams") Object params,
            boolean isPreview) {
        post(0, 0, 0);
    }

    @Implementation
    protected void LVGRaddSession(int id, Surface view, @ClassName(ENGINE + "$GRSessionParams") Object params,
            boolean decoder, int veMode) throws IOException {
        int port = ReflectionHelpers.getField(ReflectionHelpers.getField(params, "videoPort"), "data_port");
        int audioPort = ReflectionHelpers.getField(ReflectionHelpers.getField(params, "audioPort"), "data_port");
        byte[] dsi = ReflectionHelpers.getField(ReflectionHelpers.getField(params, "sessionPref"), "dsiBuffer");
        Session session = new Session(id, port, audioPort, dsi);
        synchronized (sessions) {
            sessions.put(id, session);
        }
    }

    @Implementation
    protected void LVGRremoveSession(int sessionId, int id) {
        Session session;
        synchronized (sessions) {
            session = sessions.remove(id);
        }
        if (session != null) {
            session.close();
        }
    }

    @Implementation
    protected void LVGRexitGroup() throws IOException {
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                session.close();
            }
            sessions.clear();
        }
        LVGRstopRecording(-2);
        post(3, 0, 0);
    }

    @Implementation
    protected String LVGRgetCameraParameters() {
        return cameraParameters;
    }

    @Implementation
    protected void LVGRsetCameraParameters(String parameters) {
        cameraParameters = parameters;
    }

    @Implementation
    protected void LVGRsetCameraAutoFocus(boolean autoFocus) {
        if (autoFocus) {
            post(102, 1, 0);
        }
    }

    /** The director's clock (31-bit wall-clock ms) the given number of ms from now. */
    @Implementation
    protected long LVGRgetRecordingStartTime(long delta) {
        return (System.currentTimeMillis() & 0x7fffffffL) + delta;
    }

    /** Frames received from the session since the last call. */
    @Implementation
    protected int LVGRgetRTPFrameRate(int id) {
        synchronized (sessions) {
            Session session = sessions.get(id);
            int frames = session != null ? session.frames : 0;
            if (session != null) {
                session.frames = 0;
            }
            return frames;
        }
    }

    @Implementation
    protected boolean LVGRswitchScreen(int id, boolean recordMain) {
        main = id;
        return true;
    }

    /** The last argument is the file's size limit; reaching it posts recording status 0. */
    @Implementation
    protected synchronized int LVGRstartRecording(int id, String file, long startTime, int sizeLimit) throws IOException {
        new FileOutputStream(file).close();
        recordingFile = file;
        recording = new ByteArrayOutputStream();
        recordingLeft = sizeLimit;
        post(6, 0, 0);
        return 0;
    }

    @Implementation
    protected synchronized int LVGRstopRecording(int id) throws IOException {
        if (recording != null && recording.size() > 0) {
            Movie movie = new Movie();
            movie.addTrack(new H264TrackImpl(new MemoryDataSourceImpl(recording.toByteArray())));
            try (FileOutputStream out = new FileOutputStream(recordingFile)) {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            }
        }
        recording = null;
        return 0;
    }

    private synchronized void record(Session session, byte[] payload) throws IOException {
        if (recording != null && session.id == main) {
            if (recording.size() == 0) {
                recording.write(session.dsi);
            }
            recording.write(DELIMITER);
            recording.write(payload);
            recordingLeft -= payload.length;
            if (recordingLeft <= 0) {
                LVGRstopRecording(-2);
                post(4, 0, 0);
            }
        }
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callInstanceMethod(engine, "postEventsFromNative",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2), ClassParameter.from(Object.class, null));
    }

    /** One cameraman: a listener on its video port and one on its audio port. */
    private final class Session {
        final int id;
        final byte[] dsi;
        final List<Closeable> open = new ArrayList<>();
        int connected = 0;
        int frames = 0;

        Session(int id, int videoPort, int audioPort, byte[] dsi) throws IOException {
            this.id = id;
            this.dsi = dsi;
            listen(videoPort, true);
            listen(audioPort, false);
        }

        private void listen(int port, boolean isVideo) throws IOException {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            synchronized (open) {
                open.add(server);
            }
            Thread reader = new Thread(() -> read(server, isVideo), "engine session " + id + ":" + port);
            reader.setDaemon(true);
            reader.start();
        }

        private void read(ServerSocket server, boolean isVideo) {
            try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                synchronized (open) {
                    open.add(socket);
                    if (++connected == 2) {
                        post(1, id, 0);
                    }
                }
                byte[] header = new byte[8];
                while (true) {
                    in.readFully(header);
                    int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    if (isVideo) {
                        synchronized (sessions) {
                            frames++;
                        }
                        record(this, payload);
                    }
                }
            } catch (IOException e) {
                // closed by removeSession or exit, or the cameraman went away
            }
        }

        void close() {
            synchronized (open) {
                for (Closeable c : open) {
                    try {
                        c.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
