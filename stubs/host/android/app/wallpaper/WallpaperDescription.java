/*
 * Host part: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in a method
 * signature; android-all 35 lacks it, so the shadow fails to load without this empty stand-in.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
