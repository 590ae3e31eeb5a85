/*
 * Extends RelativeLayout without adding any behavior: each of its three constructors passes its
 * arguments straight to the matching RelativeLayout constructor.
 */
package com.drataza.videoedit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ActionBarRelativeLayout extends RelativeLayout {

    public ActionBarRelativeLayout(Context context) {
        super(context);
    }

    public ActionBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



}
