package com.drataza.videoedit.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Tone helpers for the blurred wallpaper background. Each returns a new bitmap and leaves its
 * input alone, so the caller may recycle the input right after.
 */
public class ImageToneUtils {
    private static final int MIDDLE_VALUE = 127;
    private static final int COVER_ALPHA = 0x66;

    /**
     * Maps a 0..255 seek value to a saturation factor: MIDDLE_VALUE is 1 (unchanged), 0 is grey.
     */
    public static float calculateSaturation(int progress) {
        return progress * 1.0f / MIDDLE_VALUE;
    }

    public static Bitmap handleImage(Bitmap src, float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    /**
     * Lays a translucent white (light) or black cover over a copy of src.
     */
    public static Bitmap coverImage(Bitmap src, boolean light) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(bitmap).drawColor(light ? Color.argb(COVER_ALPHA, 255, 255, 255)
                : Color.argb(COVER_ALPHA, 0, 0, 0));
        return bitmap;
    }
}
