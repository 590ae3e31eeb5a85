package com.drataza.videoedit;

/**
 * Playback and editor callbacks; implementers decide the units of the float times passed to
 * seekTo.
 */
public interface IVideoPlayback {

    /**
     * Interface to be implemented by VideoEdit classes
     * Defines the callback functionality
     */
    void startVideo();

    void pauseVideo();

    void stopVideo();

    int getVideoBitrate();

    void seekTo(float startTime, float endTime, float position);

    void rightCursorPositionModified(boolean status);

    void showLowStorageAlert(final long requiredStorageSize);

}
