/*
 * Hosts the native renderer in a translucent GL view. Construction installs an RGBA 8888 config
 * chooser, a context factory that asks for OpenGL ES 3.0 and falls back to 2.0, and an LVRenderer
 * in normal mode. When the surface is created, the listener is told and the native renderer is
 * initialised with the sharpness level. When the surface is destroyed, drawing stops and the
 * native side is either flushed, if the context is already gone, or finished on the GL thread
 * while the caller waits up to two seconds. Most other public methods forward a flag to the
 * renderer.
 */
package com.drataza.lvgr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class LVSurfaceView extends GLSurfaceView{

    private static String TAG = "LVRenderer";

    /**
     * Cast to int for the context attribute, so 3.0 requests client version 3.
     */
    private static double glVersion = 3.0;

    private final Context mContext;
    private static boolean jniInitAlreadyDone = false;

    private boolean mInit = false;

    public enum renderDisplay
    {
        DISPLAY_2D , DISPLAY_3D_Anaglyph , DISPLAY_3D_Grilli , DISPLAY_3D_SideBySide
    }

    LVRenderer mRenderer = null;

    /**
     * The same factory instance is kept so that surfaceDestroyed can ask whether its context has
     * already been destroyed.
     */
    EglContextFactory mEGLContextFactory =  new LVSurfaceView.EglContextFactory();

    private final int mVESharpnessLevel;
    private OnSurfaceListener mOnSurfaceListener = null;

    public interface OnSurfaceListener {
        void onCreatedSurface();
        void onChangedSurface();
        void onDestroyedSurface();
    }

    public LVSurfaceView(final Context context, final int VESharpnessLevel) {
        super(context);
        this.mContext = context;
        this.mRenderer = new LVRenderer(false);
        mVESharpnessLevel = VESharpnessLevel;
        init(context);
    }

    public LVSurfaceView(final Context context, final AttributeSet attrs, final int VESharpnessLevel) {
        super(context, attrs);
        this.mContext = context;
        this.mRenderer = new LVRenderer(false);
        mVESharpnessLevel = VESharpnessLevel;
        Log.i(TAG, "init: "+context+ " ; "+attrs);
        init(context);
    }

    /**
     * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0; the
     * result here is only logged.
     */
    private boolean detectOpenGLES20(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();

        return (info.reqGlEsVersion >= 0x20000) ;
    }

    /**
     * Queues nativeFinish onto the GL thread, then waits on the renderer's monitor. The wait ends
     * when the notify after nativeFinish arrives or after 2000 ms at most, which caps how long
     * surface teardown can block.
     */
    public void deleteRenderer() {
        if (this.mRenderer != null ) {
            queueEvent(new Runnable() {
                public final void run() {
                    if (mRenderer != null) {
                        mRenderer.nativeFinish();
                        synchronized (mRenderer) {
                            mRenderer.notify();
                        }
                    }
                }
            });
            synchronized (this.mRenderer) {
                try {
                    this.mRenderer.wait(2000L);
                } catch (final InterruptedException ierr) {
                }
            }
        }
    }

    /**
     * Must run only once per view because GLSurfaceView.setRenderer rejects a second call, and the
     * mInit check here only logs. The config chooser and context factory have to be set before
     * setRenderer.
     */
    public void init( final Context context) {
        Log.i(TAG, "init:"+context);

        if (true == this.mInit) {
            Log.i(TAG, "already initialized");
        }

        if (this.detectOpenGLES20(context) == false) {
            Log.e(TAG, "OpenGLES20 not supported");
        }

        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setEGLConfigChooser(new LVSurfaceView.EglConfigChooser(8, 8, 8, 8, 0, 0));
        this.setEGLContextFactory(mEGLContextFactory);
        this.setRenderer(this.mRenderer);

        this.mInit = true;
    }

    @Deprecated
    public void onCreate() {
    }

    @Deprecated
    public void onDestroy() {
    }

    @Deprecated
    public void setCamID(int camID) {
        if (mRenderer != null)

            mRenderer.setCameraID(camID);
    }

    public void setOnSurfaceListener(OnSurfaceListener listener) {
        this.mOnSurfaceListener = listener;
    }

    @Deprecated
    public void setRecording(boolean isStartedRecording) {
        if (mRenderer != null) {
            mRenderer.setRecording(isStartedRecording);
        }
    }

    public void setRendererDisplay(renderDisplay displayMode){
        Log.i(TAG, "setRendererDisplay:" + displayMode);
        if (mRenderer != null) {
            mRenderer.setRendererDisplay(displayMode);
        }
    }

    @Deprecated
    public void setSwitchFlag(boolean isSwitchFlag) {
        if (mRenderer != null) {
            mRenderer.setSwitch(isSwitchFlag);
        }
    }

    public void surfaceCreated(final SurfaceHolder holder) {

        Log.d(TAG, "=== surfaceCreated"+holder);
        // The base class handles the surface first; the listener is told next, and native init
        // runs last, on the thread delivering this callback rather than the GL thread.
        super.surfaceCreated(holder);

        if (mOnSurfaceListener != null) {
            mOnSurfaceListener.onCreatedSurface();
        }

        if (this.mRenderer != null) {
            mRenderer.nativeInit(mVESharpnessLevel);
        }
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {

        Log.d(TAG, "=== surfaceDestroyed "+holder);

        if (mOnSurfaceListener != null)
        {
            mOnSurfaceListener.onDestroyedSurface();
        }

        if (this.mRenderer != null) {
            // Set first so that no further frame reaches nativeDraw during teardown.
            mRenderer.setFinish(true);
            // If the context factory has already destroyed the EGL context, only pending buffers
            // are flushed; otherwise the native renderer is finished on the GL thread.
            if(true == mEGLContextFactory.isDestroyed()){
                mRenderer.nativeFlushBuffers();
            } else {
                deleteRenderer();
            }
        }
        // Called last so that the GL thread still holds its surface and context while the queued
        // nativeFinish runs.
        super.surfaceDestroyed(holder);
    }

    /**
     * GLSurfaceView calls this factory on its GL thread. The destroyed flag records whether the
     * last context was torn down, and surfaceDestroyed reads it.
     */
    static final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int contextClientVersion = 12440;//EGL_CONTEXT_CLIENT_VERSION

        private boolean destroyed = false;

        public final boolean isDestroyed()
        {
            return destroyed;
        }
        public final EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
            Log.w(LVSurfaceView.TAG, "creating OpenGL ES " + LVSurfaceView.glVersion + " context");
            // The attribute list holds key, value and terminator; index 1 carries the requested
            // client version, which the fallback overwrites with 2.
            final int[] attrib_list = {contextClientVersion, (int) LVSurfaceView.glVersion, EGL10.EGL_NONE
            };
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

            // A device with only OpenGL ES 2.0 gives EGL_NO_CONTEXT for 3.0, so 2.0 is asked for
            // then. The destroyed flag is cleared only when creation yields a context.
            if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                Log.w(LVSurfaceView.TAG, "creating OpenGL ES 3.0 context is supported");
                destroyed = false;
            } else {
                Log.w(LVSurfaceView.TAG, "creating OpenGL ES 2.0 context");
                attrib_list[1] = 2;
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
                if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                    destroyed = false;
                }
            }

            return context;
        }

        public final void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            // Marked before the context is destroyed, so surfaceDestroyed only flushes buffers
            // until a new context is created.
            destroyed = true;
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Chooses the first EGL config with exactly 8 bits each of red, green, blue and alpha, and
     * with at least minDepth depth and minStencil stencil bits.
     */
    static final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private static int channelSize = 4;

        /**
         * eglChooseConfig treats the colour sizes as minimums of 4 bits, and 4 as
         * EGL_RENDERABLE_TYPE is the OpenGL ES 2 bit. The candidate list therefore holds
         * ES2-capable configs, which findMatchingConfig then narrows.
         */
        private static int[] configSpec = new int[]{EGL10.EGL_RED_SIZE, channelSize, EGL10.EGL_GREEN_SIZE, channelSize, EGL10.EGL_BLUE_SIZE, channelSize, EGL10.EGL_RENDERABLE_TYPE, channelSize, EGL10.EGL_NONE };
        private final int[] attribValue = new int[1];
        private int redSize = 8;
        private int greenSize = 8;
        private int blueSize = 8;
        private int alphaSize = 8;
        private int minDepth = 0;
        private int minStencil = 0;

        public EglConfigChooser(final int red_size, final int green_size, 
				final int blue_size, final int alpha_size, final int min_depth, final int min_stencil) {
		}


        /**
         * Yields 0 when the query fails, so a config whose colour query fails cannot pass the
         * 8-bit colour test.
         */
        private int getConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final int attribute, final int defaultValue) {
            return egl.eglGetConfigAttrib(display, config, attribute, this.attribValue) ? this.attribValue[0] : 0;
        }

        private EGLConfig findMatchingConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig[] configs) {
            int r;

            for (int i = 0; i < configs.length; i++) {
                final EGLConfig config = configs[i];
                final int d = this.getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                final int s = this.getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                if ((d < this.minDepth) || (s < this.minStencil))
                    continue;
                r = this.getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                final int g = this.getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                final int b = this.getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                final int a = this.getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                if ((r == this.redSize) && (g == this.greenSize) && (b == this.blueSize) && (a == this.alphaSize)) {
                    return config;
                }
            }

            return null;
        }

        public final EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            final int[] num_config = new int[1];
            // The first pass passes no array and only learns how many configs match; the second
            // pass fills an array of that size.
            egl.eglChooseConfig(display, configSpec, null, 0, num_config);

            final int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                // Thrown only when no config matches at all. findMatchingConfig can still return
                // null when none of the candidates is exactly 8/8/8/8.
                throw new IllegalArgumentException("No configs match configSpec");
            }

            final EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

            return this.findMatchingConfig(egl, display, configs);
        }
    }
}
