/*
 * Static helpers for a recording app built on Wi-Fi P2P. They turn peer status codes into labels,
 * keep group SSIDs prefixed and within 32 bytes, map stored settings to a video resolution, and
 * size and place views against a 1080-pixel reference screen. Text scaling runs as a chain:
 * getCalculatedSp calls getCalculatedDpToSp, which calls getCalculatedDpToPx (screen size and
 * orientation, then a fixed 3x factor), and the pixels are then divided by the font density. A
 * saved Wi-Fi flag, a timer start and one ToastManager are held in static fields that every caller
 * shares, so they last for the life of the process.
 */
package com.drataza.grouprecorder.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.drataza.grouprecorder.widget.ToastManager;
import com.drataza.lvgr.Director;
import com.drataza.lvgr.VideoResolution;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

public class Utils {
    public static final int CONNECT_DEVICE_MAX = 3;
    public static final boolean DEBUG = true;
    public static final String LVGR_PREFIX_STRING = "LVGR-";
    public static final int MODE_CAMERAMAN_SCREEN = 260;
    public static final int MODE_CREATOR_CONNECT_SCREEN = 257;
    public static final int MODE_DIRECTOR_SCREEN = 259;
    public static final int MODE_JOINER_CONNECT_SCREEN = 258;
    public static final int MODE_UNKNOWN_SCREEN = 256;
    /**
     * Three fixed local ports used together with the loopback address in NATIVE_SERVER_IP.
     */
    public static final int[] NATIVE_SOCKET_PORTS = {8988, 8990, 8992};
    public static final String NATIVE_SERVER_IP = "127.0.0.1";
    public static final String SCREEN_MODE = "screen_mode";
    /**
     * Only ever holds 0 or 1, because setSavedWifiState reduces any other value to 1.
     */
    private static int SAVED_WIFI_STATE = 0;
    private static final ToastManager mToastMng = new ToastManager();
    /**
     * Zero means the timer was never started, and getCheckingDelayTime relies on that.
     */
    private static long mStartSystemTime = 0;

    private static final int PROGRESS_MAIN_INDETERMINATE_WIDTH_PIXEL = 180;
    private static final int PROGRESS_MAIN_INDETERMINATE_HEIGHT_PIXEL = 120;
    private static final int PROGRESS_INDETERMINATE_WIDTH_PIXEL = 87;
    private static final int PROGRESS_INDETERMINATE_HEIGHT_PIXEL = 69;

