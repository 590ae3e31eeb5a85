/*
 * Stands in for the phone's hardware-accelerated display under a TextureView (Robolectric draws in
 * software, where a TextureView never gets its surface): once the view is laid out with a size it
 * has a SurfaceTexture and tells its listener so, as the display's renderer does at its first frame.
 */
package com.drataza.host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(TextureView.class)
public class HostTextureView extends ShadowView {
    @RealObject private TextureView view;
    /**
     * This surface is never destroyed. On a device the surface is destroyed when the view
     * detaches.
     */
    private SurfaceTexture surface;

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surface;
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (surface == null && width > 0 && height > 0) {
            surface = new SurfaceTexture(false);
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, width, height);
            }
        } else if (surface != null && listener != null) {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }
}
