package com.drataza.lvgr;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Owns the camera, the video and audio encoders and the two network transfers for one capture
 * session; release() tears all of them down, so a new session needs start() again.
 */
final class LVCameramanManager {
    private static final String TAG = "LVCameramanManager";

    Camera camera = null;
    long timeOffset = 0L;

    private int zoomLevel = 0;
    private int maxZoom = 0;
    private String outputDir = null;
    private String fileName = null;

    private Cameraman.AutoFocusCallback autoFocusListener = null;
    private final Object focusLock = new Object();

    OnEngineManagerListener listener = null;
    LVEncodedDataTransfer videoTransfer = null;
    LVEncodedDataTransfer audioTransfer = null;
    LVVideoEncoder videoEncoder = null;
    SurfaceTexture inputTexture = null;

    private SurfaceTexture previewTexture = null;
    private InputSurface inputSurface = null;
    private SurfaceTextureManager surfaceTextureManager = null;
    boolean running = false;
    boolean startPending;
    boolean recording;
    private int width = 0;
    private int height = 0;
    private int bitrate = 3000000;
    private boolean audioConnected = false;
    private boolean videoConnected = false;
    LVMicEncoder audioEncoder = null;
    boolean skipFrames = false;
    boolean frameSkipped = false;

    int frameCount = 0;

    private boolean useSurfaceTexture = true;
    boolean cameraOpened = false;

    private ThreadPoolExecutor executor = null;

    private final Object surfaceLock = new Object();

    private FrameRateTimer frameRateTimer = null;

    public interface OnEngineManagerListener {
        void onPrepared();
        void onRecordingStatus(int status);
        void onRecordingStarted();
        void onErrorStatus(int error);
        void onNetworkStatusChanged(boolean status);
        void onJoinGroupDone();
        void onFrameRate(int rate);
        void onStoped();
    }

    LVCameramanManager(Context context) {
        // Four fixed threads shared by the encoders and transfers; release() shuts it down and
        // sets it to null, and start() makes a new one for the next session.
        executor = new ThreadPoolExecutor(4, 4, 4, TimeUnit.SECONDS,
                                      new LinkedBlockingQueue<Runnable>());
        resetState();
    }

    /**
     * Computes the focus/metering rect in the camera range [-1000,1000], clamped to that range.
     * @param mirrored true -> the x and y axes of the view are swapped
     * @param focusRectWidth touch area width
     * @param focusRectHeight touch area height
     * @param scale factor applied to the touch area size for the offset of the rect
     * @param x x coordinate in display space
     * @param y y coordinate in display space
     * @param viewWidth display area width
     * @param viewHeight display area height
     */
    private static Rect computeFocusRect(boolean mirrored,
                final int focusRectWidth, final int focusRectHeight,
                final float scale,
                int x, int y, int viewWidth, int viewHeight) {

        int boundWH;
        int boundVH;
        // The offset is the touch area size times the scale, e.g. a 100 wide area with scale 1.5
        // moves the left edge 150 units left.
        int xOffset = (int) (focusRectWidth * scale);
        int yOffset = (int) (focusRectHeight * scale);
        if (!mirrored) {
            boundVH = viewHeight >> 1;
            boundWH = viewWidth >> 1;
        } else {
            boundWH = viewHeight >> 1;
            int swappedY = viewWidth - x;
            x = y;
            y = swappedY;
            boundVH = viewWidth >> 1;
        }
        // Maps half the view width onto 1000 units, e.g. a 1280 wide view gives a gain of 1000 /
        // 640, so x = 640 lands at 0 and x = 1280 at 1000.
        final float gain = 1000.0f / boundWH;
        float xNorm = (int) ((x - boundWH) * gain - xOffset);
        int yNorm = (int) ((y - boundVH) * (1000.0f / boundVH) - yOffset);
        // The rect is moved back inside the range, keeping its size, so it is never empty.
        xNorm = Math.max(-1000, Math.min(xNorm, 1000 - focusRectWidth));
        yNorm = Math.max(-1000, Math.min(yNorm, 1000 - focusRectHeight));
        float xMax = xNorm + focusRectWidth;
        int yMax = yNorm + focusRectHeight;
        return new Rect(
                (int)((xNorm < -1000.0f) ? -1000.0f : xNorm), // xMin boundary
                ((yNorm < -1000)         ? -1000    : yNorm), // yMin boundary
                (int)((xMax  > 1000.0f)  ? 1000.0f  : xMax),  // xMax boundary
                ((yMax  > 1000)          ? 1000     : yMax)   // yMax boundary
        );
    }

