package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn twice: first stroked in black as an outline, then filled in its
 * own colour, so it stays readable over the preview.
 */
public class OutlineTextView extends TextView {
    private boolean mDrawingOutline;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole colour state list is kept, so pressed or disabled colours survive the swap
        // back.
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();
        // setTextColor invalidates; the flag keeps these two swaps from scheduling another draw.
        mDrawingOutline = true;
        paint.setStyle(Paint.Style.STROKE);
        // The outline is 2 dp in pixels; at density 3.0 the stroke is 6 px.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setTextColor(Color.BLACK);
        super.onDraw(canvas);
        // Style and colour go back before the second pass, so the fill draws in the view's own
        // colour on top of the black stroke.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        mDrawingOutline = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!mDrawingOutline) {
            super.invalidate();
        }
    }
}
