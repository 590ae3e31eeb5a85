package com.drataza.videoedit;

public interface IVideoPlayback {

    /**
     * Interface to be implemented by VideoEdit classes
     * Defines the callback functionality
     */
    void startVideo();

    void pauseVideo();

    void stopVideo();

    int getVideoBitrate();

    void seekTo(float progress, float startTime, float endTime);

    void rightCursorPositionModified(boolean status);

    void showLowStorageAlert(final long outputFileSize);

}
