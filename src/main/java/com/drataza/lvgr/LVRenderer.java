/*
 * Drives a native rendering library from a GLSurfaceView's GL thread, passing surface size changes
 * and per-frame draws to native calls. The owning view sets the camera id and the recording,
 * switch and finish flags, which decide whether a frame is drawn. In dump mode a frame is drawn
 * only while both the switch and recording flags are set, and the native surface is fixed at
 * 1280×720. Once finished, the renderer skips every draw until a new surface is created.
 */
package com.drataza.lvgr;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class LVRenderer implements GLSurfaceView.Renderer {
    private final int mNativeHDSettings = 0;
    private final int mNativeJniInterfaceCtx = 0;
    private final Object mPlayer = null;
    private static String TAG = "LVRenderer";
    private int      mHeight = 0;
    private boolean  mSwitchMode = false;


    private final int mNativeRenderer = 0;
    private int      mWidth = 0;

    private int      mCamID = 0;

    private LVRenderer() {
    }

    private int getCamID()
    {
        return mCamID;
    }



    private boolean  isSwitch() {
        return mSwitchMode;
    }

    /**
     * A load failure is only logged, so the first native call made afterwards throws
     * UnsatisfiedLinkError.
     */
    private static void loadLibrary() {
        try {
            System.loadLibrary("GroupRecorder_VideoExperience");
        } catch (final UnsatisfiedLinkError e) {

            Log.e(TAG, "System.loadLibrary(GroupRecorder_VideoExperience)");
            e.printStackTrace();
        }
    }


    private boolean mIsDumpMode = false;
    public LVRenderer(boolean isDumpMode) {
        this.mIsDumpMode = isDumpMode;
        loadLibrary();
    }
    native int nativeChangeSurface(int width, int height);

    native int nativeDraw(int camID);

    native void nativeFinish();

    native void nativeFlushBuffers();

    native void nativeInit(int VESharpnessLevel);

    private native int nativeSetRendererDisplay(int mode);

    @Override
    public void onDrawFrame(final GL10 gl) {
        // The view sets this flag when its surface is destroyed, so no draw runs against a
        // torn-down native renderer; onSurfaceCreated clears it again.
        if(mIsFinish) return;
        if(mIsDumpMode) {
            if (isSwitch()) {
                if (mIsStartedRecording) {
                    nativeDraw(getCamID());
                }
            }
        } else {
            nativeDraw(getCamID());
        }
    }



    @Override
    public void onSurfaceChanged(final GL10 gl, int width, int height) {
        Log.v(TAG, "onSurfaceChanged: "+width+"x"+height);
        mWidth = width;
        mHeight = height;
        Log.v(TAG, "nativeChangeSurface will be called :width=" + width + ", height" + height);
        if(mIsDumpMode) {
            // In dump mode the size the view reports is ignored, and the native side always gets
            // 1280×720.
            mWidth = 1280;
            mHeight = 720;
        }
        nativeChangeSurface(mWidth, mHeight);
    }


    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        Log.v(TAG, "onSurfaceCreated");
        mIsFinish = false;
    }

    private boolean mIsFinish = false;
    public void setCameraID(int cameraID)
    {
        mCamID = cameraID;
        Log.v(TAG, "setmCameraID()="+ mCamID);
    }

    public void setFinish(boolean isFinish)
    {
        mIsFinish = isFinish;
        Log.v(TAG, "setFinish to "+isFinish);
    }

    private boolean mIsStartedRecording = false;
    public void setRecording(boolean isStartedRecording) {
        mIsStartedRecording = isStartedRecording;
    }
    public void setRendererDisplay(LVSurfaceView.renderDisplay mode) {
    // Maps each display mode to native code 0 to 3 in enum order; the default branch only logs.
    switch (mode){
            case DISPLAY_2D:
                nativeSetRendererDisplay(0);
                break;
            case DISPLAY_3D_Anaglyph:
                nativeSetRendererDisplay(1);
                break;
            case DISPLAY_3D_Grilli:
                nativeSetRendererDisplay(2);
                break;
            case DISPLAY_3D_SideBySide:
                nativeSetRendererDisplay(3);
                break;
        default:
            Log.e(TAG, "setRendererDisplayMode - ERROR : unexpected renderer display : " + mode);
            break;
        }
    }


    /**
     * A false argument clears the mode. The flag only affects drawing in dump mode.
     */
    public void setSwitch(final boolean isSwitch)
    {
        if(true == isSwitch) {
            mSwitchMode = true;
        } else {
            mSwitchMode = false;
        }

        Log.v(TAG, "setSwitch()="+ mSwitchMode);
    }
}
