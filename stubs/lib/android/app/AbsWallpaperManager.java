/*
 * Stand-in for the vendor framework's android.app.AbsWallpaperManager, which stock Android lacks.
 * Only its blur-wallpaper callback interface is here: app classes implement it, so it ships with
 * the app. A framework copy on the boot class path takes precedence where one exists.
 */
package android.app;

public abstract class AbsWallpaperManager {

    public interface IBlurWallpaperCallback {
        void onBlurWallpaperChanged();
    }
}
