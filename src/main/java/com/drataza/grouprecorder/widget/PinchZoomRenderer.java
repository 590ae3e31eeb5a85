/*
 * Draws an overlay with two kinds of camera feedback: pinch-zoom guides (a ring under each finger,
 * the zoom label at their midpoint, and arrows from each ring toward the label) and a touch-focus
 * bitmap animated at the tapped point. A pinch runs onScaleBegin, then onScale for each move, then
 * onScaleEnd; onScale turns changes in finger spacing into a new zoom index and reports it through
 * OnZoomChangedListener, while mZoom and the label only change when the caller feeds them back
 * through setZoom and setZoomValue. Focus runs setTouchFocus, then setAutoFocusResult, then a
 * delayed Disappear. Both flows share mState: while it is STATE_ZOOMING the focus code leaves
 * state and visibility alone. onDraw paints the focus bitmap first, then the zoom guides.
 */
package com.drataza.grouprecorder.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.drataza.grouprecorder.R;

public class PinchZoomRenderer extends OverlayRenderer {
    @SuppressWarnings("unused")
    private static final String TAG = "ZoomRenderer";

    /**
     * Always returns false; it does not consult mState.
     */
    public boolean isScaling() {

        return false;
    }

    private final Paint mPaint;
    private final Paint mTextPaint;
    private final int mFingerStroke;
    private final int mOuterStroke;
    private final float mMinCircle;
    private int mCenterX;
    private int mCenterY;
    private float mMaxCircle;

    private int mZoom;
    private int mMaxZoom;
    private int mMinZoom;
    private int mZoomSig;
    private int mZoomFraction;


    private OnZoomChangedListener mListener;

    /**
     * The minimum index is always reset to 0. Until this is called mMaxZoom is 0, so onScale's
     * threshold is infinite (or NaN before layout) and no zoom change is ever reported.
     */
    public void setZoomMax(int zoomMaxIndex) {
        mMaxZoom = zoomMaxIndex;
        mMinZoom = 0;
    }

    public void setZoom(int index) {
        mZoom = index;
    }

    /**
     * Takes the zoom ratio in hundredths and keeps one decimal for the label, dropping the last
     * digit: 250 becomes 25, so mZoomSig is 2, mZoomFraction is 5 and drawZoom shows "2.5x".
     */
    public void setZoomValue(int value) {
        value /= 10;
        mZoomSig = value / 10;
        mZoomFraction = value % 10;
    }

    public void setOnZoomChangeListener(OnZoomChangedListener listener) {
        mListener = listener;
    }

    public interface OnZoomChangedListener {
        public void onZoomValueChanged(int index);

        public void onZoomStart();

        public void onZoomEnd();
    }

