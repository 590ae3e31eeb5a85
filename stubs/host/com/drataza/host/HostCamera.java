/*
 * Stands in for the phone's camera, on Robolectric's Camera shadow: it zooms (0..30) and, while
 * previewing into a SurfaceTexture, delivers a frame to it about 30 times a second, each stamped
 * with its capture time (System.nanoTime, as a device's camera clock).
 */
package com.drataza.host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static volatile Camera previewing;

    @RealObject private Camera camera;
    private volatile SurfaceTexture target;

    /** The camera that last started its preview. */
    public static Camera previewing() {
        return previewing;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // Zoom is fixed here: 0 to 30, with ratios 100 to 400 in steps of 10. A device's camera
        // reports its own range.
        if (parameters.get("max-zoom") == null) {
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
            StringBuilder ratios = new StringBuilder("100");
            for (int i = 1; i <= 30; i++) {
                ratios.append(',').append(100 + i * 10);
            }
            parameters.set("zoom-ratios", ratios.toString());
        }
        return parameters;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        target = texture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = camera;
        Thread frames = new Thread(() -> {
            while (isPreviewing() && !isReleased()) {
                SurfaceTexture texture = target;
                if (texture != null) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera frames");
        frames.setDaemon(true);
        frames.start();
    }

    /** The latched frame's capture time. */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        @Implementation
        protected long nativeGetTimestamp() {
            return System.nanoTime();
        }
    }
}
