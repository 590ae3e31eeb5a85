package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Storage;
import com.drataza.host.Host;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // thumbnails are JPEGs the platform's decoder reads
public class VideoListFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Activity home() throws Exception {
        // Skips the agreement and introduction so the home opens straight on the list.
        GRSettings.setUserAgreement(context, true);
        GRSettings.setIntruductionScreenAgain(context, true);
        return Host.start(new Intent(context, DirectorModeActivity.class));
    }

    private File record(String name, long modifiedSeconds) throws Exception {
        // Two seconds long, which the list shows as 00:02.
        File clip = Host.writeClip(new File(Storage.DIRECTORY, name), 2);
        // setLastModified takes milliseconds; the test expects the newer time to sort first.
        clip.setLastModified(modifiedSeconds * 1000);
        // The scan broadcast asks the media scanner to index the clip before the home reads it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(clip)));
        return clip;
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void listsRecordingsNewestFirstAndADeleteRemovesOne() throws Exception {
        record("older.mp4", 1000);
        File newer = record("newer.mp4", 2000);
        Activity home = home();
        List<String> texts = Host.visibleTexts(home);
        // indexOf is -1 for a missing entry, hence the >= 0 check before the order is compared.
        assertTrue(texts.indexOf("newer") >= 0 && texts.indexOf("newer") < texts.indexOf("older"));
        assertTrue(texts.contains("00:02"));
        GridView grid = (GridView) home.findViewById(R.id.video_grid_view);
        ImageView thumbnail = (ImageView) grid.getChildAt(0).findViewById(R.id.video_thumbnail);
        // At most 50 rounds, so a thumbnail that never loads fails at the assert instead of
        // hanging.
        for (int i = 0; i < 50 && width(thumbnail) != 64; i++) {
            Host.idle(); // the frame is decoded on the loader's own thread
        }
        assertEquals(64, width(thumbnail));

        // Child 0 is the newest recording, as checked above.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Activity detail = Host.follow(home);
        assertEquals(Uri.fromFile(newer), detail.getIntent().getData());
        detail.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) Host.dialog(detail)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting closes the detail view and returns to the same home, which no longer lists the
        // file.
        assertSame(home, Host.follow(detail));
        assertFalse(newer.exists());
        texts = Host.visibleTexts(home);
        assertFalse(texts.contains("newer"));
        assertTrue(texts.contains("older"));
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        assertTrue(Host.visibleTexts(home()).contains(context.getString(R.string.msg_noVideoFound)));
    }

    @Test
    public void theMenuOffersJoinAndCreateUnlessTheBatteryIsLow() throws Exception {
        Activity home = home();
        home.findViewById(R.id.btn_start_recording_video).performClick();
        Host.idle();
        List<String> texts = Host.visibleTexts(home);
        assertTrue(texts.contains(context.getString(R.string.btn_joinGroup)));
        assertTrue(texts.contains(context.getString(R.string.btn_createGroup)));
        // Cancelled so the next click opens a fresh menu.
        Host.dialog(home).cancel();

        // 10 of 100 is 10 % charge; sticky, so the home can read the last value when it asks.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        home.findViewById(R.id.btn_start_recording_video).performClick();
        Host.idle();
        texts = Host.visibleTexts(home);
        assertTrue(texts.contains(context.getString(R.string.msg_lowBattery)));
        // With a low battery the warning replaces the join and create choices.
        assertFalse(texts.contains(context.getString(R.string.btn_joinGroup)));
    }
}