    /**
     * The focused bitmap is decoded only to measure it and is recycled at once; if decoding fails,
     * mFocusWidth and mFocusHeight stay 0.
     */
    public PinchZoomRenderer(Context context) {
        Resources res = context.getResources();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint(mPaint);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.zoom_font_size));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAlpha(0xc0);
        mFingerStroke = res.getDimensionPixelSize(R.dimen.focus_inner_stroke);
        mOuterStroke = res.getDimensionPixelSize(R.dimen.focus_outer_stroke);
        mMinCircle = res.getDimensionPixelSize(R.dimen.zoom_finger_ring_min);
        mTextBounds = new Rect();
        setVisible(false);

        mFocusPaint = new Paint();
        mFocusPaint.setAntiAlias(true);
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_focus_focused);
        if (bitmap != null) {
            mFocusWidth = bitmap.getWidth();
            mFocusHeight = bitmap.getHeight();
            bitmap.recycle();
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // mMaxCircle is half of what is left of the shorter side after one finger ring. For
        // example, 1080x1920 with mMinCircle 60 gives (1080 - 60) / 2 = 510.
        mMaxCircle = (Math.min(getWidth(), getHeight()) - mMinCircle) / 2.0f;
        // Note the (x1, x2, y1, y2) argument order: this is the distance from (l, t) to
        // (mMaxCircle, mMaxCircle). With l = t = 0 and mMaxCircle 510 it is about 721.2 px, the
        // spread that onScale maps to the whole zoom range.
        mScreenDistance = spacing(l, mMaxCircle, t, mMaxCircle);
        mCenterX = (r - l) / 2;
        mCenterY = (b - t) / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawFocus(canvas);
        drawZoom(canvas);
    }

    /**
     * Euclidean distance between (x1, y1) and (x2, y2); the arguments are grouped by axis, not by
     * point.
     */
    private float spacing(float x1, float x2, float y1, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Reads pointer indexes 0 and 1, so the event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the direction from (x1, y1) toward (x2, y2) in radians, in the range -pi to pi, as
     * given by atan2.
     */
    private double getPoint2Angle(float x1, float y1, float x2, float y2) {
        double angle = Math.atan2(y2 - y1, x2 - x1);
        return angle;
    }

    /**
     * Only ACTION_MOVE is handled. The step is measured from mPreviousDistance, which moves only
     * when a change is reported, so slow movements add up until they cross the threshold of
     * mScreenDistance / mMaxZoom. For example, with 721.2 px and a max of 30, the threshold is
     * about 24 px. Spreading by 50 px gives mZoom + (int)(30 * 50 / 721.2) = mZoom + 2. The result
     * is clamped to [mMinZoom, mMaxZoom] and only reported; mZoom itself is not changed here.
     */
    public boolean onScale(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                mCurrentFirstFinger = new PointF(event.getX(0), event.getY(0));
                mCurrentSecondFinger = new PointF(event.getX(1), event.getY(1));
                setFingerCenter();
                float currentDistance = spacing(event);
                float increaseDistance = Math.abs(mPreviousDistance - currentDistance);
                if (increaseDistance > mScreenDistance / mMaxZoom) {
                    int direction;
                    if (mPreviousDistance > currentDistance) {
                        direction = -1;
                    } else {
                        direction = 1;
                    }
                    int zoom = mZoom + (int) (mMaxZoom * increaseDistance / mScreenDistance)
                        * direction;
                    if (zoom >= mMaxZoom) {
                        zoom = mMaxZoom;
                    } else if (zoom <= mMinZoom) {
                        zoom = mMinZoom;
                    }
                    mPreviousDistance = currentDistance;
                    if (mListener != null) {
                        mListener.onZoomValueChanged(zoom);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Switches to zooming even if a focus animation is running, which makes Disappear and
     * showFocusStart leave it alone. Fingers and the start distance are captured only on
     * ACTION_POINTER_DOWN; for other actions the earlier fingers stay, and drawZoom skips drawing
     * while they are null.
     */
    public boolean onScaleBegin(MotionEvent event) {
        mState = STATE_ZOOMING;
        setVisible(true);
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mCurrentFirstFinger = new PointF(event.getX(0), event.getY(0));
                mCurrentSecondFinger = new PointF(event.getX(1), event.getY(1));
                mPreviousDistance = spacing(event);
                setFingerCenter();
            break;
        }
        if (mListener != null) {
            mListener.onZoomStart();
        }
        update();
        return true;
    }

    /**
     * The fingers are cleared so drawZoom stops drawing. mState returns to idle only after
     * onZoomEnd has run.
     */
    public void onScaleEnd(MotionEvent event) {
        setVisible(false);
        mCurrentFirstFinger = null;
        mCurrentSecondFinger = null;
        if (mListener != null) {
            mListener.onZoomEnd();
        }
        mState = STATE_IDLE;
    }

    /**
     * Takes the lesser coordinate plus half the absolute gap on each axis, which is the plain
     * midpoint, truncated to int. For example, fingers at x 100 and 300 give 200.
     */
    private void setFingerCenter() {
        if (mCurrentFirstFinger == null || mCurrentSecondFinger == null) {
            return;
        }
        float distanceWidth = Math.abs(mCurrentFirstFinger.x
                - mCurrentSecondFinger.x);
        float distanceHeight = Math.abs(mCurrentFirstFinger.y
                - mCurrentSecondFinger.y);
        mFingerCenterX = (int) (mCurrentSecondFinger.x > mCurrentFirstFinger.x ? mCurrentFirstFinger.x
                + distanceWidth / 2
                : mCurrentSecondFinger.x + distanceWidth / 2);
        mFingerCenterY = (int) (mCurrentSecondFinger.y > mCurrentFirstFinger.y ? mCurrentFirstFinger.y
                + distanceHeight / 2
                : mCurrentSecondFinger.y + distanceHeight / 2);
    }

    private int mFingerCenterX;
    private int mFingerCenterY;
    private PointF mCurrentFirstFinger = null;
    private PointF mCurrentSecondFinger = null;
    private float mPreviousDistance = 0.0f;
    private float mScreenDistance = 0.0f;

    /**
     * Nothing is drawn unless a pinch is active with both fingers known, or while the fingers are
     * within one ring radius of each other.
     */
    private void drawZoom(Canvas canvas) {
        if (STATE_ZOOMING != mState
                || mCurrentFirstFinger == null || mCurrentSecondFinger == null) {
            return;
        }

        float distance = spacing(mCurrentFirstFinger.x, mCurrentSecondFinger.x,
                mCurrentFirstFinger.y, mCurrentSecondFinger.y);
        if (distance <= mMinCircle) {
            return;
        }

        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(0x50);
        canvas.drawCircle(mCurrentFirstFinger.x, mCurrentFirstFinger.y, mMinCircle, mPaint);
        canvas.drawCircle(mCurrentSecondFinger.x, mCurrentSecondFinger.y, mMinCircle, mPaint);

        mPaint.setStrokeWidth(mOuterStroke);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(0x50);
        // Builds the label from the values given to setZoomValue, not from mZoom. It is centred on
        // the finger midpoint by subtracting the centre of its text bounds.
        String txt = mZoomSig + "." + mZoomFraction + "x";
        mTextPaint.getTextBounds(txt, 0, txt.length(), mTextBounds);
        canvas.drawText(txt, mFingerCenterX - mTextBounds.centerX(), mFingerCenterY
                - mTextBounds.centerY(), mTextPaint);
        // The larger side of the label's bounds, used as the clearance kept around the label.
        float textBoundRadius = Math.max(mTextBounds.width(), mTextBounds.height());

        // The direction from the first finger toward the midpoint, and the distance between them,
        // used to place the line and the arrow head.
        double angle = getPoint2Angle(mCurrentFirstFinger.x, mCurrentFirstFinger.y,
                mFingerCenterX, mFingerCenterY);
        distance = spacing(mCurrentFirstFinger.x, mFingerCenterX, mCurrentFirstFinger.y,
                mFingerCenterY);
        // This measures an offset vector of length textBoundRadius / 2, so arrowDistance always
        // comes out as textBoundRadius / 2 whatever the angle.
        float arrowDistance = spacing(
                mCurrentFirstFinger.x + (float) (mMinCircle * Math.cos(angle)),
                mCurrentFirstFinger.x + (float) (mMinCircle * Math.cos(angle))
                        + (float) (textBoundRadius / 2 * Math.cos(45.0 + angle)),
                mCurrentFirstFinger.y + (float) (mMinCircle * Math.sin(angle)),
                mCurrentFirstFinger.y + (float) (mMinCircle * Math.sin(angle))
                        + (float) (textBoundRadius / 2 * Math.sin(45.0 + angle)));
        // The line and arrow are drawn only if the ring radius fits in the gap between the finger
        // and the label, minus the label clearance and the arrow size. As fingers close in, the
        // arrows drop out before the rings do.
        if (mMinCircle < distance - textBoundRadius - arrowDistance) {
            canvas.drawLine(
                    mCurrentFirstFinger.x + (float) ((mMinCircle + arrowDistance * Math.cos(
                            45.0)) * Math.cos(angle)),
                    mCurrentFirstFinger.y + (float) ((mMinCircle + arrowDistance * Math.cos(
                            45.0)) * Math.sin(angle)),
                    mCurrentFirstFinger.x + (float) ((distance - textBoundRadius) * Math.cos(angle)),
                    mCurrentFirstFinger.y + (float) ((distance - textBoundRadius) * Math.sin(angle)),
                    mPaint);
            // Three points, with the middle one on the ring edge along the line. mPaint is in FILL
            // style, so drawPath fills the enclosed triangle rather than stroking two arms.
            Path arrowPath = new Path();
            arrowPath.moveTo(
                    mCurrentFirstFinger.x + (float) (mMinCircle * Math.cos(angle))
                            + (float) (textBoundRadius / 2
                            * Math.cos(45.0 + angle)),
                    mCurrentFirstFinger.y + (float) (mMinCircle * Math.sin(angle))
                            + (float) (textBoundRadius / 2
                            * Math.sin(45.0 + angle)));
            arrowPath.lineTo(
                    mCurrentFirstFinger.x + (float) (mMinCircle * Math.cos(angle)),
                    mCurrentFirstFinger.y + (float) (mMinCircle * Math.sin(angle)));
            arrowPath.lineTo(
                    mCurrentFirstFinger.x + (float) (mMinCircle * Math.cos(angle))
                            + (float) (textBoundRadius / 2
                            * Math.cos(angle - 45.0)),
                    mCurrentFirstFinger.y + (float) (mMinCircle * Math.sin(angle))
                            + (float) (textBoundRadius / 2
                            * Math.sin(angle - 45.0)));
            canvas.drawPath(arrowPath, mPaint);
        }

        // Same line and arrow for the second finger, measured toward the same midpoint.
        angle = getPoint2Angle(mCurrentSecondFinger.x, mCurrentSecondFinger.y,
                mFingerCenterX, mFingerCenterY);
        distance = spacing(mCurrentSecondFinger.x, mFingerCenterX, mCurrentSecondFinger.y,
                mFingerCenterY);
        arrowDistance = spacing(
                mCurrentSecondFinger.x + (float) (mMinCircle * Math.cos(angle)),
                mCurrentSecondFinger.x + (float) (mMinCircle * Math.cos(angle))
                        + (float) (textBoundRadius / 2 * Math.cos(45.0 + angle)),
                mCurrentSecondFinger.y + (float) (mMinCircle * Math.sin(angle)),
                mCurrentSecondFinger.y + (float) (mMinCircle * Math.sin(angle))
                        + (float) (textBoundRadius / 2 * Math.sin(45.0 + angle)));
        if (mMinCircle < distance - textBoundRadius - arrowDistance) {
            canvas.drawLine(
                    mCurrentSecondFinger.x + (float) ((mMinCircle + arrowDistance * Math.cos(
                            45.0)) * Math.cos(angle)),
                    mCurrentSecondFinger.y + (float) ((mMinCircle + arrowDistance * Math.cos(
                            45.0)) * Math.sin(angle)),
                    mCurrentSecondFinger.x + (float) ((distance - textBoundRadius) * Math.cos(angle)),
                    mCurrentSecondFinger.y + (float) ((distance - textBoundRadius) * Math.sin(angle)),
                    mPaint);
            Path arrowPath = new Path();
            arrowPath.moveTo(
                    mCurrentSecondFinger.x + (float) (mMinCircle * Math.cos(angle))
                            + (float) (textBoundRadius / 2
                            * Math.cos(45.0 + angle)),
                    mCurrentSecondFinger.y + (float) (mMinCircle * Math.sin(angle))
                            + (float) (textBoundRadius / 2
                            * Math.sin(45.0 + angle)));
            arrowPath.lineTo(
                    mCurrentSecondFinger.x + (float) (mMinCircle * Math.cos(angle)),
                    mCurrentSecondFinger.y + (float) (mMinCircle * Math.sin(angle)));
            arrowPath.lineTo(
                    mCurrentSecondFinger.x + (float) (mMinCircle * Math.cos(angle))
                            + (float) (textBoundRadius / 2
                            * Math.cos(angle - 45.0)),
                    mCurrentSecondFinger.y + (float) (mMinCircle * Math.sin(angle))
                            + (float) (textBoundRadius / 2
                            * Math.sin(angle - 45.0)));
            canvas.drawPath(arrowPath, mPaint);
        }
    }

    // Focus indicator variables begin

    private static final int STATE_IDLE = 0; // Ready to start a zoom sequence
    /**
     * Set by setTouchFocus through showFocusStart; the focusing bitmap is shown until a result
     * arrives.
     */
    private static final int STATE_FOCUSING = 1; // Autofocusing...
    /**
     * A success or failure result is being shown; mFocused chooses which bitmap drawFocus uses.
     */
    private static final int STATE_FOCUS_FINISHING = 2;
    private static final int STATE_ZOOMING = 8; // Zoom is in progress

    /**
     * Delay in milliseconds between the end of a result animation and Disappear hiding the
     * indicator.
     */
    private static final int DISAPPEAR_TIMEOUT = 200;

    /**
     * Duration in milliseconds of the dimming step and of the brightening step after the scale-in.
     */
    private static final int FOCUS_ALPHA_TIME = 150;

    /**
     * Duration in milliseconds of the scale-in and fade-in when focusing starts. It is also the
     * start offset of the dimming step.
     */
    private static final int FOCUS_SCALING_TIME = 200;


    /**
     * Duration in milliseconds of the fade to 70% alpha that shows a focus result.
     */
    private static final int FOCUS_RESULT_TIME = 800;

    /**
     * Marked volatile because it is also read and written from runnables posted to mOverlay.
     */
    private volatile int mState = STATE_IDLE;
    private boolean mFocused = false;

    private int mFocusWidth = 0;
    private int mFocusHeight = 0;
    private final Paint mFocusPaint;
    /**
     * The focus animation currently running. startAnimation replaces it and cancelFocus cancels
     * it.
     */
    private AnimationSet mFocusAnimationSet = null;
    private final Runnable mDisappear = new Disappear();
    private final Animation.AnimationListener mEndAction = new EndAction();
    private final Rect mTextBounds;

    /**
     * Attached only to result animations started with timeout true. It schedules the indicator to
     * hide unless a cancel is in progress.
     */
    private class EndAction implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mFocusCancelled) {
                mOverlay.postDelayed(mDisappear, DISAPPEAR_TIMEOUT);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // ignored
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // ignored
        }
    }

    /**
     * Does nothing while a pinch is active, so a focus timeout cannot hide the zoom guides.
     * Otherwise it hides the overlay and resets the focus state.
     */
    private class Disappear implements Runnable {
        @Override
        public void run() {
            if (mState != STATE_ZOOMING) {
                setVisible(false);
                mState = STATE_IDLE;
                mFocused = false;
            }
        }
    }

    /**
     * True only while cancelFocus runs, so an end callback that arrives during cancel() does not
     * schedule Disappear.
     */
    private volatile boolean mFocusCancelled;

    private int mFocusX = 0;
    private int mFocusY = 0;

    /**
     * The order matters: the pending Disappear is removed, and the listener is detached before
     * cancel(), so nothing from the old animation can hide the next one. It resets state but does
     * not hide the overlay.
     */
    private void cancelFocus() {
        mFocusCancelled = true;
        mOverlay.removeCallbacks(mDisappear);
        if (mFocusAnimationSet != null) {
            mFocusAnimationSet.setAnimationListener(null);
            mFocusAnimationSet.cancel();
        }
        mFocusCancelled = false;
        mFocused = false;
        mState = STATE_IDLE;
    }

    // Cancels any running focus indication and hides the indicator,
    // unless a zoom is in progress.
    private void clear() {
        // This leaves a pinch alone.
        if (mState == STATE_ZOOMING) {
            return;
        }
        cancelFocus();
        // In setTouchFocus, showFocusStart runs next and its cancelFocus removes this posted
        // Disappear again, so that path keeps only the reset.
        mOverlay.post(mDisappear);
    }

    /**
     * The position is always stored, but nothing is shown unless a zoom listener has been set.
     * When it is, showFocusStart's cancelFocus sets mFocused back to false.
     */
    public void setTouchFocus(int centerX, int centerY) {
        mFocused = true;
        mFocusX = centerX;
        mFocusY = centerY;
        if (mListener != null) {
            if (mState == STATE_FOCUSING || mState == STATE_FOCUS_FINISHING) {
                clear();
            }
            showFocusStart();
        }
    }

    // If auto focus is completed, update the focus indicator.
    public void setAutoFocusResult(boolean success) {
        // Both results take effect only while focusing. They pass timeout true, so the indicator
        // hides DISAPPEAR_TIMEOUT ms after the result animation ends.
        if (success) {
            showFocusSuccess(true);
        } else {
            showFocusFail(true);
        }
    }

    /**
     * Ignored during a pinch. The start animation gets no end listener, so the focusing bitmap
     * stays until a result or a cancel.
     */
    private void showFocusStart() {
        if (mState == STATE_ZOOMING) {
            return;
        }
        cancelFocus();
        startAnimation(false, true);
        mState = STATE_FOCUSING;
        setVisible(true);
    }

    private void showFocusSuccess(boolean timeout) {
        if (mState != STATE_FOCUSING) {
            return;
        }
        startAnimation(timeout, false);
        mState = STATE_FOCUS_FINISHING;
        mFocused = true;
    }

    private void showFocusFail(boolean timeout) {
        if (mState != STATE_FOCUSING) {
            return;
        }
        startAnimation(timeout, false);
        mState = STATE_FOCUS_FINISHING;
        mFocused = false;
    }

    /**
     * The context must be an Activity, or the cast throws. Pivots are the focus point as a
     * fraction of the display size: a tap at (540, 960) on 1080x1920 gives 0.5, 0.5, applied
     * relative to the overlay's own size. With fillAfter set, the last frame stays in place.
     */
    private void startAnimation(boolean timeout, boolean focusing) {
        setVisible(true);
        if (mFocusAnimationSet != null) {
            mFocusAnimationSet.reset();
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);
        // Retrieve the horizontal and vertical size of the display in pixels
        Point displayScreenSize = new Point();
        displayScreenSize.x = displaymetrics.widthPixels;
        displayScreenSize.y = displaymetrics.heightPixels;

        float pivotX;
        float pivotY;
        pivotX = (float)mFocusX / displayScreenSize.x;
        pivotY = (float)mFocusY / displayScreenSize.y;

        mFocusAnimationSet = new AnimationSet(true);
        mFocusAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mFocusAnimationSet.setFillAfter(true);

        // Focusing timeline: from 0 to 200 ms it scales 1.35 to 1 and fades in. From 200 to 350 ms
        // it dims to 60%. When the end of that step is reported, a separate 150 ms animation
        // brings it back to full, replacing the set on mOverlay.
        if (focusing == true) {
            ScaleAnimation s = new ScaleAnimation(1.35f, 1.0f, 1.35f, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
            s.setStartOffset(0);
            s.setDuration(FOCUS_SCALING_TIME);

            AlphaAnimation drawableAlpha = new AlphaAnimation(0.0f, 1.0f);
            drawableAlpha.setStartOffset(0);
            drawableAlpha.setDuration(FOCUS_SCALING_TIME);

            AlphaAnimation a = new AlphaAnimation(1.0f, 0.60f);
            a.setStartOffset(FOCUS_SCALING_TIME);
            a.setDuration(FOCUS_ALPHA_TIME);
            a.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    AlphaAnimation b = new AlphaAnimation(0.60f, 1.0f);
                    b.setStartOffset(0);
                    b.setDuration(FOCUS_ALPHA_TIME);
                    mOverlay.startAnimation(b);
                }
            });
            mFocusAnimationSet.addAnimation(s);
            mFocusAnimationSet.addAnimation(drawableAlpha);
            mFocusAnimationSet.addAnimation(a);

        } else {
            // Result: a single 800 ms fade to 70%.
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.7f);
            a.setStartOffset(0);
            a.setDuration(FOCUS_RESULT_TIME);
            mFocusAnimationSet.addAnimation(a);
        }
        mFocusAnimationSet.setAnimationListener(timeout ? mEndAction : null);
        mOverlay.startAnimation(mFocusAnimationSet);
        update();
    }

    /**
     * Drawn only while focusing or finishing. The bitmap is decoded on each draw and recycled
     * afterwards; in the finishing state the focusing bitmap is swapped for the focused or failed
     * one. It is centred on the stored focus point.
     */
    private void drawFocus(Canvas canvas) {
        if (mState != STATE_ZOOMING && mState != STATE_IDLE) {
            Bitmap b = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_focus_focusing);
            if (b != null) {
                if (mState == STATE_FOCUS_FINISHING) {
                    b.recycle();
                    if (mFocused) {
                        b = BitmapFactory.decodeResource(getContext().getResources(),
                            R.drawable.ic_focus_focused);
                    } else {
                        b = BitmapFactory.decodeResource(getContext().getResources(),
                            R.drawable.ic_focus_focuse_failed);
                    }
                }

                canvas.save();
                int focusWidth = b.getWidth();
                int focusHeight = b.getHeight();
                canvas.drawBitmap(b, mFocusX - focusWidth / 2, mFocusY - focusHeight / 2,
                    mFocusPaint);
                b.recycle();
                canvas.restore();
            }
        }
    }

    /**
     * Twice the width of the focused bitmap measured in the constructor, or 0 if decoding failed.
     */
    public int getFocusWidth() {
        return mFocusWidth * 2;
    }

    public int getFocusHeight() {
        return mFocusHeight * 2;
    }

    /**
     * Besides hiding through the base class, this stops any focus animation and pending Disappear,
     * and resets to idle.
     */
    @Override
    public void hideRenderer() {
        super.hideRenderer();
        cancelFocus();
    }
}
