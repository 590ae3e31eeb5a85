/*
 * Stands in for the phone's hardware-accelerated view rendering of a TextureView (Robolectric draws
 * in software, where a TextureView never gets its surface): once the view is attached to its
 * window, it is given its SurfaceTexture and its listener is told the surface is available, as the
 * device's renderer does at the view's first frame.
 */
package com.drataza.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class HostTextureView extends ShadowTextureView {
    @RealObject private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(Real.class, view).onAttachedToWindow();
        if (view.getSurfaceTexture() == null) {
            SurfaceTexture surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", surface);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        }
    }

    @ForType(TextureView.class)
    interface Real {
        @Direct
        void onAttachedToWindow();
    }
}
