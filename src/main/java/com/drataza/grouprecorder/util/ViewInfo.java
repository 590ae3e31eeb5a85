package com.drataza.grouprecorder.util;

/**
 * Position, size and padding of one view, in pixels.
 */
public class ViewInfo {
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mPaddingBottom;

    /**
     * Position and size are fixed once built; only the padding can change afterward.
     */
    public ViewInfo(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Arguments run left, right, top, bottom, not in View.setPadding's left, top, right, bottom
     * order.
     */
    public void setPadding(int left, int right, int top, int bottom) {
        mPaddingLeft = left;
        mPaddingRight = right;
        mPaddingTop = top;
        mPaddingBottom = bottom;
    }
}
