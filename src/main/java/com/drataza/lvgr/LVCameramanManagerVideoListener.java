/*
 * Receives encoded video from the video encoder and passes it to the manager's video transfer with
 * the timestamp in milliseconds. It also counts each buffer in the manager's frameCount, which the
 * frame-rate timer reads and resets every second.
 */
package com.drataza.lvgr;

import android.util.Log;

final class LVCameramanManagerVideoListener implements LVVideoEncoder.OnMediaEncoderListener {    
    private LVCameramanManager manager;
    private int frameCounter;
    
    LVCameramanManagerVideoListener(LVCameramanManager manager) {
        this.manager = manager;
        this.frameCounter = 0;
    }
    
    @Override
    public final void onEncodedData(long presentationTimeUs, int size,
            byte[] buffer) {
        /** DEBUG - delay measurement */
        frameCounter++;
        if (100 == frameCounter) {
            frameCounter = 0;
            long timeNow = (System.currentTimeMillis() & 0x7fffffff) + manager.timeOffset;
            long realPdt = presentationTimeUs / 1000L;
            Log.d("LVCameramanManager", "DELAY_MEASUREMENT : Encoder output" +
                            " UVC = " + timeNow + ", CTS = " + realPdt + ", delay = " + (timeNow - realPdt));
        }
        
        if( manager.videoTransfer != null ) {
            manager.videoTransfer.enqueueData(presentationTimeUs/1000, size, buffer);
        }
        // Counted even when no transfer exists, so the reported rate follows encoder output, not
        // sent data.
        manager.frameCount++;
    }
}
