/*
 * Stand-in for the video editor library's VideoEditor (com.drataza.videoeditor), outside code that
 * can't be had: only the members the app calls. Export writes the first media item, cut and with
 * its music, through MediaVideoItem.
 */
package com.drataza.videoeditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoEditor {

    public interface ExportProgressListener {
        void onProgress(VideoEditor videoEditor, String filename, int progress);
    }

    private final List<MediaItem> mMediaItems = new ArrayList<MediaItem>();

    VideoEditor() {
    }

    public synchronized void addMediaItem(MediaItem mediaItem) {
        mMediaItems.add(mediaItem);
    }

    /**
     * Removes the item with this id and returns it, or returns null when no item has it.
     */
    public synchronized MediaItem removeMediaItem(String mediaItemId) {
        for (MediaItem mediaItem : mMediaItems) {
            if (mediaItem.getId().equals(mediaItemId)) {
                mMediaItems.remove(mediaItem);
                return mediaItem;
            }
        }
        return null;
    }

    /**
     * Blocks until the file is written, then reports progress 100.
     */
    public void export(String filename, ExportProgressListener listener) throws IOException {
        MediaVideoItem item;
        synchronized (this) {
            item = (MediaVideoItem) mMediaItems.get(0);
        }
        item.export(filename);
        listener.onProgress(this, filename, 100);
    }

    public synchronized void release() {
        mMediaItems.clear();
    }
}
