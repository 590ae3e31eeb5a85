/*
 * Static helpers for the video editing screens: reading display sizes and dimension resources,
 * formatting millisecond durations as clock strings, and drawing text or an EditText into
 * ARGB_8888 bitmaps for overlays. Timeline heights are derived from the thumbnail-height resource,
 * so changing that one dimension resizes both timeline values. Durations of an hour or more are
 * formatted by the private getDurationString, which getShortDurationString calls;
 * getFinalDurationString also formats through getShortDurationString. Each Utils instance also
 * holds one cover bitmap and its text, and both setCoverBitmapDefault and cleanUp recycle that
 * bitmap, so a bitmap taken from getCoverBitmap must not be drawn after either call.
 */
package com.drataza.videoedit.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.drataza.grouprecorder.R;
import com.drataza.videoeditor.MediaVideoItem;

import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Public and mutable; when true, bitmap creation and recycling are reported through log, which
     * still prints only while enableLogs is true.
     */
    public static boolean enable_bitmap_debugging = false;
    public static final String BG_AUDIO_PATH = "com.drataza.videoedit.utils.BG_AUDIO_PATH";
    public static final String VIDEO_COVER_WIDTH = "com.drataza.videoedit.utils.VIDEO_COVER_WIDTH";
    public static final String VIDEO_COVER_HEIGHT = "com.drataza.videoedit.utils.VIDEO_COVER_HEIGHT";
    public static final String VIDEO_START_TIME = "com.drataza.videoedit.utils.VIDEO_START_TIME";
    public static final String OUTPUT_DIR = "/mnt/sdcard/DrataZaVideoEdit/";
    public static final String OUTPUT_DIR_NAME = "DrataZaVideoEdit";
    public static final String TEMP_FILE_NAME = "temp";
    public static final String NONE = "None";
    public static final int THUMBNAIL_COUNT = 9;
    public static final long MINIMUM_TRIM_DURATION = 2000;
    public static final int MINIMUM_COVER_DURATION = 2000;
    public static final long MAX_VIDEO_LENGTH_FOR_ACCURATE_THUMBNAIL_MODE = 20000;
    public static final float VIDEO_SCALING_FACTOR = 0.7f;
    public static final int VIDEO_LANDSCAPE = 100;
    public static final int VIDEO_PORTRAIT = 101;
    public static final int VIDEO_PLAYBACK_STOPPED = -1;
    public static final String VIDEO_EDIT_FILE_NAME_PREFIX = "Mov";
    public static final String VIDEO_EDIT_FILE_NAME_SEPARATOR = "_";
    /**
     * Private and never set to true in this class, so log writes nothing unless this initializer
     * is changed.
     */
    private static boolean enableLogs = false;

    /**
     * Display logs in logcat
     * Note: Enable the logs only for debugging, it is suggested to be kept off for deployment
     *
     * @param TAG
     * @param msg
     */
    public static void log(String TAG, String msg) {
        // Every log call is a no-op while enableLogs is false, so debug messages cost only string
        // building at the call site.
        if (enableLogs) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Gives the device width
     *
     * @param context
     * @return
     */
    public static int getDeviceWidth(Context context) {
        Point size = new Point();
        WindowManager window = (WindowManager) context
                .getApplicationContext().getSystemService(
                        Context.WINDOW_SERVICE);
        // Fills size with the default display's dimensions in pixels; getDeviceHeight and
        // getVideoViewHeight read the same values.
        window.getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static int getDeviceHeight(Context context) {
        Point size = new Point();

        WindowManager window = (WindowManager) context
                .getApplicationContext().getSystemService(
                        Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getSize(size);

        return size.y;
    }

    /**
     * Decodes a bitmap from the given drawable resource
     *
     * @param context
     * @param resId
     * @return
     */
    public static Bitmap getBitmap(Context context, int resId) {
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(),
                resId);
        if (Utils.enable_bitmap_debugging) {
            log(TAG, "getBitmap Bitmap from RESOURCE bitmap " + srcBitmap);
        }
        return srcBitmap;
    }

    /**
     * Gives number of bitmap thumbnails
     *
     * @param context
     * @return
     */
    public static int getMaxThumbnailCount(Context context) {
        // The context is not consulted; the count is always THUMBNAIL_COUNT.
        return THUMBNAIL_COUNT;
    }

    public static int getThumbnailWidth(Context context) {
        return (int) context.getResources().getDimension(
                R.dimen.thumbnail_width);
    }

    public static int getThumbnailHeight(Context context) {
        return (int) context.getResources().getDimension(
                R.dimen.thumbnail_height);
    }

    public static int getCursorWidth(Context context) {
        return (int) context.getResources().getDimension(
                R.dimen.cursor_width);
    }

    public static int getCursorHeight(Context context) {
        return (int) context.getResources().getDimension(
                R.dimen.cursor_height);
    }

    /**
     * Gives the video timeline container height
     *
     * @param context
     * @return
     */
    public static int getVideoTimeLineParentHeight(Context context) {
        // Eight thumbnail heights; if thumbnail_height resolves to 40 px this gives 320 px,
        // against 120 px for getVideoTimeLineHeight.
        return getThumbnailHeight(context) * 8;
    }

    /**
     * Gives the video timeline height
     *
     * @param context
     * @return
     */
    public static int getVideoTimeLineHeight(Context context) {
        return getThumbnailHeight(context) * 3;
    }

    /**
     * Gives status bar height
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context != null) {
            Resources resources = context.getResources();
            // Looks up the framework dimension by name; getIdentifier returns 0 when it is not
            // found, and then, as with a null context, the result stays 0.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Gives the video view height
     *
     * @param context
     * @return
     */
    public static int getVideoViewHeight(Context context) {
        Point size = new Point();
        WindowManager window = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getSize(size);
        // Forty percent of the display height, truncated; a 1920 px tall display gives 768.
        return (int) (size.y * 0.4f);
    }

    private static String getDurationString(long durationMs) {
        // Integer division drops the milliseconds, so 59999 ms counts as 59 s. Example: 3725000 ms
        // gives 3725 s, hr 1, remainder 125, mn 2, sec 5, and "01:02:05".
        int durationInSecs = (int) (durationMs / 1000);
        int hr = 0, mn = 0, sec = 0;
        String hrStr = "0", mnStr = "0", secStr = "0";
        hr = durationInSecs / 3600;
        durationInSecs = durationInSecs % 3600;
        mn = durationInSecs / 60;
        sec = durationInSecs % 60;
        hrStr = (hr < 10 ? "0" : "") + hr;
        mnStr = (mn < 10 ? "0" : "") + mn;
        secStr = (sec < 10 ? "0" : "") + sec;
        return hrStr + ":" + mnStr + ":" + secStr;
    }

    /**
     * One hour in milliseconds (3,600,000), the point where the short mm:ss form gives way to
     * hh:mm:ss.
     */
    private static final int MAX_DURATION = 1 * 60 * 60 * 1000;

    public static String getShortDurationString(long durationMs) {
        String strDuration = "";
        if (durationMs >= MAX_DURATION) {
            return getDurationString(durationMs);
        } else {
            int durationInSecs = (int) (durationMs / 1000);
            int hr = 0, mn = 0, sec = 0;
            String hrStr = "0", mnStr = "0", secStr = "0";
            hr = durationInSecs / 3600;
            durationInSecs = durationInSecs % 3600;
            mn = durationInSecs / 60;
            sec = durationInSecs % 60;
            hrStr = (hr < 10 ? "0" : "") + hr;
            mnStr = (mn < 10 ? "0" : "") + mn;
            secStr = (sec < 10 ? "0" : "") + sec;
            // Below one hour hr is always 0, so only minutes and seconds are kept; 125000 ms gives
            // "02:05".
            strDuration = mnStr + ":" + secStr;
        }
        return strDuration;
    }

    /**
     * Gives the input video path
     *
     * @param context
     * @return
     */
    public static String getVideoPath(Context context) {
        // Always the same file under OUTPUT_DIR; the context argument is not used.
        return "/mnt/sdcard/DrataZaVideoEdit/Sample.mp4";
    }

    /**
     * Gives a bitmap which contains text
     *
     * @param text        - text string
     * @param width       - view width
     * @param height      - view height
     * @param textColor   - text color
     * @param borderColor - text border color
     * @return
     */
    public static Bitmap textAsBitmap(String text, int width,
                                      int height, int posX, int posY, int textColor, int borderColor) {

        Paint paint = new Paint();
        paint.setColor(textColor);
        // Text size scales with bitmap width; a 1080 px wide bitmap gets a size of about 113.7 px.
        paint.setTextSize(width / 9.5f);

        // Centers the text horizontally: measured width is rounded half up, then half the leftover
        // space is used as the left edge.
        int x = (width - (int) (paint.measureText(text) + 0.5f)) / 2;
        // y is the baseline, placed a third of the text size below posY; posY 200 with size 113.7
        // gives 237.
        int y = (int) (posY + paint.getTextSize()/3);

        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        if (Utils.enable_bitmap_debugging) {
            log(TAG, "textAsBitmap Bitmap created " + image);
        }
        Canvas canvas = new Canvas(image);

        Paint stkPaint = new Paint();
        stkPaint.setTextSize(width / 9.5f);
        stkPaint.setStyle(Paint.Style.STROKE);
        stkPaint.setStrokeWidth(5);
        stkPaint.setColor(borderColor);
        // The stroke is drawn first and the fill on top, so borderColor shows only as an outline
        // around the filled glyphs.
        canvas.drawText(text, x, y, stkPaint);
        canvas.drawText(text, x, y, paint);

        return image;
    }

    public static Bitmap stringToBitmap(String text, int width,
                                        int height, int posX, int posY, int textColor, int borderColor) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        // Both paints use three times the Paint default text size, unrelated to the bitmap size,
        // unlike textAsBitmap.
        paint.setTextSize(paint.getTextSize() * 3);

        Paint stkPaint = new Paint();
        stkPaint.setTextSize(stkPaint.getTextSize() * 3);
        stkPaint.setStyle(Paint.Style.STROKE);
        stkPaint.setStrokeWidth(5);
        stkPaint.setColor(borderColor);

        int x = (width - (int) (paint.measureText(text) + 0.5f)) / 2;
        // posY is used directly as the text baseline, with no offset.
        int y = posY;
        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        if (Utils.enable_bitmap_debugging) {
            log(TAG, "stringToBitmap 0 Bitmap created " + image);
        }
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, x, y, stkPaint);
        canvas.drawText(text, x, y, paint);

        return image;

    }

    /**
     * Scales a size given for a 1080 px reference to the real image side; raw 60 on a 720 px side
     * gives 40. Negative results are clamped to 0, and the Log.d call is not gated by enableLogs.
     */
    private static float getTextSize(float rawTextSize, int imageWidth) {
        float textSize ;
        Log.d("RawTextSize", "--------- ImageWidth: " + imageWidth );
        textSize = (imageWidth * rawTextSize)/ 1080.f;
        if(textSize < 0) textSize = 0;
        return textSize;
    }

    public static Bitmap stringToBitmap(String[] textArray, int width,
                                        int height, int posX, int posY, int textColor, int borderColor, float lineGap, float textSize) {
        // Null or empty input yields null instead of a bitmap, so callers must check the result.
        if (textArray == null || textArray.length == 0)
            return null;

        int shadowColor = Color.argb(200, 0, 0, 0);

        Paint stkPaint = new Paint();
        float textSizeToSet;
        // The longer image side drives the text size, so portrait and landscape images of the same
        // resolution get the same size.
        if(width < height) {
            textSizeToSet = getTextSize(textSize, height);
        }else
            textSizeToSet = getTextSize(textSize, width);

        stkPaint.setAntiAlias(true);
        stkPaint.setTextSize(textSizeToSet);
        stkPaint.setStyle(Paint.Style.FILL);
        stkPaint.setStrokeWidth(2);
        stkPaint.setColor(textColor);
        // Semi-transparent black shadow with blur radius 8 and no offset, so the fill stays
        // readable on light frames without a stroke pass.
        stkPaint.setShadowLayer(8, 0, 0, shadowColor);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // The first baseline sits three line gaps below posY, and each later line moves down by
        // text size plus lineGap; posY 100, lineGap 10, size 40 give baselines 130, 180 and 230.
        int y = (int) (posY + (3 * lineGap));
        for (String text : textArray) {
            // Each line is centered on its own measured width, so lines of different length stay
            // centered.
            int x = (width - (int) (stkPaint.measureText(text) + 0.5f)) / 2;
            canvas.drawText(text, x, y, stkPaint);
            y = (int) (y + (textSizeToSet + lineGap));
        }

        return image;

    }

    public static Bitmap stringToBitmap(EditText et, int width,
                                        int height, int posX, int posY, int textColor, int borderColor) {
        // A null EditText yields null.
        if(et != null) {
            int x;
            int y;
            // The background is saved and removed, and the cursor and focus are cleared, so the
            // snapshot holds only the typed text; all three are restored after drawing.
            Drawable drawable = et.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                et.setBackground(null);
            else
                et.setBackgroundDrawable(null);
            et.setCursorVisible(false);
            et.clearFocus();
            Paint paint = new Paint();
            paint.setColor(textColor);
            paint.setTextSize(paint.getTextSize() * 3);

            Paint stkPaint = new Paint();
            stkPaint.setTextSize(stkPaint.getTextSize() * 3);
            stkPaint.setStyle(Paint.Style.STROKE);
            stkPaint.setStrokeWidth(5);
            stkPaint.setColor(borderColor);

            x = posX;
            y = posY;
            Bitmap image = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            if (Utils.enable_bitmap_debugging) {
                log(TAG, "stringToBitmap 1 Bitmap created " + image);
            }
            Canvas canvas = new Canvas(image);
            // Uses the view's current size; a view not yet laid out has zero width or height,
            // which Bitmap.createBitmap rejects with an exception.
            Bitmap ediTextBitmap = loadBitmapFromView(et);
            // Centers the snapshot on posX with its top at posY; posX 540 with a 400 px wide
            // snapshot puts its left edge at 340.
            canvas.drawBitmap(ediTextBitmap, x - ediTextBitmap.getWidth() / 2, y, stkPaint);
            if(et != null) {
                et.requestFocus();
                et.setCursorVisible(true);
                // The background is put back only if the view had one, so a view without a
                // background stays without one.
                if (drawable != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        et.setBackground(drawable);
                    else
                        et.setBackgroundDrawable(drawable);
                }
            }
            return image;
        }
        return null;

    }

    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        if (Utils.enable_bitmap_debugging) {
            log(TAG, "loadBitmapFromView Bitmap created " + b);
        }
        Canvas c = new Canvas(b);
        // Re-lays out the view at its existing bounds before drawing, so draw renders it at its
        // own size into the canvas origin.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    /**
     * Per-instance cover state, unlike the rest of the class; the bitmap is recycled by
     * setCoverBitmapDefault and cleanUp.
     */
    private Bitmap mCoverBitmap;
    private String mCoverText;

    public void setCoverBitmap(Bitmap bitmap, String textForCover) {
        mCoverText = textForCover;
        mCoverBitmap = bitmap;
    }

    public Bitmap getCoverBitmap() {
        return mCoverBitmap;
    }



    public String getCoverText() {
        return mCoverText;
    }

    /**
     * Recycles any current cover bitmap, then sets the default cover text from resources; failures
     * in either step are printed and swallowed.
     */
    public void setCoverBitmapDefault(Context context, MediaVideoItem mediaVideoItem) {
        try {
            if (mCoverBitmap != null) {
                mCoverBitmap.recycle();
                if (Utils.enable_bitmap_debugging) {
                    log(TAG, "setCoverBitmapDefault Bitmap RECYCLE mCoverBitmap " + mCoverBitmap);
                }
                mCoverBitmap = null;
            }
        }catch(Exception ie){
            ie.printStackTrace();
        }

        try{
            // mCoverBitmap is null at this point in every case, so the cover ends with no bitmap
            // and only the default text.
            setCoverBitmap(mCoverBitmap,
                    context.getString(R.string.text_cover_default));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses colon-separated times and subtracts start from end field by field. A three-part start
     * uses hh:mm:ss for both; otherwise a two-part end uses mm:ss for both; otherwise end is read
     * as hh:mm:ss and start as mm:ss. Example: end "00:01:30", start "00:00:45" gives 30-45 = -15,
     * plus 60 = 45, and "00:45".
     */
    public static String getFinalDurationString(String trimEndTime, String trimStartTime) {
        int duration = 0;
        try {
            String[] timeStart = trimStartTime.split(":");
            String[] timeEnd = trimEndTime.split(":");
            if (timeStart.length == 3) {
                duration = Integer.valueOf(timeEnd[2]) - Integer.valueOf(timeStart[2]);
                duration += (60) * (Integer.valueOf(timeEnd[1]) - Integer.valueOf(timeStart[1]));
                duration += (3600) * (Integer.valueOf(timeEnd[0]) - Integer.valueOf(timeStart[0]));
            } else if (timeEnd.length == 2) {
                duration = Integer.valueOf(timeEnd[1]) - Integer.valueOf(timeStart[1]);
                duration += (60) * (Integer.valueOf(timeEnd[0]) - Integer.valueOf(timeStart[0]));
            } else {
                // Mixed case: start fields are minutes and seconds, so end hours add in full; end
                // "01:00:10", start "59:50" gives 10-50 = -40, minus 3540, plus 3600 = 20 seconds.
                duration = Integer.valueOf(timeEnd[2]) - Integer.valueOf(timeStart[1]);
                duration += (60) * (Integer.valueOf(timeEnd[1]) - Integer.valueOf(timeStart[0]));
                duration += (3600) * (Integer.valueOf(timeEnd[0]));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(TAG, "----- Invalid Time Received; Hence Exception ------");
            try {
                return "00:00";
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The difference in seconds is turned back into milliseconds for getShortDurationString.
        return Utils.getShortDurationString(duration * 1000);
    }

    /**
     * Gives the scaled play cursor width
     *
     * @param context
     * @return
     */
    public static int getPlayCursorWidth(Context context) {
        return (int) context.getResources().getDimension(R.dimen.play_cursor_width);
    }

    /**
     * Gives the scaled play cursor height
     *
     * @param context
     * @return
     */
    public static int getPlayCursorHeight(Context context) {
        return (int) context.getResources().getDimension(R.dimen.play_cursor_height);
    }

    /**
     * Clean up the bitmap and other variables
     */
    public void cleanUp() {
        // The field is cleared after recycling, so a second cleanUp call does nothing.
        if (mCoverBitmap != null) {
            mCoverBitmap.recycle();
            if (Utils.enable_bitmap_debugging) {
                log(TAG, "cleanUp Bitmap RECYCLE mCoverBitmap " + mCoverBitmap);
            }
            mCoverBitmap = null;
        }
    }

    /**
     * Check whether language is Arabic, Hebrew or Persian
     * @return - true, false
     */
    public static boolean isDeviceLanguageReverse() {
        // The check compares against "iw", the language code Java's Locale reports for Hebrew.
        String currentLanguage = Locale.getDefault().getLanguage();
        boolean reverse = true;
        // reverse stays true only for ar, iw or fa in any letter case; a null language or any
        // other code gives false.
        if(currentLanguage == null ||
                (currentLanguage != null && !currentLanguage.equalsIgnoreCase("ar")
                        && !currentLanguage.equalsIgnoreCase("iw")
                        && !currentLanguage.equalsIgnoreCase("fa")))
           reverse = false;
       return reverse;
    }

}
