/*
 * RelativeLayout that paints its background with the part of the wallpaper lying under it on
 * screen. On the first dispatchDraw it measures its screen rectangle, asks Utils for a wallpaper
 * drawable for that area, and sets it as the background; mIsBackGroundSet keeps this to one fetch
 * until a change is reported. init uses reflection to find setCallback on the wallpaper manager's
 * runtime class and registers this layout for blur-wallpaper changes. When notified, it clears the
 * flag and posts invalidate on the main looper, so the next draw fetches the background again.
 */
package com.drataza.grouprecorder.widget;

import android.annotation.SuppressLint;
import android.app.AbsWallpaperManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.drataza.grouprecorder.util.Utils;

import java.lang.reflect.Method;

public class HwWallpaperBGRelativeLayout extends RelativeLayout implements AbsWallpaperManager.IBlurWallpaperCallback {

    private final boolean mUseWallPaperAsBackground = true;

    private boolean mIsBackGroundSet = false;

    public HwWallpaperBGRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public HwWallpaperBGRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwWallpaperBGRelativeLayout(Context context) {
        super(context);

        init();
    }

    @SuppressLint("ServiceCast")
    private void init() {
        if (mUseWallPaperAsBackground) {
            WallpaperManager wm = (WallpaperManager) getContext()
                    .getSystemService(Context.WALLPAPER_SERVICE);
            Method m;

            // register for blur wallpaper changes; ignored where unsupported
            try {
                // getDeclaredMethod finds only methods declared on the runtime class itself. Any
                // failure is swallowed, and the layout then simply gets no change notices.
                m = wm.getClass().getDeclaredMethod("setCallback",
                        AbsWallpaperManager.IBlurWallpaperCallback.class);
                m.invoke(wm, this);
            } catch (Throwable e) {
            }

            mIsBackGroundSet = false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Done during drawing because the screen position and size are known only after layout.
        if (!mIsBackGroundSet) {
            setBackgroundToWallpaper(getContext(), this);
            mIsBackGroundSet = true;
        }
    }

    private void setBackgroundToWallpaper(Context context, View view) {
        if (context == null || view == null) {
            return;
        }

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int width = view.getWidth();
        int height = view.getHeight();
        // left, top, right, bottom of the view on screen
        Rect rect = new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height);

        // A zero-width or zero-height view is skipped. A view at (0, 200) sized 1080×300 asks for
        // Rect(0, 200, 1080, 500).
        if (rect.width() > 0 && rect.height() > 0) {
            Drawable d = Utils.getWallpaperDrawable(context, rect);
            if (d != null) {
                view.setBackground(d);
            }
        }
    }

    @Override
    public void onBlurWallpaperChanged() {
        // handler to refresh background
        mIsBackGroundSet = false;

        // Posting to the main looper runs invalidate on the UI thread, whichever thread delivers
        // the callback.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            @Override
            public void run() {
                // refresh view and background
                invalidate();
            }
        });
    }
}