    /**
     * Any code other than the five WifiP2pDevice status constants gives "Unknown".
     */
    public static String getDeviceStatus(int deviceStatus) {
        String status = "Unknown";

        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                status = "Available";
                break;
            case WifiP2pDevice.INVITED:
                status = "Invited";
                break;
            case WifiP2pDevice.CONNECTED:
                status = "Connected";
                break;
            case WifiP2pDevice.FAILED:
                status = "Failed";
                break;
            case WifiP2pDevice.UNAVAILABLE:
                status = "Unavailable";
                break;
        }
        return status;
    }

    /**
     * A stored value that matches none of the three settings falls back to VGA, the same as the
     * starting value.
     */
    public static VideoResolution getVideoResolution(Context context) {
        int resolution = GRSettings.getResolution(context);
        VideoResolution vidResolution = VideoResolution.VGA;
        switch (resolution) {
            case GRSettings.RESOULTION_640X480:
                vidResolution = VideoResolution.VGA;
                break;
            case GRSettings.RESOULTION_1024X576:
                vidResolution = VideoResolution.VE_576P;
                break;
            case GRSettings.RESOULTION_1280X720:
                vidResolution = VideoResolution.HD;
                break;
        }
        return vidResolution;
    }

    /**
     * A null SSID gives null. The prefix is removed only once, so "LVGR-LVGR-x" becomes "LVGR-x".
     */
    public static String removePrefixSSID(String ssid) {
        String result = null;
        if (ssid != null) {
            if (ssid.startsWith(LVGR_PREFIX_STRING)) {
                result = ssid.substring(LVGR_PREFIX_STRING.length());
            } else {
                result = ssid;
            }
        }
        return result;
    }

    /**
     * Adds the prefix unless it is already there, then enforces the 32-byte SSID limit. For
     * example, a 30-byte ASCII name becomes 35 bytes with the prefix, so it is cut to the prefix
     * plus the first 27 bytes of the name, 32 bytes in total.
     */
    public static String setPrefixSSID(String ssid) {
        String result = null;
        if (ssid != null && LVGR_PREFIX_STRING != null) {
            if (!ssid.startsWith(LVGR_PREFIX_STRING)) {
                result = String.format("%s%s", LVGR_PREFIX_STRING, ssid);
            } else {
                result = ssid;
            }
        } else if (ssid != null) {
            result = ssid;
        }
        // Lengths are counted in bytes of the platform default charset, not in characters.
        if (result != null && result.getBytes().length > 32) {
            if (LVGR_PREFIX_STRING == null) {
                result = new String(Arrays.copyOf(ssid.getBytes(), 32));
            } else {
                // The prefix is stripped and added back so that the cut falls only on the name
                // part and the prefix is never shortened.
                result = LVGR_PREFIX_STRING + new String(Arrays.copyOf(removePrefixSSID(ssid).getBytes(), 32 - LVGR_PREFIX_STRING.getBytes().length));
            }
        }
        return result;
    }

    /**
     * The context is only checked for null. The result is the device model with spaces trimmed.
     */
    public static String getUserName(Context context) {
        if (context == null) {
            return null;
        }
        return android.os.Build.MODEL.trim();
    }

    public static int getSavedWifiState() {
        return SAVED_WIFI_STATE;
    }

    public static void setSavedWifiState(int stage) {
        // Any nonzero stage is stored as 1.
        SAVED_WIFI_STATE = (stage == 0) ? 0 : 1;
    }

    public static ToastManager getToastManager() {
        return mToastMng;
    }

    public static void setCheckingDelayTime() {
        mStartSystemTime = System.currentTimeMillis();
    }

    /**
     * Gives the milliseconds since setCheckingDelayTime was last called, or 0 if it has never been
     * called.
     */
    public static long getCheckingDelayTime() {
        if (mStartSystemTime != 0) {
            return (System.currentTimeMillis() - mStartSystemTime);
        } else {
            return 0;
        }
    }
    /**
     * Scales an 87x69 size on a 336x189 reference window to the given window. For example,
     * 1920x1080 gives 1920*87/336 = 497 and 1080*69/189 = 394 after integer division. Returns null
     * if either size is not positive.
     */
    public static Point getProgressIndeterminatePixelSize(int winWidthPixel, int winHeightPixel) {

        Point point = null;

	if ((winWidthPixel > 0) && (winHeightPixel > 0)) {
	    int w = (winWidthPixel * PROGRESS_INDETERMINATE_WIDTH_PIXEL) / 336;
	    int h = (winHeightPixel * PROGRESS_INDETERMINATE_HEIGHT_PIXEL) / 189;
	    point = new Point(w, h);
	}

	return point;
    }

    /**
     * Scales 180x120 on a 1920x1080 reference. For example, a 1280x720 window gives 120x80.
     * Returns null for a size that is not positive.
     */
    public static Point getMainProgressIndeterminatePixelSize(int winWidthPixel, int winHeightPixel) {

        Point point = null;

	if ((winWidthPixel > 0) && (winHeightPixel > 0)) {
	    int w = (winWidthPixel * PROGRESS_MAIN_INDETERMINATE_WIDTH_PIXEL) / 1920;
	    int h = (winHeightPixel * PROGRESS_MAIN_INDETERMINATE_HEIGHT_PIXEL) / 1080;
	    point = new Point(w, h);
	}

	return point;
    }

    public static int getBatteryLevel(Context context) {
        // Get intent with battery information upon sticky broadcast.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // intent.
        Intent batteryIntent = context.registerReceiver(null, ifilter);

        // Returns the raw "level" extra, or 0 if the extra is absent.
        int rawlevel = batteryIntent.getIntExtra("level", 0);

        return rawlevel;
    }

    public static boolean isLandscape(Activity activity) {
        if (activity == null) {
            return false;
        }
        Configuration config = activity.getResources().getConfiguration();

        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Uses getMetrics, which reports the area available to the app. getRealScreenSize below
     * instead reports the full physical display.
     */
    public static Point getDisplayScreenSize(Activity activity) {
        Point screenSize = null;
        if (activity == null) {
            return null;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();

        display.getMetrics(displaymetrics);
        screenSize = new Point();
        screenSize.x = displaymetrics.widthPixels;
        screenSize.y = displaymetrics.heightPixels;

        return screenSize;
    }

    public static Point getRealScreenSize(Activity activity) {
        Point screenSize = null;
        if (activity == null) {
            return null;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();

        display.getMetrics(displaymetrics);
        screenSize = new Point();

        // getRealSize fills the point with the whole display size, including areas taken by system
        // bars.
        display.getRealSize(screenSize);
        return screenSize;
    }

    private static int convertDpToPx(float dp, Activity activity) {
        if (activity == null) {
            return 0;
        }
        // Uses a fixed density factor of 3 regardless of the device
        int px = (int) (dp * 3.0f);

        return px;
    }

    /**
     * Divides by scaledDensity, so the user's font-size setting changes the result.
     */
    private static float convertPxToSp(int px, Activity activity) {
        if (activity == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float sp = px / displayMetrics.scaledDensity;

        return sp;
    }

    /**
     * Scales dp by the short screen side over 1080, then applies the fixed 3x factor. For example,
     * dp 10 with a width of 1080 in portrait gives 10, so 30 px. With a height of 540 in landscape
     * it gives 5, so 15 px.
     */
    public static int getCalculatedDpToPx(int dp, Activity activity) {
        int px = 0;

	if (activity == null) {
	    return 0;
	}

	// This is the app display area from getDisplayScreenSize, so in landscape the height used
	// excludes any bar the system takes from it.
	Point screenSize = getDisplayScreenSize(activity);

	float display_width = screenSize.x;
	float display_height = screenSize.y;

	float newDp = dp * (isLandscape(activity) ? display_height : display_width) / 1080;
	px = convertDpToPx(newDp, activity);

        return px;
    }

    public static float getCalculatedSp(float sp, Activity activity) {
        if (activity == null) {
            return 0;
        }

        // The fractional part of sp is dropped first, so 14.7 is scaled as 14.
        float newSp = getCalculatedDpToSp((int)sp, activity);
        return newSp;
    }

    public static float getCalculatedDpToSp(int dp, Activity activity) {
        float sp = 0;

        if (activity == null) {
            return 0;
        }

        // The pixels are converted back to sp, so the result follows the screen ratio and the font
        // scale. For example, 30 px at a scaledDensity of 3.0 gives 10 sp.
        int px = getCalculatedDpToPx(dp, activity);
        sp = convertPxToSp(px, activity);

        return sp;
    }

    public static int getNavigationBarHeight(Context context, int orientation) {
        if (context == null) {
            return 0;
        }
        Resources resources = context.getResources();
        // Looks up the platform dimension resource by name. getIdentifier returns 0 when no such
        // resource exists, and this method then returns 0.
        int id = resources.getIdentifier(
                    orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                    "navigation_bar_height_landscape", "dimen", "android");

        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context == null) {
            return 0;
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (id > 0) {
            result = resources.getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * The context must be an Activity, because it is cast without a check. The live action bar
     * height is tried first.
     */
    public static int getActionBarHeight(Context context) {
        int actionBarSize = 0;
        if (context == null) {
            return 0;
        }
        if (((Activity)context).getActionBar() != null) {
            actionBarSize = ((Activity)context).getActionBar().getHeight();
        }
        // The action bar reports 0 before it is laid out, so the theme's actionBarSize attribute
        // is used instead.
        if (actionBarSize == 0) {
            TypedValue tv = new TypedValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
                }
            }
        }
        return actionBarSize;
    }

    /**
     * Returns true only when both the vendor wallpaper class and its
     * getBlurBitmap(WallpaperManager, Rect) method can be found by reflection. Any exception gives
     * false.
     */
    public static boolean isSupportHwEMUI3_0() {
        boolean result = true;
        try {
            Class wmExClazz = Class.forName("com.huawei.android.app.WallpaperManagerEx");
            wmExClazz.getDeclaredMethod("getBlurBitmap", WallpaperManager.class, Rect.class);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns null when either argument is null or no blurred bitmap could be obtained.
     */
    public static Drawable getWallpaperDrawable(Context context, Rect rect) {
        Drawable drawable = null;
        Bitmap bitmap = null;
        if (context == null || rect == null) {
            return null;
        }
        bitmap = getWallpaperBitmap(context, rect);
        if (bitmap != null) {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    @SuppressLint("ServiceCast")
    private static Bitmap getWallpaperBitmap(Context context, Rect rect) {
        Bitmap bitmap = null;
        if (context == null || rect == null) {
            return null;
        }
        WallpaperManager wm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);

        try {
            Class wmExClazz = Class.forName("com.huawei.android.app.WallpaperManagerEx");
            Method getBlurBitmapMethod = wmExClazz.getDeclaredMethod("getBlurBitmap", WallpaperManager.class, Rect.class);
            // Called with a null receiver, so the method is treated as static. Any failure while
            // finding or calling it gives a null bitmap.
            bitmap = (Bitmap) getBlurBitmapMethod.invoke(null, wm, rect);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    public static boolean isInCallingState(Context context) {
        boolean isInCalling = false;
        if (context == null) {
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both an active call (off-hook) and an incoming ringing call count as being in a call.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK ||
            telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            isInCalling = true;
        }
        return isInCalling;
    }

    /**
     * A negative argument leaves that value unchanged. Because of this, MATCH_PARENT and
     * WRAP_CONTENT, which are negative, can't be set through this method. The view must already
     * have layout params.
     */
    public static void setViewBounds(View view, int x, int y, int w, int h) {
        if (view != null) {
            if (x >= 0) {
                view.setX(x);
            }
            if (y >= 0) {
                view.setY(y);
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (w >= 0) {
                params.width = w;
            }
            if (h >= 0) {
                params.height = h;
            }
            // Setting the layout params again makes the view request a new layout with the changed
            // size.
            view.setLayoutParams(params);
        }
    }

    public static void setViewSize(View view, int w, int h) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (w >= 0) {
                params.width = w;
            }
            if (h >= 0) {
                params.height = h;
            }
            view.setLayoutParams(params);
        }
    }

    public static void setViewMargins(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            // The cast requires the parent's layout params to be margin params. Null params are
            // skipped.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

            if (params != null) {
                params.setMargins(left, top, right, bottom);
                view.setLayoutParams(params);
            }
        }
    }

    public static void setViewPanddings(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(left, top, right, bottom);
        }
    }

    public static void setViewPaddingsRelative(View view, int start, int top, int end, int bottom) {
        if (view != null) {
            view.setPaddingRelative(start, top, end, bottom);
        }
    }

    /**
     * Recursively clears the background callback of the view and each descendant, then removes
     * children bottom-up. AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
     */
    public static void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Runs pending finalizers, then asks for garbage collection. The runtime may treat these calls
     * only as hints.
     */
    public static void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * The activity is only checked for null. The answer comes from Director's global state.
     */
    public static boolean isDirectorMode(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            return Director.isDirectorMode();
        }
    }

    /**
     * Decides from the default locale, not from a view's resolved layout direction.
     */
    public static boolean isRtlLayoutDirection() {
        Locale locale = java.util.Locale.getDefault();
        if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
            return true;
        }
        return false;
    }

    public static boolean isChinaOPTB(Context context) {
        boolean isChinaOPTB = false;
        // Reads the system property through SystemProperties with "0" as the default, so a missing
        // property gives false.
        boolean ret = SystemProperties.get(context, "ro.config.hw_optb", "0").equals("156");
        if (ret) {
            isChinaOPTB = true;
        }
        return isChinaOPTB;
    }
}