    private void openCamera(int viewWidth, int viewHeight, boolean useSurfaceTexture) {

        // [1] open camera
        camera = Camera.open();
        // Camera.open() with no id returns null when there is no back-facing camera, so this
        // searches all cameras, taking the last back one and otherwise the last front one.
        if (camera == null) {
            int backId = -1, frontId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backId = i;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontId = i;
                }
            }

            if (backId != -1) {
                camera = Camera.open(backId);
            } else {
                if (frontId != -1) {
                    camera = Camera.open(frontId);
                }
            }
        }

        // Past this point the camera is open and cameraOpened is true; callers that throw here
        // leave the state reset by resetState().
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }
        cameraOpened = true;

        // [2] set preview/recoding configuration
        Camera.Parameters parameters = camera.getParameters();  
        setPreviewSize(parameters, viewWidth, viewHeight);
        List<int[]> list = parameters.getSupportedPreviewFpsRange();
        if (list != null && list.size() > 0) {
            int minFps = 0;
            int maxFps = 0;
            boolean supported = false;
            // Fps ranges are in thousandths of a frame, so 30000 means 30 fps; the loop keeps the
            // highest max seen and flags an exact 30000..30000 range.
            for(int i = 0; i < list.size(); i++){
                int min = list.get(i)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int max = list.get(i)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                Log.e(TAG, i + " fps= " + min);
                Log.e(TAG, i + " fps= " + max);
                if (maxFps <= max) {
                    // minFps starts at 0, so for the first entry this never fires; later it keeps
                    // the lower bound from rising.
                    if (minFps > min) {
                        min = minFps;
                    }
                    if (30000 == max && 30000 == min) {
                        supported = true;
                    }
                    maxFps = max;
                    minFps = min;
                }
            }

            if (supported) {
                parameters.setPreviewFpsRange(30000, 30000);
            }
            else {
                // With no fixed 30 fps range the older per-rate API is used, capped at 30; e.g. a
                // best max of 24000 sets 24 fps.
                if (maxFps >= 30000) {
                    parameters.setPreviewFrameRate(30);
                } else {
                    parameters.setPreviewFrameRate(maxFps / 1000);
                }
            }
            // The recording hint is only set when the camera reports fps ranges.
            parameters.setRecordingHint(true);
        }
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        // Without a SurfaceTexture path, frames arrive as byte arrays through the preview
        // callback, which queueInputFrame expects as NV21.
        if(!useSurfaceTexture) {
            for( Integer format : parameters.getSupportedPreviewFormats()) {
                if( format == ImageFormat.NV21 ){
                    Log.e(TAG, "previewFormat=ImageFormat.NV21");
                    parameters.setPreviewFormat(format);
                }
            }
        }
        camera.setParameters(parameters);
    }

    private static void setPreviewSize(Camera.Parameters parameters,int viewWidth,int viewHeight){
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        // An exact match to the requested size wins; otherwise the camera's preferred video
        // preview size is used, and if that is null the size stays at the default.
        for( Camera.Size size: supportedSizes ){
            if ((size.width == viewWidth) && (size.height == viewHeight)) {
                // Use preview size same to the VIEW
                parameters.setPreviewSize(viewWidth, viewHeight);
                return;
            }
        }

        Camera.Size previewSize = null;
        previewSize = parameters.getPreferredPreviewSizeForVideo();
        if(null != previewSize) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
    }

    /**
     * Applies the focus and metering areas and switches the camera to auto focus.
     * @param applyFocusAreas the focus areas, may be null
     * @param applyMeteringAreas the metering areas, may be null
     * @return true if the parameters were applied, false if the camera is not open or rejects them
     */
    private boolean applyFocusAreas(final List<Camera.Area> applyFocusAreas, final List<Camera.Area> applyMeteringAreas) {
        if (camera == null || !cameraOpened) {
            return false;
        }
        // Define the camera parameters and settings
        final Camera.Parameters cameraParameters = camera.getParameters();
        if(cameraParameters != null) {
            // Set set camera focus and metering areas
            cameraParameters.setFocusAreas(applyFocusAreas);
            cameraParameters.setMeteringAreas(applyMeteringAreas);
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            try {
                camera.setParameters(cameraParameters);
            } catch(RuntimeException anException) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears per-session state but not the listener, the transfers, the audio encoder, timeOffset
     * or the output location, which outlive a restart.
     */
    private void resetState() {
        previewTexture = null;
        inputTexture = null;
        inputSurface = null;
        surfaceTextureManager = null;
        startPending = false;
        recording = false;
        videoEncoder = null;
        running = false;
        width = 0;
        height = 0;
        cameraOpened = false;
    }

    private void notifyRecordingStarted() {
        // Notify 'onRecordingStarted' to the listener.
        if (listener != null) {
            Log.e(TAG, "callRecordingStarted ");
            listener.onRecordingStarted();
        }
    }

    /**
     * Runs the preview and encode loop on its own thread. EGL work is done here, so inputSurface
     * is made current on this thread before any drawing.
     */
    private void startEncodingThread() {
        try {
        running = true;
        new Thread(new Runnable() {
            private int frameCounter = 0;

            @Override
            public final void run() {
                synchronized(surfaceLock) {
                    if(inputSurface != null) {
                        inputSurface.release();
                    }
                }
                // The EGL surface wraps the caller's texture; release() may null it at any time,
                // hence every later use rechecks it under surfaceLock.
                inputSurface = new InputSurface(new Surface(inputTexture));
                synchronized(surfaceLock) {
                    inputSurface.makeCurrent();
                }
                surfaceTextureManager = new SurfaceTextureManager();
                previewTexture = surfaceTextureManager.getSurfaceTexture();
                if (camera != null) {
                    try {
                        camera.setPreviewTexture(previewTexture);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        running = false;
                    } catch (RuntimeException e ) {
                        e.printStackTrace();
                        running = false;
                    }
                    // startPreview is called even when setPreviewTexture failed; running is then
                    // already false, so the loop is skipped and the thread goes straight to
                    // release().
                    camera.startPreview();
                }

                while(running) {
                    // startPending is set by the video transfer once it connects; the encoder
                    // surface is attached only then, so nothing is encoded before the connection.
                    if (startPending) {
                        Log.i(TAG,"CameraTextureView : mVideoEncoder.getSurface() "+ videoEncoder.getSurface());
                        inputSurface.setEncoderSurface(videoEncoder.getSurface());
                        recording = true;
                        startPending = false;
                        if (audioEncoder != null) {
                            audioEncoder.start();
                        }
                    }
        
                    // Acquire new (decoded) frame
                    try {
                        // Any failure to get or latch a frame ends the loop, which then releases
                        // everything and reports onStoped.
                        surfaceTextureManager.awaitNewImage();
                    } catch (Exception e) {
                        break;
                    }

                    // Render frame
                    synchronized(surfaceLock) {
                        if(inputSurface == null) {
                            break;
                        }
                        inputSurface.makeCurrent();
                    }
                    try {
                        // Each frame is latched twice, once for the preview draw and once for the
                        // encoder draw.
                        surfaceTextureManager.updateTexImage();
                    } catch (Exception e) {
                        break;
                    }

                    synchronized(surfaceLock) {
                        if(inputSurface == null) {
                            break;
                        }
                        inputSurface.drawPreview();
                    }

                    // Skip encoding while the transfer queue is full or recording has not started
                    if (videoEncoder != null && videoTransfer != null && 5 <= videoTransfer.getQueueSize()
                            || !recording) {
                        continue;
                    }

                    /**
                     * Renders the Texture to be encoded to the MediaCodec's InputSurface
                     */
                    if (true == skipFrames && !frameSkipped) {
                        frameSkipped = true;
                        continue;
                    }
                    frameSkipped = false;

                    synchronized(surfaceLock) {
                        if(inputSurface == null) {
                            break;
                        }
                        inputSurface.drawEncoder();
                    }
                    try {
                        surfaceTextureManager.updateTexImage();
                    } catch (Exception e) {
                        break;
                    }

                    // Map the texture timestamp onto the wall clock (31-bit ms plus offset),
                    // keeping the sub-millisecond nanoseconds.
                    long presentationTimeNs = previewTexture.getTimestamp();
                    long nanoTime = System.nanoTime();
                    // Converts the texture timestamp from the monotonic clock to wall-clock ms,
                    // masked to 31 bits. E.g. a frame 20 ms old at wall time 1000 gives 980 +
                    // timeOffset ms.
                    long time = (System.currentTimeMillis() - (nanoTime - presentationTimeNs) / 1000000L) & 0x7fffffffL;
                    time = time + timeOffset;
                    // Gives nanoseconds again: the sub-ms part of the texture time plus the ms
                    // value times 1000000.
                    long encoderTimeNs = presentationTimeNs % 1000000L + time * 1000000L;

                    /** DEBUG - delay measurement */
                    frameCounter++;
                    if (100 == frameCounter) {
                        frameCounter = 0;
                        long timeNow = (System.currentTimeMillis() & 0x7fffffff) + timeOffset;
                        long realPdt = encoderTimeNs / 1000000L;
                        Log.d(TAG, "DELAY_MEASUREMENT : Encoder input " +
                                        " UVC = " + timeNow + ", CTS = " + realPdt + ", delay = " + (timeNow - realPdt));
                    }

                    synchronized(surfaceLock) {
                        if(inputSurface == null) {
                            break;
                        }
                        inputSurface.setPresentationTime(encoderTimeNs);
                        inputSurface.swapBuffers();
                    }

                    videoEncoder.drainOutput(false);
                } // end of while(running)
                // Leaving the loop by break also clears running, so stopRecording() afterwards
                // releases directly.
                running = false;

                // End of stream is signalled only when the encoder surface was attached, so the
                // encoder can flush its last output.
                if (recording) {
                    synchronized(surfaceLock) {
                        if(inputSurface != null) {
                            inputSurface.signalEndOfStream();
                        }
                    }
                }
                release();
                if (listener != null) {
                    listener.onStoped();
                }
            }   // end of run()
        }, "SurfaceTextureEncoderThread").start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * The methods below are API
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * Builds the output file name and notifies the recording start,
     * immediately or delayed until startTimeMs.
     */
    public final int startRecording(String name, long startTimeMs) {
        // Both return codes set bit 31: 1 << 31 wraps to Integer.MIN_VALUE, and the error code is
        // that plus 1.
        int value = (1 << 31) + 1;
        if (name == null || name.trim().isEmpty()) {
            return value;
        }
        long timeSeed = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStampString = dateFormat.format(new Date(timeSeed));
        fileName = name.trim() + "_" + timeStampString + ".3gp";
        // Without an output directory the name is stored but no start is notified and the error
        // code is returned.
        if (outputDir != null) {
            String outputFilePath = outputDir + "/" + fileName;
            if(0 == startTimeMs)
            {
                notifyRecordingStarted();
            }
            else{
                // The start time is compared on the same clock as the frame times: 31-bit wall ms
                // plus timeOffset.
                long currentTimeMs = (System.currentTimeMillis() & 0x7fffffff) + timeOffset;
                long startDelaytimeMs = startTimeMs - currentTimeMs;
                if(0 >= startDelaytimeMs)
                {
                    notifyRecordingStarted();
                }
                else{
                    // new Handler() needs a Looper on the calling thread, so a delayed start must
                    // be requested from such a thread, e.g. the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyRecordingStarted();
                        }
                    }, startDelaytimeMs);
                }
            }
            value = 1 << 31;
        }
        return value;
    }

    /**
     * @note This method releases all resources (Encoder, Recorder, Transfer and Camera).
     *           if caller needs to re-start or set another instance, the caller have to
     *           acquire Camera object again.
     */
    public final void release() {
        recording = false;
        if (videoTransfer != null ) {   
            Log.d(TAG, "close mVideoEncodedDataTransfer");
            videoTransfer.close();
            videoTransfer = null;
        }
        videoConnected = false;
        if (surfaceTextureManager != null) {
            Log.d(TAG, "release mSurfaceTeturetManager");
            surfaceTextureManager.release();
            surfaceTextureManager = null;
        }
        // Done under surfaceLock so the encoding thread, which checks inputSurface under the same
        // lock, never draws on a released surface.
        synchronized(surfaceLock) {
            if( inputSurface != null ) {
                Log.d(TAG, "release mInSurface");
                inputSurface.releaseEgl();
                inputSurface.release();
                inputSurface = null;
            }
        }
        if (camera != null) {
            Log.d(TAG, "release Camera");                         
            cameraOpened = false;   
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            camera = null;
        }         
        if( videoEncoder != null ) {
            Log.d(TAG, "stop mVideoEncoder");
            videoEncoder.stop();
            videoEncoder = null;
        }
        if( audioTransfer != null ) {       
            Log.d(TAG, "close mAudioEncodedDataTransfer");
            audioTransfer.close();
            audioTransfer = null;
        }
        audioConnected = false;
        if( audioEncoder != null ) {
            Log.d(TAG, "stop mAudioRecorder");
            audioEncoder.stop();
            audioEncoder = null;
        }
        if (executor != null) {
            Log.d(TAG, "shutdown mThreadPoolExecutor");
            if (!executor.isShutdown()) {
                executor.shutdownNow();
            }
            executor = null;
        }   

        Log.d(TAG, "release done");
    }

    /**
     * set Timeoffset to calculate for presentationtime
     * 
     * @param offset offset added to the presentation times
     */
    public final void setTimeOffset(long offset) {
        timeOffset = offset;
    }

    /**
     * prepare to start the begin of capture and encoding
     */
    public final void start(SurfaceTexture surfaceTexture, int resolution) throws IllegalStateException, RuntimeException {
        if (surfaceTexture == null) {
            throw new RuntimeException("SurfaceTexture is null");
        }

        // [1] configure encoder
        long offset = timeOffset;
        // timeOffset is read before resetState(); the audio encoder is built with it. After a
        // release() the executor is made again.
        resetState();
        if (executor == null) {
            executor = new ThreadPoolExecutor(4, 4, 4, TimeUnit.SECONDS,
                                          new LinkedBlockingQueue<Runnable>());
        }
        audioEncoder = new LVMicEncoder(offset);
        if( audioEncoder != null ) {
            audioEncoder.setThreadPoolExecutor(executor);
            audioEncoder.setOnListener(new LVCameramanManagerAudioListener(this));
        }
        videoEncoder = new LVVideoEncoder();   
        if( videoEncoder != null ) {
            videoEncoder.setExecutor(executor);
            videoEncoder.setListener(new LVCameramanManagerVideoListener(this));
        }
        // Only resolution 3 selects 1280x720 at 2 Mbit/s; every other value gives 640x480 at 1 Mbit/s.
        switch( resolution ) { 
            case 3:
                width = 1280;
                height = 720;
                bitrate = 2000000;
                break;
            default:
                width = 640;
                height = 480;
                bitrate = 1000000;
                break;
        }

        // [2] open camera and assign encoder output surface to camera preview output surface
        inputTexture = surfaceTexture;
        inputTexture.setDefaultBufferSize(width, height);
        // SurfaceTexture encoding is used only above API 18; older devices take the NV21
        // byte-array path.
        useSurfaceTexture = Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT;
        openCamera(width, height, useSurfaceTexture);

        if( videoEncoder != null ) {
            // Arguments after the bitrate are 30 and 10, the same pair getConfigData() passes, so
            // both describe the same stream.
            videoEncoder.configure(width, height, bitrate, 30, 10, useSurfaceTexture);
        }

        // Either path sets running and ends with release() and onStoped when the loop ends.
        if (!useSurfaceTexture) {
            running = true;
            new Thread(new LVCameramanManagerPreviewCallbackLoop(this)).start();
        } else {
            startEncodingThread();
        }

        // Notify 'onPrepared' to the listener
        if (listener != null) {
            listener.onPrepared();
        }
    }

    /**
     * set auto focus listener and start auto focus
     * @param l
     */
    public final void setAutoFocusListener(Cameraman.AutoFocusCallback l) {
        synchronized(focusLock) {
            autoFocusListener = l;
        }
        if (camera != null && cameraOpened) {
            // The callback reads the listener under focusLock, so cancelAutoFocus() clearing it
            // suppresses a late result.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public final void onAutoFocus(boolean success, Camera camera) {
                    synchronized(focusLock) {
                        if (autoFocusListener != null) {
                            autoFocusListener.onFocusResult(success);
                        }
                    }
                }
            });   
        }
    }
    /**
     * set EngineManagerListener
     * @param l
     */
    public final void setEngineListener(OnEngineManagerListener l){
        listener = l;
    }
    /***
     * Sets the output directory and creates it if it does not exist.
     * @param dir
     */
    public final void setOutputDir(final String dir) {
        outputDir = dir;
		if (outputDir != null) {
			File folder = new File(outputDir);
			if( !folder.exists() ) {
				folder.mkdir();
			}
        }
    }

    /**
     * sets if frame skipping has to be enabled
     * @param skip
     */
    public final void setFrameSkipping(boolean skip){
        if(skip){
            skipFrames = true;
        }else{
            skipFrames = false;
        }
    }

    /**
     * Sets the Zoom value on the camera
     * @param level
     * @return true/false, depending if the zoom could be changed
     */
    public final boolean setZoom(int level) {
        if (camera != null && cameraOpened) {
            if (level == zoomLevel) {
                return true;
            }
            Camera.Parameters param = camera.getParameters();
            if (param != null) {
                param.setZoom(level);
                List<Camera.Area> applyFocusAreas = new ArrayList<Camera.Area>();
                // A single all-zero area with weight 0 is passed, replacing any touch area after a
                // zoom change.
                applyFocusAreas.add(new Camera.Area(new Rect(0, 0, 0, 0), 0));
                param.setFocusAreas(applyFocusAreas);
                List<Camera.Area> applyMeteringAreas = new ArrayList<Camera.Area>();
                applyMeteringAreas.add(new Camera.Area(new Rect(0, 0, 0, 0), 0));
                param.setMeteringAreas(applyMeteringAreas);
                camera.setParameters(param);
                // Skipping equal levels relies on this cache; getZoom() refreshes it from the
                // camera.
                zoomLevel = level;
                return true;
            }
        }
        return false;
    }

    /**
     * Focus at a point of the view.
     *
     * @param  touchX x coordinate of the touch point; negative clears the areas
     * @param  touchY y coordinate of the touch point; negative clears the areas
     * @param  mirrored the x and y axes of the view are swapped
     * @param  focusAreaWidth the width of the touch area.
     * @param  focusAreaHeight the height of the touch area.
     * @param  viewWidth the width of the view.
     * @param  viewHeight the height of the view.
     * @return true, if successful
     */
    public final boolean setFocusAt(final int touchX, final int touchY,
            final boolean mirrored,
            final int focusAreaWidth, final int focusAreaHeight,
            final int viewWidth, final int viewHeight) {
        boolean ok = false;
        // Focus and metering areas need API 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ok = false;
        } else if (touchX < 0 || touchY < 0) {
            // Compensate focus by cleaning acitive focus area.
            ok = applyFocusAreas(null, null);
        } else {
            int maxFocusAreas = 0;
            int maxMeteringAreas = 0;
            if (camera != null && cameraOpened) {
                // Query the supported number of areas.
                final Camera.Parameters param = camera.getParameters();
                if (param != null) {
                    maxFocusAreas = param.getMaxNumFocusAreas();
                    maxMeteringAreas = param.getMaxNumMeteringAreas();
                }									
            }

            ArrayList<Camera.Area> focusAreaList = null;
            ArrayList<Camera.Area> meteringAreaList = null;
            Rect focusArea = null;

            if (maxFocusAreas > 0) {
                final float factorFocus = 1.0f;
                focusArea = computeFocusRect(mirrored, focusAreaWidth, focusAreaHeight, factorFocus,
                        touchX, touchY, viewWidth, viewHeight);
                focusAreaList = new ArrayList<Camera.Area>();
                focusAreaList.add(new Camera.Area(focusArea, 1));
            }

            if (maxMeteringAreas > 0) {
                // The metering rect is shifted by 1.5 times the area size, while the focus rect
                // uses 1.0.
                final float factorMetering = 1.5f;
                focusArea = computeFocusRect(mirrored, focusAreaWidth, focusAreaHeight, factorMetering,
                        touchX, touchY, viewWidth, viewHeight);
                meteringAreaList = new ArrayList<Camera.Area>();
                meteringAreaList.add(new Camera.Area(focusArea, 1));
            }

            ok = applyFocusAreas(focusAreaList, meteringAreaList);
        }
        return ok;
    }

    /**
     * connect() with remote server
     * @param wifiIp server address
     * @param port video port; the audio port is port + 5
     * @return true
     */
    public final boolean connectTransfers(final String wifiIp, int port) {
        boolean ret = true;
        if( videoTransfer != null ) {
            videoTransfer.close();
        }
        videoTransfer = new LVEncodedDataTransfer(wifiIp, port, timeOffset, "video");
        if( videoTransfer != null ) {
            videoTransfer.setExecutor(executor);
            videoTransfer.setListener(new LVEncodedDataTransfer.OnEncodedDataTransferListener() {
                @Override
                public final void onConnectionResult(int result) {
                    Log.e(TAG, "Video onConnectionResult " + result);
                    // Result 0 means connected and also arms startPending, so recording starts on
                    // the encoding thread's next pass. Results 1 and 2 report error 101.
                    if (result == 0) {
                        videoConnected = true;
                        startPending = true;
                    } else if (1 == result) {
                        if (listener != null) {
                            listener.onErrorStatus(101);
                            return;
                        }
                    } else if (2 == result) {
                        if(listener != null) {
                            listener.onErrorStatus(101);
                            return;
                        }
                    }
                    // onJoinGroupDone fires only once both transfers are connected, whichever
                    // reports last.
                    if (videoConnected && audioConnected && listener != null) {
                        listener.onJoinGroupDone();
                    }
                }

                @Override
                public final void onWriteResult(int result) {
                    Log.e(TAG, "Video onWriteResult " + result);
                    if (3 == result) {
                        if (listener != null) {
                            listener.onErrorStatus(1);
                        }
                    }
                }
            });
            videoTransfer.start();
        }
        if( audioTransfer != null ) {
            audioTransfer.close();
        }
        // Audio goes to port + 5, e.g. video on 5000 means audio on 5005.
        audioTransfer = new LVEncodedDataTransfer(wifiIp, port + 5, timeOffset, "audio");
        if( audioTransfer != null ) {
            audioTransfer.setExecutor(executor);
            audioTransfer.setListener(new LVEncodedDataTransfer.OnEncodedDataTransferListener() {
                @Override
                public final void onConnectionResult(int result) {
                    Log.e(TAG, "Audio onConnectionResult " + result);
                    if (result == 0) {
                        audioConnected = true;
                    }
                    if (videoConnected && audioConnected && listener != null) {
                        listener.onJoinGroupDone();
                    }
                }

                @Override
                public final void onWriteResult(int result) {
                    Log.e(TAG, "Audio onWriteResult " + result);
                    if (3 == result) {
                        if(listener != null) {
                            listener.onErrorStatus(1);
                        }
                    }
                }
            });
            audioTransfer.start();
        }

        return ret;
    }

    /**
     * set focus mode
     * 
     * @param focusMode
     */
    public final void setFocusMode(String focusMode) {
        if(focusMode != null) {
            if (camera != null && cameraOpened) {
                final Camera.Parameters param = camera.getParameters();
                if (param != null) {
                    param.setFocusMode(focusMode);
                    try {
                        camera.setParameters(param);
                    } catch(RuntimeException anException) {
                    }
                }   
            }
        }
    }

    /**
     * Returns the codec configuration data for the current video settings.
     * 
     * @return
     */
    public final byte[] getConfigData() {
        return new CodecConfigBuilder().build(width, height, bitrate, 30, 10);
    }

    /**
     * Returns the path of the output file, built from the output directory and the file name
     * @return String path, or null if either is not set
     */
    public final String getFilePath() {
        return fileName != null && outputDir != null ? outputDir + "/" + fileName : null;
    }

    /**
     * Returns maximum Zoom value the camera can perform
     * @return maxZoom
     */
    public final int getMaxZoom() {
        // A non-zero cached value is returned without asking the camera again.
        if (maxZoom != 0 || camera == null || !cameraOpened) {
            return maxZoom;
        }
        final Camera.Parameters param = camera.getParameters();
        if (param != null) {
            maxZoom = param.getMaxZoom();
            return maxZoom;
        }
        return 0;
    }

    /**
     * get Zoom value of the camera which is set at present
     * @return
     */
    public final int getZoom() {
        if (camera == null || !cameraOpened) {
            return 0;
        }
        Camera.Parameters param = camera.getParameters();
        if (param != null) {
            zoomLevel = param.getZoom();
            return zoomLevel;
        }
        return 0;
    }

    /**
     * get Zoom ratio of the camera at present
     * 
     * @return the zoom ratios, or null if the camera is not open
     */
    public final List<Integer> getZoomRatios() {
        if (camera == null || !cameraOpened) {
            return null;
        }
        Camera.Parameters param = camera.getParameters();
        if (param != null) {
            return param.getZoomRatios();
        }
        return null;
    }

    /**
     * stop video recording.
     */
    public final void stopRecording() {
        // A running thread does the release and onStoped itself when its loop ends; calling
        // release() here too would race with it.
        if (running) {
            // The running thread releases the resources when it ends.
            running = false;
        } else {
            /* no thread is running, release directly */
            release();
            if (listener != null) {
                listener.onStoped();
            }
        }
        stopFrameRateTimer();
    }

    public final void cancelAutoFocus() {
        synchronized(focusLock) {
            autoFocusListener = null;
        }
        if (camera != null && cameraOpened) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * Starts a timer that reports the number of encoded frames once per second
     * through {@link OnEngineManagerListener#onFrameRate(int)}.
     * It runs until {@link #stopFrameRateTimer()} is called.
     */
    public final void startFrameRateTimer() {
        frameCount = 0;
        // frameCount is reset first so the first report counts only frames since this start.
        stopFrameRateTimer();
        frameRateTimer = new FrameRateTimer(new FrameRateListener());
        frameRateTimer.startPolling();
    }

    /**
     * {@link #startFrameRateTimer()} stop the internally started thread.
     */
    public final void stopFrameRateTimer() {
        if (frameRateTimer != null) {
            frameRateTimer.stop();
            frameRateTimer = null;
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Inner classes
     * ---------------------------------------------------------------------------------------------
     */    
    final class FrameRateTimer extends ThreadPoolExecutor {
        private final FrameRateListener listener;
        private boolean stopped = false;
        /**
         * Single-thread executor polling the frame count until {@link #stop()} is called.
         * @param listener receives the frame rate
         */
        public FrameRateTimer(FrameRateListener listener) {
            super(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            this.listener = listener;
        }

        public final void stop() {
            // shutdownNow interrupts the sleep; the stopped flag also ends the loop if the
            // interrupt arrives between checks.
            stopped = true;
            if ( ! isShutdown()) {
                shutdownNow();
            }
        }

        public final void startPolling() {
            final FrameRateTimer timer = this;
            this.execute(new Runnable() {
                @Override
                public final void run() {
                    if(timer.listener != null) {
                        while ( ! timer.stopped) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                break;
                            }
                            if (timer.stopped) {
                                break;
                            }
                            // Reading and zeroing frameCount is not atomic with the encoder
                            // callback's increment, so a frame can be lost from one count. Seconds
                            // with no frames are not reported.
                            int rate = frameCount;
                            frameCount  = 0;
                            if (0 < rate) {
                                timer.listener.notifyFrameRate(rate);
                            }
                        }
                    }
                }
            });
        }
    }
    private final class FrameRateListener {
        /**
         * Passes the number of frames encoded in the last second to {@link LVCameramanManager#listener}.
         * @param rate frames/ second
         */
        public void notifyFrameRate(int rate) {
            if(listener != null) {
                listener.onFrameRate(rate);
            }
        }
    }
}
