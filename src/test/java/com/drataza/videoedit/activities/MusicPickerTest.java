package com.drataza.videoedit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.drataza.grouprecorder.R;
import com.drataza.host.Host;
import com.drataza.videoedit.TestMedia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    private static final String EXTRA = "com.drataza.videoedit.utils.BG_AUDIO_PATH";

    /** Opens the picker as the editor does, waits for its list, taps the row (previewing a song), then OK; returns the choice. */
    private static String pick(int row) throws Exception {
        MusicPicker picker = (MusicPicker) Host.start(new Intent(RuntimeEnvironment.getApplication(), MusicPicker.class)
                .putExtra(EXTRA, "None"));
        ListView list = picker.getListView();
        // At least the "None" row plus the scanned song.
        assertTrue(Host.await(() -> list.getAdapter().getCount() >= 2, 5000));
        assertTrue(Host.visibleTexts(picker).contains("song"));
        shadowOf(list).performItemClick(row);
        MediaPlayer preview = ReflectionHelpers.getField(picker, "mMediaPlayer");
        // Row 0 is None and plays nothing; tapping a song row starts its preview.
        assertEquals(row > 0, preview.isPlaying());
        picker.getActionBar().getCustomView().findViewById(R.id.head_right_btn).performClick();
        assertTrue(picker.isFinishing());
        // The picker answers with REQUEST_NXP_PICK_MUSIC as its result code, which the editor test
        // also uses.
        assertEquals(MainActivity.REQUEST_NXP_PICK_MUSIC, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringExtra(EXTRA);
    }

    @Test
    public void returnsTheTappedSongOrNone() throws Exception {
        File song = TestMedia.song(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3"), 3);
        // Scanned and idled so the provider lists the song before the picker queries it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(song)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(song.getPath(), pick(1));
        // Each pick opens a new picker; row 0 gives back the string "None", not a path.
        assertEquals("None", pick(0));
    }
}
