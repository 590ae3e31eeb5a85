/*
 * Runs the capture path used when the surface-texture encoder is off: camera preview frames arrive
 * as byte arrays through a preview callback and go to the video encoder with a wall-clock
 * timestamp, while this thread polls the manager's shared flags every 50 ms. Recording begins when
 * startPending is set by the video transfer's successful connection, which starts both encoders.
 * The loop ends when running is cleared, and then the manager is released and onStoped is
 * reported.
 */
package com.drataza.lvgr;

import android.hardware.Camera;
import android.util.Log;

final class LVCameramanManagerPreviewCallbackLoop implements Runnable {
    final LVCameramanManager manager;

    LVCameramanManagerPreviewCallbackLoop(LVCameramanManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (manager.camera != null && manager.cameraOpened) {
            try {
                manager.camera.setPreviewTexture(manager.inputTexture);
                manager.camera.setPreviewCallback(
                    new Camera.PreviewCallback() {
                        private int frameCounter = 0;

                        @Override
                        public final synchronized void onPreviewFrame(byte[] data, Camera camera) {      
                            // A frame is dropped when the camera or video encoder is gone, or when
                            // the video transfer holds 5 or more entries; a null transfer does not
                            // block encoding.
                            if( manager.camera == null || manager.videoEncoder == null 
                                    || (!(manager.videoTransfer == null 
                                    || 5 > manager.videoTransfer.getQueueSize()))) {
                            } else if(true == manager.skipFrames && !manager.frameSkipped) {
                                // With skipping on, frames alternate: this one is skipped and the
                                // next one is encoded.
                                manager.frameSkipped = true;
                            } else {
                                manager.frameSkipped = false;
                                // Wall clock (31-bit ms plus offset) in nanoseconds, keeping the sub-ms part of nanoTime
                                long nanoTime = System.nanoTime();
                                long time = (System.currentTimeMillis() & 0x7fffffff) + manager.timeOffset;
                                // Example: masked millis 1000, offset 0, and a nanoTime ending in
                                // 250000 ns give 1000 * 1000000 + 250000 = 1000250000 ns.
                                nanoTime = nanoTime % 1000000L + time * 1000000L;
                                
                                /** DEBUG - delay measurement */
                                frameCounter++;
                                if (100 == frameCounter) {
                                    frameCounter = 0;
                                    long timeNow = (System.currentTimeMillis() & 0x7fffffff) + manager.timeOffset;
                                    long realPdt = nanoTime / 1000000L;
                                    Log.d("LVCameramanManager", "DELAY_MEASUREMENT : Encoder input " +
                                                    " UVC = " + timeNow + ", CTS = " + realPdt + ", delay = " + (timeNow - realPdt));
                                }

                                manager.videoEncoder.queueInputFrame(data, nanoTime);
                            }
                        }
                    });
                manager.camera.startPreview();
            } catch (Exception anException) {
                Log.e("LVCameramanManager", anException.getMessage());
                // A failed preview setup makes the loop below exit at once, so the manager is
                // still released.
                manager.running = false;
            }
        }
        while (manager.running) {
            if( manager.startPending ) {
                if( manager.videoEncoder != null ) {
                    manager.videoEncoder.start();
                }
                manager.recording = true;
                manager.startPending = false;
                if( manager.audioEncoder != null ) {
                    manager.audioEncoder.start();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }

        // Reached on every exit, including an interrupt, so camera, encoders and transfers are
        // freed before onStoped.
        manager.release();
        if (manager.listener != null) {
            manager.listener.onStoped();
        }
    }
}
