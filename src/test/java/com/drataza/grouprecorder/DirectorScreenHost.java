package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.widget.Viewfinder;
import com.drataza.host.Host;
import com.drataza.videoedit.activities.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The director's phone directing a shoot from its screens; com.drataza.lvgr.DirectedCameramanHost
 * is the cameraman on the other host. .ci/two-hosts runs both (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorScreenHost {
    @Test
    public void directsACameramanFromTheScreens() throws Exception {
        // One minute, the limit the recording below runs to; the looper is later moved 61 seconds
        // to pass it.
        GRSettings.setRecordingTime(RuntimeEnvironment.getApplication(), 1);
        Activity home = DirectorActivityTest.home();
        Activity director = DirectorActivityTest.create(home, "Stage", "");
        View slot = director.findViewById(R.id.cam_1st_layout);
        View progress = slot.findViewById(R.id.connection_progressbar);

        // the cameraman joins into the first free slot, with its name
        assertTrue(Host.await(() -> Host.visibleTexts(director).contains("Camera")
                && progress.getVisibility() == View.GONE && slot.findViewById(R.id.status_imageview).getVisibility() == View.GONE, 180000));
        // its camera's zoom steps are known to its slot (a pinch needs them)
        Viewfinder[] screens = ReflectionHelpers.getField(director.getFragmentManager().findFragmentById(R.id.container_root), "mScreen");
        assertTrue(Host.await(() -> screens[1].getZoomRatios() != null, 60000));
        // its view is made the main one and a command goes to it
        touch(slot, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        director.findViewById(R.id.director_command_button).performClick();
        GridView commands = (GridView) director.findViewById(R.id.cmd_grid_view);
        commands.performItemClick(null, 2, 2);
        commands.performItemClick(null, 2, 2);
        // a pinch on it zooms that camera, a tap focuses it
        touch(slot, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP);
        touch(slot, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Host.idle();

        // a long press removes it from its slot
        touch(slot, MotionEvent.ACTION_DOWN);
        // No UP follows the down, so this is a long press; the dialog appears only after the press
        // timeout, hence the wait.
        assertTrue(Host.await(() -> Host.dialog(director) != null, 5000));
        ((AlertDialog) Host.dialog(director)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> !Host.visibleTexts(director).contains("Camera"), 60000));

        // it joins again into the freed slot
        assertTrue(Host.await(() -> Host.visibleTexts(director).contains("Camera") && progress.getVisibility() == View.GONE, 120000));

        // its view made the main one again, a recording runs until the set time (a minute)
        touch(slot, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        director.findViewById(R.id.recording_start_button).performClick();
        View clock = director.findViewById(R.id.rec_chronometerView);
        assertTrue(Host.await(() -> clock.getVisibility() == View.VISIBLE, 10000));
        // The condition is never true, so this just lets three seconds of real time pass; its
        // result is ignored.
        Host.await(() -> false, 3000);
        // Moves the main looper 61 seconds, one past the one-minute limit, so the recording ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The end of the recording raises the keep-or-edit dialog and hides the clock.
        assertTrue(Host.await(() -> Host.dialog(director) != null, 10000));
        assertEquals(View.GONE, clock.getVisibility());

        // the recording is kept, and "edit now" opens the editor on it, leaving the group
        ((AlertDialog) Host.dialog(director)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity editor = Host.follow(director);
        assertEquals(MainActivity.class, editor.getClass());
        File recording = new File(editor.getIntent().getStringExtra("com.drataza.videoedit.FILE_PATH"));
        // The kept file must not be empty.
        assertTrue(recording.length() > 0);
        editor.finish();
        // Closing the editor lands on the same home, the director screen having closed when the
        // editor opened.
        assertSame(home, Host.follow(editor));
        WifiManager wifi = (WifiManager) home.getSystemService(Context.WIFI_SERVICE);
        assertTrue(Host.await(() -> !wifi.isWifiApEnabled(), 20000));
        // The home lists the recording by its file name without .mp4.
        assertTrue(Host.visibleTexts(home).contains(recording.getName().replace(".mp4", "")));
    }

    /** One finger, or two for the pointer actions, the second moving out from the first. */
    private static void touch(View view, int... actions) {
        // One down time for every event, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both fingers start at y 20; the second is 20 px right of the first (x 40 against 20).
        at[0].x = at[0].y = at[1].y = 20;
        at[1].x = 40;
        for (int action : actions) {
            // DOWN and UP carry only the first finger; MOVE and the pointer actions carry both.
            int count = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) ? 1 : 2;
            // Pointer DOWN and UP must name the second finger's index in the action, e.g.
            // ACTION_POINTER_DOWN 5 | 1 << 8 = 261.
            int masked = count == 2 && action != MotionEvent.ACTION_MOVE ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
            if (action == MotionEvent.ACTION_MOVE) {
                // A move draws the second finger out by the view's width, spreading the pinch; the
                // later pointer UP keeps that position.
                at[1].x = 40 + view.getWidth();
            }
            // x and y precision 1; meta state, buttons, device, edge flags, source and flags all
            // 0.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), masked, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
