/*
 * Host part: Robolectric's VideoView (the phone's video player view) learns each video's duration
 * from the file itself, as the player would when it opens it. Like a device's player, it then
 * opens the set video in a MediaPlayer and calls the prepared listener on the main thread, or the
 * error listener when it can't play it (Robolectric's VideoView never prepares).
 */
package com.drataza.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class ShadowHostVideoView extends ShadowVideoView {

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        setDuration((int) MediaStoreProvider.durationMs(new File(uri.getPath())));
        // This opens and prepares on every setVideoURI, whereas a device's VideoView waits until
        // its surface exists.
        new Handler(Looper.getMainLooper()).post(() -> open(uri));
    }

    private void open(Uri uri) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(uri.getPath());
            player.prepare();
        } catch (Exception e) {
            if (getOnErrorListener() != null) {
                getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        if (getOnPreparedListener() != null) {
            getOnPreparedListener().onPrepared(player);
        }
    }
}
