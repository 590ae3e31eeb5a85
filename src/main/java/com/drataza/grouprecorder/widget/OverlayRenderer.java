package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.graphics.Canvas;

/**
 * One layer drawn by a RenderOverlay. The overlay sets itself and the bounds when the renderer is
 * added and on every layout.
 */
public abstract class OverlayRenderer {
    protected RenderOverlay mOverlay;

    protected int mLeft;
    protected int mTop;
    protected int mRight;
    protected int mBottom;

    /**
     * Starts false, so a renderer draws nothing until setVisible(true).
     */
    protected boolean mVisible;

    public void setVisible(boolean visible) {
        mVisible = visible;
        update();
    }

    public void hideRenderer() {
        setVisible(false);
    }

    public abstract void onDraw(Canvas canvas);

    public void draw(Canvas canvas) {
        if (mVisible) {
            onDraw(canvas);
        }
    }

    public void setOverlay(RenderOverlay overlay) {
        mOverlay = overlay;
    }

    public void layout(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /**
     * Null while the renderer belongs to no overlay.
     */
    protected Context getContext() {
        if (mOverlay != null) {
            return mOverlay.getContext();
        }
        return null;
    }

    /**
     * Stays 0 until the first layout call gives bounds.
     */
    public int getWidth() {
        return mRight - mLeft;
    }

    public int getHeight() {
        return mBottom - mTop;
    }

    /**
     * Without an overlay a change requests no redraw; it shows on the overlay's next draw once the
     * renderer is added.
     */
    protected void update() {
        if (mOverlay != null) {
            mOverlay.update();
        }
    }
}
