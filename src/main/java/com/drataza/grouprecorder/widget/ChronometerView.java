/*
 * Compound view that inflates a layout with a time label and a recording icon, then shows elapsed
 * recording time as HH:MM:SS. start records a start stamp from SystemClock.elapsedRealtime and
 * schedules a java.util.Timer task once per second. That task posts to a Handler, so updateTimer
 * runs on the thread that called start and displays mAccumulatedTime plus the time since the
 * stamp. pause cancels the timer, shows the icon and folds the running span into mAccumulatedTime,
 * so the next start resumes the count. stop zeroes both values and resets the label.
 */
package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drataza.grouprecorder.R;

import java.util.Timer;
import java.util.TimerTask;

public class ChronometerView extends RelativeLayout {

    private TextView mTextView = null;
    private ImageView mBlinkImageView = null;
    private TimerTask mTimerTask = null;
    private Timer mTimer = null;
    /**
     * Timer period in ms; each tick also toggles the icon, so it changes state once per second.
     */
    private final int REFRESH_RATE = 1000;	// 1 second
    private long mStartTime = 0L;
    /**
     * Sum of finished start–pause spans. For example, running 5000 ms, pausing, then starting
     * again shows 5000 + 2000 = 7000 ms, or 00:00:07, two seconds later.
     */
    private long mAccumulatedTime = 0L;


    public ChronometerView(Context context) {
        super(context);
        mStartTime = 0L;
        mAccumulatedTime = 0L;
        init(context);
    }

    public ChronometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStartTime = 0L;
        mAccumulatedTime = 0L;
        init(context);
    }

    public ChronometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStartTime = 0L;
        mAccumulatedTime = 0L;
        init(context);
    }

    public void removeText() {
        if (mTextView != null) {
            mTextView.setVisibility(View.GONE);
            requestLayout();
        }

    }

    /**
     * Calling start again without a pause replaces mStartTime without adding to mAccumulatedTime,
     * so the time since the previous start is dropped.
     */
    public void start() {

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        mStartTime = SystemClock.elapsedRealtime();

        // The Handler binds to the calling thread's looper; the Timer fires on its own background
        // thread, and posting moves the view update back, so call start on the UI thread.
        final Handler timerHandler = new Handler();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long curTime = SystemClock.elapsedRealtime();
                        long totalTime = mAccumulatedTime + (curTime - mStartTime);
                        updateTimer(totalTime);
                    }
                });
            }
        };


        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mTimer = new Timer();
        // A delay of 0 makes the first update happen at once, then every REFRESH_RATE ms.
        mTimer.schedule(mTimerTask, 0, REFRESH_RATE);
    }

    public void pause() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mBlinkImageView != null) {
            mBlinkImageView.setVisibility(View.VISIBLE);
        }

        long curTime = SystemClock.elapsedRealtime();
        // Adds this running span so that a later start continues from the paused total.
        mAccumulatedTime += (curTime - mStartTime);
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        // Both values are reset so the next start counts from zero.
        mStartTime = 0L;
        mAccumulatedTime = 0L;

        if (mBlinkImageView != null) {
            mBlinkImageView.setVisibility(View.INVISIBLE);
        }

        if (mTextView != null) {
            mTextView.setText("00:00:00");
        }

    }

    /**
     * Resizes only when the icon already has layout params, which it gets once inflated into this
     * layout.
     */
    public void setBlinkSize(int w, int h) {
        if (mBlinkImageView != null) {
            ViewGroup.LayoutParams layoutParams = mBlinkImageView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = w;
                layoutParams.height = h;
                mBlinkImageView.setLayoutParams(layoutParams);
            }
        }
    }

    public void setTextSize(float size) {
        if (mTextView != null) {
            mTextView.setTextSize(size);
        }
    }

    public void setTextColor(int color) {
        if (mTextView != null) {
            mTextView.setTextColor(color);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the children to this layout and returns it, so
        // the lookups below search this view's own children.
        View view = inflater.inflate(R.layout.chrometer_layout, this);

        if (view != null) {
            mTextView = (TextView) view.findViewById(R.id.recording_time);
            mBlinkImageView = (ImageView) view.findViewById(R.id.recording_blinking);
            if (mBlinkImageView != null) {
                // The icon stays hidden until the first tick or pause makes it visible.
                mBlinkImageView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Turns milliseconds into the label text. For 3725000 ms: 3725 s gives 5 s, 62 min gives 2
     * min, and 1 h, so the label reads "01:02:05"; hours do not wrap, so 100 h or more shows three
     * digits.
     */
    private void updateTimer(long time) {
        long secs = time / 1000;
        long mins = (time / 1000) / 60;
        long hrs = ((time / 1000) / 60) / 60;

        /* Convert the seconds to String
         * and format to ensure it has
         * a leading zero when required
         */
        secs = secs % 60;
        String seconds = String.valueOf(secs);
        // Zero becomes "00" and 1–9 gain a leading zero; 10 and above print as they are.
        if(secs == 0){
            seconds = "00";
        }
        if(secs <10 && secs > 0){
            seconds = "0"+seconds;
        }

        /* Convert the minutes to String and format the String */

        mins = mins % 60;
        String minutes = String.valueOf(mins);
        if(mins == 0){
            minutes = "00";
        }
        if(mins <10 && mins > 0){
            minutes = "0"+minutes;
        }

        /* Convert the hours to String and format the String */

        String hours = String.valueOf(hrs);
        if(hrs == 0){
            hours = "00";
        }
        if(hrs <10 && hrs > 0){
            hours = "0"+hours;
        }

        /* Convert the milliseconds to String and show one digit.
         */
        String milliseconds = String.valueOf(time);
        if(milliseconds.length() == 2){
            milliseconds = "0"+milliseconds;
        }
        if(milliseconds.length() <= 1){
            milliseconds = "000";
        }
        milliseconds = milliseconds.substring(milliseconds.length()-3, milliseconds.length()-2);

        if (mTextView != null) {
            mTextView.setText(hours + ":" + minutes + ":" + seconds);
        }

        /* Blink the recording icon every second
         */
        if (milliseconds != null && mBlinkImageView != null) {
            if (mBlinkImageView.getVisibility() == View.VISIBLE) {
                mBlinkImageView.setVisibility(View.INVISIBLE);
            } else {
                mBlinkImageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
