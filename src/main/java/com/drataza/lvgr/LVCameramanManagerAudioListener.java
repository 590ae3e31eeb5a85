/*
 * Forwards each encoded audio buffer from the mic encoder to the manager's audio transfer,
 * converting its timestamp from microseconds to milliseconds.
 */
package com.drataza.lvgr;

final class LVCameramanManagerAudioListener implements LVMicEncoder.OnListener {
    private LVCameramanManager manager;

    LVCameramanManagerAudioListener(LVCameramanManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void onEncodedData(long presentationTimeUs, int size, final byte[] buffer) {
        // Buffers are dropped once 200 entries are queued; a null audio encoder skips that limit.
        if( manager.audioTransfer != null && ( manager.audioEncoder == null 
                || 200 > manager.audioTransfer.getQueueSize() )) {
            manager.audioTransfer.enqueueData(presentationTimeUs/1000, size, buffer);
        }
    }
}
