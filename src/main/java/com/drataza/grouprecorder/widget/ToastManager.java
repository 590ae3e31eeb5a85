/*
 * Shows toasts from a resource id or text and keeps the last one so cancelToast can dismiss it.
 */
package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;
	/**
	 * Each showToast overwrites this without cancelling the previous toast.
	 */
	private Toast mHoldMsgToast = null;
	
	public void showToast(Context context, int resId, int duration) {
		if (context != null) {
			showToast(context, context.getText(resId), duration);
		}
	}

	public void showToast(Context context, CharSequence text, int duration) {
		if (context != null) {
			mHoldMsgToast = Toast.makeText(context, text, duration);
			if (mHoldMsgToast != null) {
				mHoldMsgToast.show(); 
			}
		}
	}
	
	public void cancelToast() {
		if(null != mHoldMsgToast) {
			mHoldMsgToast.cancel();
		}
		// Cleared so a second cancelToast does nothing.
		mHoldMsgToast = null;
	}
	

}
