/*
 * Host part: Robolectric's VideoView (the phone's video player view) learns each video's duration
 * from the file itself, as the player would when it opens it.
 */
package com.drataza.host;

import android.net.Uri;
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
    }
}
