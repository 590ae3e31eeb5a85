package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.drataza.grouprecorder.R;

/**
 * The cameraman's zoom and focus indicator. The director drives the zoom, so the scale calls take
 * no gesture: they only show, redraw and hide the zoom ring and ratio.
 */
public class ZoomRenderer extends OverlayRenderer {
    @SuppressWarnings("unused")
    private static final String TAG = "ZoomRenderer";

    /**
     * Milliseconds the focused or failed icon stays before it is hidden.
     */
    private static final int FOCUS_RESULT_TIME = 800;

    private final Paint mPaint;
    private final Paint mTextPaint;
    private final int mInnerStroke;
    private final int mOuterStroke;
    private final float mMinCircle;
    private final Rect mTextBounds = new Rect();
    private float mMaxCircle;
    private int mCenterX;
    private int mCenterY;

    private int mZoom;
    private int mMaxZoom;
    private int mMinZoom;
    private int mZoomSig;
    private int mZoomFraction;
    /**
     * Volatile because this and the focus bitmap are set by calls that may come from engine
     * threads and are read while drawing on the UI thread.
     */
    private volatile boolean mZooming;

    private final Bitmap mFocusingBitmap;
    private final Bitmap mFocusedBitmap;
    private final Bitmap mFocusFailedBitmap;
    private volatile Bitmap mFocusBitmap;
    private int mFocusX;
    private int mFocusY;
    private final Runnable mHideFocus = new Runnable() {
        @Override
        public void run() {
            mFocusBitmap = null;
            // Hides only if no zoom is on screen; otherwise onScaleEnd hides the overlay later.
            if (!mZooming) {
                setVisible(false);
            }
        }
    };

    public ZoomRenderer(Context context) {
        Resources res = context.getResources();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mTextPaint = new Paint(mPaint);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.zoom_font_size));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAlpha(0xc0);
        mInnerStroke = res.getDimensionPixelSize(R.dimen.focus_inner_stroke);
        mOuterStroke = res.getDimensionPixelSize(R.dimen.focus_outer_stroke);
        mMinCircle = res.getDimensionPixelSize(R.dimen.zoom_ring_min);
        mFocusingBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_focus_focusing);
        mFocusedBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_focus_focused);
        mFocusFailedBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_focus_focuse_failed);
        // Starts hidden; only a scale or focus call shows it.
        setVisible(false);
    }

    public void setZoomMax(int zoomMaxIndex) {
        mMaxZoom = zoomMaxIndex;
        // The lowest zoom index is always 0.
        mMinZoom = 0;
    }

    public void setZoom(int index) {
        mZoom = index;
    }

    /**
     * Takes hundredths of a zoom ratio, like PinchZoomRenderer.setZoomValue: 235 is shown as "2.3x".
     */
    public void setZoomValue(int value) {
        // The hundredths digit is cut, not rounded: 239 becomes 23 and is also shown as "2.3x".
        value /= 10;
        mZoomSig = value / 10;
        mZoomFraction = value % 10;
    }

    public boolean onScaleBegin() {
        mZooming = true;
        setVisible(true);
        return true;
    }

    public boolean onScale() {
        update();
        return true;
    }

    public void onScaleEnd() {
        mZooming = false;
        // Stays visible while a focus icon is still shown.
        if (mFocusBitmap == null) {
            setVisible(false);
        } else {
            update();
        }
    }

    public void setTouchFocus(int centerX, int centerY) {
        if (mOverlay != null) {
            // Drops a pending hide from an earlier result, which would otherwise clear this new
            // icon.
            mOverlay.removeCallbacks(mHideFocus);
        }
        mFocusX = centerX;
        mFocusY = centerY;
        mFocusBitmap = mFocusingBitmap;
        setVisible(true);
    }

    public void setAutoFocusResult(boolean success) {
        // Acts only while focusing; a second result, or one that arrives after a hide, is ignored.
        if (mFocusBitmap != mFocusingBitmap) {
            return;
        }
        mFocusBitmap = success ? mFocusedBitmap : mFocusFailedBitmap;
        update();
        if (mOverlay != null) {
            // Posted on the overlay, so the hide runs on the UI thread. Without an overlay the
            // result icon stays until the next touch focus or hide.
            mOverlay.postDelayed(mHideFocus, FOCUS_RESULT_TIME);
        }
    }

    /**
     * Twice the focused icon's size, as PinchZoomRenderer reports it; 0 if the icon did not decode.
     */
    public int getFocusWidth() {
        return mFocusedBitmap != null ? mFocusedBitmap.getWidth() * 2 : 0;
    }

    public int getFocusHeight() {
        return mFocusedBitmap != null ? mFocusedBitmap.getHeight() * 2 : 0;
    }

    @Override
    public void hideRenderer() {
        // A pending hide could otherwise fire after this and act on newer state.
        if (mOverlay != null) {
            mOverlay.removeCallbacks(mHideFocus);
        }
        mFocusBitmap = null;
        mZooming = false;
        super.hideRenderer();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        mCenterX = (r - l) / 2;
        mCenterY = (b - t) / 2;
        // Example: 1080 x 1920 bounds with a 100 px inner circle give an outer radius of (1080 -
        // 100) / 2 = 490.
        mMaxCircle = (Math.min(getWidth(), getHeight()) - mMinCircle) / 2.0f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Read once, since the field can be cleared between the null check and the draw.
        Bitmap focus = mFocusBitmap;
        if (focus != null) {
            // Centres the icon on the touch point.
            canvas.drawBitmap(focus, mFocusX - focus.getWidth() / 2, mFocusY - focus.getHeight() / 2, null);
        }
        if (!mZooming) {
            return;
        }
        mPaint.setStrokeWidth(mInnerStroke);
        canvas.drawCircle(mCenterX, mCenterY, mMinCircle, mPaint);
        canvas.drawCircle(mCenterX, mCenterY, mMaxCircle, mPaint);
        // Skipped when no zoom range is set, which would divide by zero.
        if (mMaxZoom > mMinZoom) {
            // The ring grows from the inner to the outer circle as the zoom index goes from min to max.
            mPaint.setStrokeWidth(mOuterStroke);
            // Example: index 5 of 0..10 with radii 100 and 490 gives 100 + 5 * 390 / 10 = 295.
            canvas.drawCircle(mCenterX, mCenterY,
                    mMinCircle + (mZoom - mMinZoom) * (mMaxCircle - mMinCircle) / (mMaxZoom - mMinZoom), mPaint);
        }
        String txt = mZoomSig + "." + mZoomFraction + "x";
        mTextPaint.getTextBounds(txt, 0, txt.length(), mTextBounds);
        // Subtracting the text box centre places the middle of the box, not the start of the
        // baseline, on the ring's centre.
        canvas.drawText(txt, mCenterX - mTextBounds.centerX(), mCenterY - mTextBounds.centerY(), mTextPaint);
    }
}
