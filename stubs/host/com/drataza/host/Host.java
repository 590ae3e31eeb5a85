/*
 * Host setup: stands in for the phone that runs the app. It starts activities as the launcher and
 * the system would (through the manifest), follows each Intent an activity starts, and reads what
 * the screen shows. The start command (AppStart) and the tests use it alike.
 */
package com.drataza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public final class Host {

    private Host() {
    }

    /** The launcher's Intent, resolved through the manifest. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    /** The activity that started each one, the Intent of those started for a result, and the controller of each. */
    private static final Map<Activity, Activity> CALLERS = new HashMap<Activity, Activity>();
    private static final Map<Activity, Intent> REQUESTS = new HashMap<Activity, Intent>();
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new HashMap<Activity, ActivityController<? extends Activity>>();
    private static final List<Intent> FOR_RESULT = new ArrayList<Intent>();

    /** Starts the activity the Intent names, then each activity it starts in turn; returns the last one. */
    public static Activity start(Intent intent) throws Exception {
        CALLERS.clear();
        REQUESTS.clear();
        CONTROLLERS.clear();
        FOR_RESULT.clear();
        return follow(launch(intent, null));
    }

    /**
     * After the user acted on an activity, does what the system then does: runs what is queued,
     * starts the activity it started (and so on), or, when it finished, hands its result to the
     * activity that started it for one and goes on there. Returns the activity now on top.
     */
    public static Activity follow(Activity activity) throws Exception {
        while (true) {
            idle();
            Intent intent = nextStarted(activity);
            if (intent != null) {
                activity = launch(intent, activity);
            } else if (activity.isFinishing() && CALLERS.get(activity) != null) {
                Activity caller = CALLERS.get(activity);
                Intent request = REQUESTS.remove(activity);
                if (request != null) {
                    // The result reaches the caller before the finished activity pauses, whereas
                    // on Android the finished activity pauses first.
                    shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                // the system pauses, stops and destroys it in separate steps, the main thread running between
                ActivityController<? extends Activity> finished = CONTROLLERS.remove(activity);
                finished.pause();
                idle();
                finished.stop();
                idle();
                finished.destroy();
                activity = caller;
            } else {
                return activity;
            }
        }
    }

    private static Activity launch(Intent intent, Activity caller) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // the system turns the screen to the orientation the manifest gives the activity
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Only plain landscape is applied, and the qualifier then stays for later activities,
        // while Android applies each activity's own orientation, portrait included.
        if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        // The caller is neither paused nor stopped here, unlike on Android, which pauses and stops
        // an activity once another covers it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        CALLERS.put(controller.get(), caller);
        for (Intent request : FOR_RESULT) {
            if (request.filterEquals(intent)) {
                FOR_RESULT.remove(request);
                REQUESTS.put(controller.get(), request);
                break;
            }
        }
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Runs what the main thread has queued, while the app's own threads (queries, thumbnails) finish their work. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Writes a small H.264 MP4 of the given length (grey frames, 25 a second, so a key frame starts
     * each second as the encoder makes one every 25 frames) for a test to use as a recording.
     */
    public static File writeClip(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
        for (int i = 0; i < seconds * 25; i++) {
            encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        }
        encoder.finish();
        return file;
    }

    /** The next Intent for an activity of this app that the activity started, or null. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            FOR_RESULT.add(forResult.intent);
        }
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(activity.getPackageManager()));
            }
            // Intents for other apps are dropped rather than started as Android would start them.
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** The dialog showing over the activity, if any. */
    public static Dialog dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (context == activity) ? dialog : null;
    }

    /** The texts a person sees on the activity and its showing dialog, in screen order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper, its clock in step with real time, while other threads (sockets, the
     * other host) work, until the condition holds; false if it does not within the timeout.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }

    /** Draws the activity, with its showing dialog on top, into a PNG file. */
    public static void savePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is always drawn centred, whatever its window's gravity or position.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
