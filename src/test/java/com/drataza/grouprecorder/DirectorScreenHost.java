package com.drataza.grouprecorder;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.drataza.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The director's phone directing from its screens (J7, J8); com.drataza.lvgr.DirectedCameramanHost
 * is the cameraman on the other host. .ci/two-hosts runs both (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorScreenHost {
    @Test
    public void directsACameramanFromTheScreens() throws Exception {
        Activity home = DirectorActivityTest.home();
        Activity director = DirectorActivityTest.create(home, "Stage", "");
        View slot = director.findViewById(R.id.cam_1st_layout);
        View progress = slot.findViewById(R.id.connection_progressbar);

        // the cameraman joins into the first free slot, with its name
        assertTrue(Host.await(() -> Host.visibleTexts(director).contains("Camera")
                && progress.getVisibility() == View.GONE && slot.findViewById(R.id.status_imageview).getVisibility() == View.GONE, 180000));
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
        assertTrue(Host.await(() -> Host.dialog(director) != null, 5000));
        ((AlertDialog) Host.dialog(director)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> !Host.visibleTexts(director).contains("Camera"), 60000));

        // it joins again into the freed slot
        assertTrue(Host.await(() -> Host.visibleTexts(director).contains("Camera") && progress.getVisibility() == View.GONE, 120000));

        director.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(Host.await(() -> director.isFinishing(), 20000));
    }

    /** One finger, or two for the pointer actions, the second moving out from the first. */
    private static void touch(View view, int... actions) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[0].y = at[1].y = 20;
        at[1].x = 40;
        for (int action : actions) {
            int count = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) ? 1 : 2;
            int masked = count == 2 && action != MotionEvent.ACTION_MOVE ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
            if (action == MotionEvent.ACTION_MOVE) {
                at[1].x = 40 + view.getWidth();
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), masked, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
