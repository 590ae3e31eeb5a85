/*
 * Stand-in for the video editor library's MediaItem (com.drataza.videoeditor), outside code that
 * can't be had: the id and file of an item, and the thumbnail callback.
 */
package com.drataza.videoeditor;

import android.graphics.Bitmap;

public abstract class MediaItem {

    public interface GetThumbnailListCallback {
        void onThumbnail(Bitmap bitmap, int index, int timeMs);
    }

    private final String mId;
    private final String mFilename;

    protected MediaItem(String mediaItemId, String filename) {
        mId = mediaItemId;
        mFilename = filename;
    }

    public String getId() {
        return mId;
    }

    public String getFilename() {
        return mFilename;
    }
}
