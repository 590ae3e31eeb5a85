package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its renderers over the preview. It consumes no touches, so they reach the container's
 * touch listener underneath. Renderers may be updated from engine threads, hence postInvalidate.
 */
public class RenderOverlay extends FrameLayout {
    private final List<OverlayRenderer> mRenderers = new ArrayList<OverlayRenderer>();

    public RenderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this no renderer would be drawn.
        setWillNotDraw(false);
    }

    public void addRenderer(OverlayRenderer renderer) {
        mRenderers.add(renderer);
        renderer.setOverlay(this);
        // Before the first layout these sizes are 0; onLayout sets the real bounds later.
        renderer.layout(0, 0, getWidth(), getHeight());
    }

    public void remove(OverlayRenderer renderer) {
        mRenderers.remove(renderer);
        renderer.setOverlay(null);
    }

    public void release() {
        clearAnimation();
        // Renderers are detached first, so their later update calls do not redraw a released view.
        for (OverlayRenderer renderer : mRenderers) {
            renderer.setOverlay(null);
        }
        mRenderers.clear();
    }

    public void update() {
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (OverlayRenderer renderer : mRenderers) {
            // Bounds are local, so each renderer's origin is the overlay's top-left corner.
            renderer.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Renderers draw in the order they were added, so later ones paint on top.
        for (OverlayRenderer renderer : mRenderers) {
            renderer.draw(canvas);
        }
    }
}
