/*
 * Shows a numeric countdown in a TextView, one number per second, with an optional sound each
 * second. A Handler message loop holds the progress. Each MSG_COUNT_DOWN while mCurrentCount is
 * above 0 plays the sound if it is enabled and loaded, shows the number, runs the shrink
 * animation, decrements, and re-sends itself 1000 ms later; at 0 it hides the view and calls the
 * listener. start first calls cancel, which clears pending messages, then sends the first message.
 * The constructor builds a SoundPool and a volume from the music stream; setSoundEffectResID loads
 * the sample, and mIsSoundPoolLoaded holds playback back until that load completes.
 */
package com.drataza.grouprecorder.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class CountDownAnimation {

    /**
     * SCALE_ONLY shrinks each number; SCALE_ALPHA shrinks it and fades it out together.
     */
    public enum Type {
        SCALE_ONLY, SCALE_ALPHA
    }

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation anim);
    }

    private int mStartCount;
    /**
     * Decremented by the handler, while mStartCount is kept for the next start. With a start count
     * of 3, the view shows 3, 2 and 1 at 0, 1000 and 2000 ms, then hides at 3000 ms.
     */
    private int mCurrentCount;
    private Animation mAnimation;
    private final TextView mTextView;

    private CountDownListener mListener;

    private final boolean USE_SOUNDPOOL = true;
    private MediaPlayer mCountDownSoundPlayer = null;
    private int mSoundEffectResourceID = 0;

    private final Activity mActivity;
    private SoundPool mCountDownSoundPool = null;
    private int mCountDownSoundPoolStreamID = 0;
    private int mCountDownSoundPoolSoundID = 0;
    private boolean mIsSoundPoolLoaded = false;
    private float mCountDownSoundSettingVolume = 0;
    private boolean mIsSoundEffectEnabled = false;

    private final int MSG_COUNT_DOWN = 0;
    /**
     * Bound to the looper of the thread that constructs this object, so every tick and the
     * listener call run there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_COUNT_DOWN:
                    // A start count of 0 or less goes straight to the end branch, so the listener
                    // is called on the first message.
                    if (mCurrentCount > 0) {
                        // sound effect
                        if(mIsSoundEffectEnabled) {
                            if (USE_SOUNDPOOL) {
                                if (mCountDownSoundPool != null && mIsSoundPoolLoaded) {
                                    // Plays the loaded sample once (loop 0) at normal rate, with
                                    // the same stored volume on both channels.
                                    mCountDownSoundPoolStreamID = mCountDownSoundPool.play(mCountDownSoundPoolSoundID, mCountDownSoundSettingVolume, mCountDownSoundSettingVolume, 1, 0, 1f);
                                }
                            }
                        }

                        // text style
                        mTextView.setText("" + mCurrentCount);

                        // animation
                        mTextView.startAnimation(mAnimation);

                        mCurrentCount--;

                        // continue timer
                        sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    } else {
                        releaseSoundEffect();

                        // if end, hide view.
                        mTextView.setVisibility(View.GONE);

                        if (mListener != null) {
                            mListener.onCountDownEnd(CountDownAnimation.this);
                        }

                    }
                    break;
            }
        }
    };

    public CountDownAnimation(Activity activity, TextView textView, int startCount) {
        mActivity = activity;
        mTextView = textView;
        mStartCount = startCount;

        this.setAnimation(Type.SCALE_ALPHA);
        this.setSoundSettings();
    }

    private void setSoundSettings() {
        if (mActivity != null) {
            if (USE_SOUNDPOOL) {
                if (mCountDownSoundPool == null) {
                    // While this activity is in front, the hardware volume keys then adjust the
                    // music stream the sound plays on.
                    mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    // At most 5 streams play at once, on the music stream, with the default source
                    // quality 0.
                    mCountDownSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

                    // OnLoadCompleteListener to handle case when sound is not loaded when play is called
                    mCountDownSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            // Playback is skipped until this fires after a load started by
                            // setSoundEffectResID.
                            mIsSoundPoolLoaded = true;
                        }
                    });

                    // get settings for normal volume level
                    AudioManager audioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
                    float actualVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Guards the division: a stream volume of 7 out of a maximum of 15 gives about
                    // 0.47. The volume is read only when the pool is created.
                    if (0 != maxVolume) {
                        mCountDownSoundSettingVolume = actualVolume / maxVolume;
                    }
                }
            }
        }
    }

    /**
     * No sound can play until this is called. The loaded flag is reset first so the new sample is
     * not played before its load completes.
     */
    public void setSoundEffectResID(int resID) {
        mSoundEffectResourceID = resID;

        if (USE_SOUNDPOOL) {
            if (mCountDownSoundPool != null && mActivity != null) {
                mIsSoundPoolLoaded = false;
                mCountDownSoundPoolSoundID = mCountDownSoundPool.load(mActivity, mSoundEffectResourceID, 1);
            }
        }

    }

    public void setSoundEffectEnable(boolean enable) {
        mIsSoundEffectEnabled = enable;
    }

    private void releaseSoundEffect() {
    }

    /**
     * cancel runs first so that a countdown already in progress stops before the new one begins.
     */
    public void start() {
        this.cancel();

        if (mIsSoundEffectEnabled) {
            if (mCountDownSoundPool == null) {
                this.setSoundSettings();
            }
        }

        // set TextView
        if (mTextView != null) {
            mTextView.setText("" + mStartCount);
            mTextView.setVisibility(View.VISIBLE);

            // count down
            mCurrentCount = mStartCount;

            // timer
            mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
        }
    }

    /**
     * Stops the countdown without calling the listener, leaving the text empty and hidden.
     */
    public void cancel() {
        // stop timer
        if (mTextView != null) {
            // stop animation if running
            if (mTextView.getAnimation() != null) {
                mTextView.clearAnimation();
            }

            // remove all pending messages
            mHandler.removeCallbacksAndMessages(null);

            // text style - set empty then hide
            mTextView.setText("");
            mTextView.setVisibility(View.GONE);
        }

        releaseSoundEffect();
    }

    /**
     * Both animations shrink from full size to 0 around the view's centre (pivot 0.5 of its own
     * size). AnimationSet(false) lets each child keep its own interpolator. Any other value, such
     * as null, returns early and keeps the previous animation.
     */
    public void setAnimation(Type type) {
        Animation scaleAnim = null;
        Animation alphaAnim = null;
        Animation ret = null;
        if (type == Type.SCALE_ONLY) {
            // create new animation
            scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ret = scaleAnim;
        } else if (type == Type.SCALE_ALPHA) {
            // scale animation
            scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            // alpha animation
            alphaAnim = new AlphaAnimation(1.0f, 0.0f);

            // create new animation set.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(scaleAnim);
            animationSet.addAnimation(alphaAnim);

            ret = animationSet;
        } else {
            return;
        }

        mAnimation = ret;

        // set default duration
        if (mAnimation.getDuration() == 0) {
            mAnimation.setDuration(1000);
        }
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    public void setStartCount(int startCount) {
        mStartCount = startCount;
    }

    public int getStartCount() {
        return mStartCount;
    }

    public void setCountDownListener(CountDownListener listener) {
        mListener = listener;
    }
}
