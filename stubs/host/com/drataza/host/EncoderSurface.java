/*
 * Stands in for the phone's video encoder input surface, on Robolectric's MediaCodec and EGL
 * shadows: MediaCodec.createInputSurface gives a Surface, and each eglSwapBuffers on a window
 * surface made from it queues one frame into that encoder, with the time set by
 * eglPresentationTimeANDROID, as the device's graphics stack does.
 */
package com.drataza.host;

import android.media.MediaCodec;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class EncoderSurface extends ShadowMediaCodec {
    /** A coded picture as the encoder puts it out: start code, IDR slice header, then data. */
    static final byte[] FRAME = new byte[2000];

    static {
        FRAME[3] = 1;
        FRAME[4] = 0x65;
    }

    private static final Map<Surface, MediaCodec> inputs = new IdentityHashMap<>();
    private static final Map<EGLSurface, Object> windows = new IdentityHashMap<>();
    private static final Map<EGLSurface, Long> times = new IdentityHashMap<>();

    @RealObject private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        synchronized (inputs) {
            inputs.put(surface, codec);
        }
        return surface;
    }

    private static void swapped(EGLSurface window) {
        MediaCodec codec;
        long timeNs;
        synchronized (inputs) {
            codec = inputs.get(windows.get(window));
            Long time = times.get(window);
            timeNs = time != null ? time : System.nanoTime();
        }
        if (codec != null) {
            int index = codec.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffers()[index];
                buffer.clear();
                // Every frame carries the same fixed bytes, whatever was drawn, unlike a real
                // input surface, which carries the rendered image.
                buffer.put(FRAME);
                codec.queueInputBuffer(index, 0, FRAME.length, timeNs / 1000, 0);
            }
        }
    }

    /** Window surfaces remember what they draw into; a swap on an encoder's surface feeds it. */
    @Implements(android.opengl.EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            synchronized (inputs) {
                windows.put(surface, window);
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            swapped(surface);
            // This is always true and draws nothing, unlike EGL, which returns false for an
            // invalid surface.
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class Ext {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            synchronized (inputs) {
                times.put(surface, timeNs);
            }
            return true;
        }
    }
}
