/*
 * Paints this layout's background from a blurred copy of the system wallpaper, fetched by
 * reflection from a vendor wallpaper extension class, then darkened and passed through
 * ImageToneUtils. init builds a full-screen version at construction and also tries to register
 * this layout as the manager's blur callback. dispatchDraw builds a version for the view's
 * on-screen position whenever mIsBackGroundSet is false: when init got no bitmap, after
 * onBlurWallpaperChanged, or after cleanUp. cleanUp recycles the bitmaps held in
 * mInitialBackground and mUpdatedBackground.
 */
package com.drataza.videoedit.views;

import android.annotation.SuppressLint;
import android.app.AbsWallpaperManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.drataza.grouprecorder.R;
import com.drataza.videoedit.utils.ImageToneUtils;

import java.lang.reflect.Method;

@SuppressLint("ServiceCast") public class EditLayout extends RelativeLayout implements AbsWallpaperManager.IBlurWallpaperCallback{

    private BitmapDrawable mDrawable;
    /**
     * False means the next dispatchDraw refetches the wallpaper; it is set true before the fetch,
     * so a failed fetch is not retried until something clears it again.
     */
    private boolean mIsBackGroundSet;
    private boolean mUseWallPaperAsBackground;
    private static final String TAG = "EditLayout";
    private Bitmap mInitialBackground;
    private Bitmap mUpdatedBackground;

    public EditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi") private void init(){
        WallpaperManager wm = (WallpaperManager) getContext().getSystemService(Context.WALLPAPER_SERVICE);
        try {
            // setCallback is looked up on the manager's runtime class; if it is absent or the call
            // fails, every Throwable is ignored and the layout goes without the callback.
            Method m = wm.getClass().getDeclaredMethod("setCallback",
                    new Class[] {AbsWallpaperManager.IBlurWallpaperCallback.class});
            m.invoke(wm, this);
        } catch (Throwable x) {
        }

        Bitmap bm;
        Rect rect =new Rect();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // init uses the whole screen from the origin, whereas setBackgroundToWallPaper shifts an
        // area of the same size by the view's screen position.
        rect.set(0, 0, screenWidth, screenHeight);
        bm = getWallpaperBitmap(getContext(), rect);
        if(bm != null){
            Bitmap bitmap = ImageToneUtils.handleImage(bm, ImageToneUtils.calculateSaturation(177));
            mDrawable = new BitmapDrawable(getResources(), bm );
            mDrawable.setColorFilter(getResources().getColor(R.color.deskclock_background), android.graphics.PorterDuff.Mode.DARKEN);
            Bitmap dBitmap = mDrawable.getBitmap();
            Bitmap temp = ImageToneUtils.coverImage(mDrawable.getBitmap(),false);
            // mInitialBackground holds the bitmap that is the current background; the old one is recycled
            // before being replaced.
            if(mInitialBackground!=null) mInitialBackground.recycle();
            bm.recycle();
            bitmap.recycle();
            dBitmap.recycle();
            // Every intermediate bitmap is recycled above, so only temp stays alive, held by the
            // drawable and by mInitialBackground.
            mDrawable = new BitmapDrawable(temp);
            setBackgroundDrawable(mDrawable);
            mIsBackGroundSet = true;
            mInitialBackground= temp;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Checked after the children are drawn; the flag is set before the background is replaced,
        // so the invalidation caused by setBackgroundDrawable does not start another fetch.
        if (!mIsBackGroundSet) {
            mIsBackGroundSet = true;
            setBackgroundToWallPaper();
        }
    }

    @SuppressLint("NewApi") private void setBackgroundToWallPaper () {
        int[] position = new int[2];
        getLocationOnScreen(position);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Example: a view at (0, 72) on a 1080 by 1920 display asks for (0, 72, 1080, 1992), a
        // screen-sized area shifted by the view's position.
        Rect rect = new Rect(position[0],position[1], position[0] + screenWidth ,position[1] + screenHeight);
        if (rect.width() > 0 && rect.height() > 0) {
            Bitmap bm = getWallpaperBitmap(getContext(), rect);
            if(bm != null){
                Bitmap bitmap = ImageToneUtils.handleImage(bm, ImageToneUtils.calculateSaturation(177));
                mDrawable = new BitmapDrawable(getResources(), bm );
                mDrawable.setColorFilter(getResources().getColor(R.color.deskclock_background), android.graphics.PorterDuff.Mode.DARKEN);
                Bitmap dBitmap = mDrawable.getBitmap();
                Bitmap temp = ImageToneUtils.coverImage(mDrawable.getBitmap(),false);
                // Same ownership rule as init, with mUpdatedBackground holding the current background.
                if(mUpdatedBackground!=null) mUpdatedBackground.recycle();
                bm.recycle();
                bitmap.recycle();
                dBitmap.recycle();
                mDrawable = new BitmapDrawable(temp);
                setBackgroundDrawable(mDrawable);
                mUpdatedBackground= temp;
            }
        }
    }

    @Override
    public void onBlurWallpaperChanged() {
        mIsBackGroundSet = false;
        invalidate();
    }

    @SuppressLint("ServiceCast")
    public static Bitmap getWallpaperBitmap(Context context, Rect rect) {
        WallpaperManager wm = (WallpaperManager)context.getSystemService(Context.WALLPAPER_SERVICE);
        Bitmap blurBitmap = null;
        try {
            Class<?> wmExClazz = Class.forName("com.huawei.android.app.WallpaperManagerEx");
            Method getBlurBitmapMethod = wmExClazz.getDeclaredMethod("getBlurBitmap", new Class[] { WallpaperManager.class, Rect.class });
            blurBitmap = (Bitmap) getBlurBitmapMethod.invoke(null,new Object[] { wm, rect });
        } catch (Exception e) {
        }
        return blurBitmap;
    }

    /**
     * Wraps the result of getWallpaperBitmap in a BitmapDrawable that uses the context's
     * resources.
     */
    public static Drawable getWallpaper(Context context, Rect rect) {
        Bitmap bitmap = getWallpaperBitmap(context, rect);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Clearing the flag makes the next dispatchDraw fetch a fresh background; each bitmap is
     * recycled only if it is not already recycled, then dropped.
     */
    public void cleanUp () {
        Log.d(TAG, "Edit Layout - cleanUp");
        mIsBackGroundSet = false;
        if(mInitialBackground!=null && !mInitialBackground.isRecycled()){
            mInitialBackground.recycle();
            mInitialBackground=null;
        }
        if(mUpdatedBackground!=null && !mUpdatedBackground.isRecycled()){
            mUpdatedBackground.recycle();
            mUpdatedBackground=null;
        }

    }
}
