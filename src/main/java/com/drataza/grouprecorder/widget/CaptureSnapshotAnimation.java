/*
 * Runs a short capture effect on an ImageView by posting one shared Runnable to a Handler, where
 * the mCurrentAnimType field decides which step that Runnable performs. start stores the drawable,
 * sets the flash state and posts the Runnable, which starts a 200 ms fade of a translucent white
 * overlay. When the fade ends, mFlashOnly moves the state to ANIM_NONE and the Runnable is posted
 * again. That final run clears the background, hides the view and notifies the listener. cancel
 * drops any pending step and hides the view.
 */
package com.drataza.grouprecorder.widget;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class CaptureSnapshotAnimation {

    /**
     * Which step the shared Runnable performs the next time it is posted.
     */
    private enum Type {
        ANIM_NONE, ANIM_FLASH, ANIM_SCALE, ANIM_HOLD
    }

    private final ImageView mImageView;
    /**
     * Because this is true, the end of the flash goes straight to ANIM_NONE.
     */
    private final boolean mFlashOnly = true;
    private final int TIME_FLASH = 200;
    private final int TIME_HOLD = 400;
    private final int TIME_SCALE = 400;

    private Animation mFlashAnimation = null;
    private Animation mScaleAnimation = null;
    private final Animation mHoldAnimation = null;
    private Drawable mSnapshotDrawable = null;
    private CaptureSnapshotListener mListener = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so every
     * step runs on that thread; construct it on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private Type mCurrentAnimType;

    /**
     * A single Runnable serves every step, so one removeCallbacks call drops whichever step is
     * pending.
     */
    private final Runnable mCaptureSnapshot = new Runnable() {
        @Override
        public void run() {
            // The end state clears the white overlay or snapshot background before hiding, so the
            // next start begins from a blank view.
            if (mCurrentAnimType == Type.ANIM_NONE) {
                // reset bg color and visibility, animation end
                mImageView.setBackground(null);
                mImageView.setVisibility(View.GONE);

                if (mListener != null) {
                    mListener.onCaptureSnapshotEnd(CaptureSnapshotAnimation.this);
                }
            } else if (mCurrentAnimType == Type.ANIM_FLASH) {
                // start flash animation
                mImageView.startAnimation(mFlashAnimation);
            } else if (mCurrentAnimType == Type.ANIM_SCALE) {
                // start shrink animation
                mImageView.setBackground(mSnapshotDrawable);
                mImageView.startAnimation(mScaleAnimation);
            }
        }
    };

    public interface CaptureSnapshotListener {
        public void onCaptureSnapshotEnd(CaptureSnapshotAnimation anim);
    }

    public CaptureSnapshotAnimation(ImageView imageView) {
        mImageView = imageView;

        setAnimations();
    }

    private void setAnimations() {
        // screen flicker animation
        mFlashAnimation = new AlphaAnimation(1f, 0f);
        // This listener advances the sequence: showing the overlay when the fade begins and
        // posting the next step when it ends.
        mFlashAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // set background color to translucent white, visibility to VISIBLE
                mImageView.setBackgroundColor(Color.argb(128, 255, 255, 255));
                mImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // reset bg color
                mImageView.setBackgroundColor(Color.TRANSPARENT);

                // flash animation end, set next animation type
                if (mFlashOnly) {
                    mCurrentAnimType = Type.ANIM_NONE;
                }

                // invoke next animation trigger
                mHandler.post(mCaptureSnapshot);
            }
        });
        mFlashAnimation.setDuration(TIME_FLASH);

        int[] originalPos = new int[2];
        mImageView.getLocationOnScreen(originalPos);

        // shrink animation
        mScaleAnimation = new ScaleAnimation(1.0f, 0.25f, 1.0f, 0.25f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // shrink animation end, finish the animation sequence
                mCurrentAnimType = Type.ANIM_NONE;
                // invoke next animation trigger
                mHandler.post(mCaptureSnapshot);
            }
        });

        // Without fill-after, the view snaps back to full size when the shrink ends.
        mScaleAnimation.setFillAfter(false);
        mScaleAnimation.setDuration(TIME_SCALE);
    }

    /**
     * Restarts from the flash step even if a sequence is pending: removing the queued Runnable
     * first leaves exactly one step in the queue.
     */
    public void start(Drawable image) {
        mSnapshotDrawable = image;

        // set current animation type to screen flicker
        mCurrentAnimType = Type.ANIM_FLASH;
        // if animation is on going, remove pending tasks.
        mHandler.removeCallbacks(mCaptureSnapshot);
        // invoke callback, triggers start of screen flicker
        mHandler.post(mCaptureSnapshot);
    }

    /**
     * Only posted steps are removed; a view animation already running still ends, and its listener
     * can post another step. The listener is not notified on cancel.
     */
    public void cancel() {
        // remove pending tasks for animation
        mHandler.removeCallbacks(mCaptureSnapshot);

        // set image view visiblity to GONE, for next time's using
        mImageView.setVisibility(View.GONE);
    }

    public void setCaptureSnapshotListener(CaptureSnapshotListener listener) {
        mListener = listener;
    }
}
