package com.drataza.videoedit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drataza.grouprecorder.DirectorModeActivity;
import com.drataza.grouprecorder.R;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Storage;
import com.drataza.host.Host;
import com.drataza.videoedit.TestMedia;
import com.drataza.videoedit.utils.Utils;
import com.drataza.videoeditor.MediaVideoItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the video list's thumbnails are JPEGs the platform's decoder reads
public class MainActivityTest {

    private static MainActivity open(File clip) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.drataza.videoedit.FILE_PATH", clip.getPath());
        return (MainActivity) Host.start(intent);
    }

    @Test
    public void shortClipIsRefused() throws Exception {
        // A 2 s clip is refused: the editor finishes at once, and the toast gives the minimum with
        // quantity 2.
        MainActivity editor = open(Host.writeClip(new File(Storage.DIRECTORY, "short.mp4"), 2));

        assertTrue(editor.isFinishing());
        assertEquals(editor.getResources().getQuantityString(R.plurals.minimum_video_duration_warning, 2, 2),
                ShadowToast.getTextOfLatestToast());
    }

    /** Drags a trim handle, whose timeline point is at x, so that the point lands on timeMs. */
    private static void drag(MainActivity editor, float x, long timeMs) {
        // 10 px below the strip's top padding, so the touch lands on the thumbnails.
        float top = editor.getResources().getDimension(R.dimen.thumbnail_layout_padding_top_landscape) + 10;
        // The timeline starts after timer_text_padding and spans nine thumbnails: with 60 px
        // thumbnails, 2000 ms of 6000 lands at padding + 180.
        float to = editor.getResources().getDimension(R.dimen.timer_text_padding)
                + timeMs * Utils.getThumbnailWidth(editor) * 9f / editor.mMediaVideoItem.getDuration();
        editor.mOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, top, 0));
        editor.mOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, top, 0));
        editor.mOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, top, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trimFromTwoSecondsToTheEndSavesANewFileBesideTheSource() throws Exception {
        File source = Host.writeClip(new File(Storage.DIRECTORY, "clip.mp4"), 6);
        File song = TestMedia.song(new File(Storage.DIRECTORY, "song.mp3"), 4);
        MainActivity editor = open(source);
        // Thumbnails load in the background; the handles are dragged only once all have arrived.
        assertTrue(Host.await(() -> editor.mThumbnailsRetrieved == Utils.THUMBNAIL_COUNT, 10000));
        assertEquals(6000, editor.mMediaVideoItem.getDuration());

        // the start handle alone, from its centre; the end handle stays at the clip's end
        drag(editor, Utils.getCursorWidth(editor), 2000);
        editor.findViewById(R.id.button_done).performClick();
        assertEquals(editor.getString(R.string.video_edit), ((TextView) editor.findViewById(R.id.textview_top_layout_title)).getText().toString());

        editor.findViewById(R.id.button_Cover).performClick();
        EditText cover = editor.findViewById(R.id.edittext_cover);
        // typed far past the box's width: a character that would start a third line is taken back
        for (char c : "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz".toCharArray()) {
            cover.getText().append(c);
            // Idled after each character so the take-back runs before the next one is appended.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cover.getLineCount() <= 2);
        cover.setText("Day one");
        editor.findViewById(R.id.button_done).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imageView_cover).getVisibility());

        pickMusic(editor, song.getPath());

        editor.findViewById(R.id.button_save).performClick();
        // Negative keeps the source and writes a new file beside it; the replace test takes the
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.await(editor::isFinishing, 10000));
        Host.idle(); // the media scanner's broadcast

        File[] made = source.getParentFile().listFiles((dir, name) -> name.matches("Mov_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, made.length);
        assertTrue(source.exists());
        MediaVideoItem saved = new MediaVideoItem(null, "saved", made[0].getPath(), 0);
        // Trimmed from 2 s to the 6 s end: 4000 ms, with 100 ms allowed.
        assertEquals(4000, saved.getDuration(), 100);
        assertTrue(hasSound(made[0]));
        try (Cursor listed = editor.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + " = ?", new String[] {made[0].getPath()}, null)) {
            assertEquals(1, listed.getCount());
        }
    }

    @Test
    public void uprightClipShowsItsThumbnails() throws Exception {
        // frames stored 48 x 64 and not turned: display angle 0, so each thumbnail is shown as it comes
        File source = new File(Storage.DIRECTORY, "upright.mp4");
        source.getParentFile().mkdirs();
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(source, 25);
        // 75 frames at 25 fps make a 3 s clip, taller than it is wide.
        for (int i = 0; i < 3 * 25; i++) {
            encoder.encodeNativeFrame(Picture.create(48, 64, ColorSpace.RGB));
        }
        encoder.finish();
        MainActivity editor = open(source);
        assertTrue(Host.await(() -> editor.mThumbnailsRetrieved == Utils.THUMBNAIL_COUNT, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, editor.mMediaVideoItem.getDisplayAngle());

        View screen = editor.getWindow().getDecorView();
        // Drawing the whole window runs the thumbnails' drawing with native graphics; the test
        // passes if this does not throw.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void replaceOfAListedRecordingLeavesOneFileWithoutTheMusicSetToNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = Host.writeClip(new File(Storage.DIRECTORY, "clip.mp4"), 4);
        File song = TestMedia.song(new File(Storage.DIRECTORY, "song.mp3"), 4);
        // scanned as the director's screen does after a recording, and its thumbnail loaded by the video list
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(source)));
        GRSettings.setUserAgreement(context, true);
        GRSettings.setIntruductionScreenAgain(context, true);
        Host.start(new Intent(context, DirectorModeActivity.class));
        long videoId = videoRow(source)[0];
        // The list's thumbnail must exist first, so the replace can be seen deleting it.
        assertTrue(Host.await(() -> thumbnails(videoId).size() == 1, 10000));
        File thumbnail = new File(thumbnails(videoId).get(0));
        assertTrue(thumbnail.exists());

        MainActivity editor = open(source);
        assertTrue(Host.await(() -> editor.mThumbnailsRetrieved == Utils.THUMBNAIL_COUNT, 10000));
        // Starting at 1000 ms of a 4000 ms clip leaves 3000 ms, the duration the provider row must
        // later show.
        drag(editor, Utils.getCursorWidth(editor), 1000);
        editor.findViewById(R.id.button_done).performClick();
        pickMusic(editor, song.getPath());
        // Picking None last replaces the song, so the saved file must have no sound track.
        pickMusic(editor, "None");

        editor.findViewById(R.id.button_save).performClick();
        // Positive replaces the source in place: no new file, and the source is rewritten.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(editor::isFinishing, 10000));
        Host.idle(); // the media scanner's broadcast

        // Exactly the two files written here: nothing new, and nothing temporary left behind.
        assertEquals(new TreeSet<>(Arrays.asList("clip.mp4", "song.mp3")), new TreeSet<>(Arrays.asList(source.getParentFile().list())));
        assertFalse(hasSound(source));
        assertFalse(thumbnail.exists());
        assertEquals(0, thumbnails(videoId).size());
        long[] row = videoRow(source);
        assertEquals(3000, row[1], 100);
        assertEquals(source.length(), row[2]);
    }

    /** The provider's row of a video: its id, duration and size. */
    private static long[] videoRow(File file) {
        // Fails when the provider has no row for the path.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                MediaStore.Video.Media.DATA + " = ?", new String[] {file.getPath()}, null)) {
            assertTrue(cursor.moveToFirst());
            return new long[] {cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)};
        }
    }

    /** The files of a video's thumbnails that the provider lists. */
    private static List<String> thumbnails(long videoId) {
        List<String> files = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", new String[] {Long.toString(videoId)}, null)) {
            while (cursor.moveToNext()) {
                files.add(cursor.getString(0));
            }
        }
        return files;
    }

    private static void pickMusic(MainActivity editor, String path) {
        editor.findViewById(R.id.button_Music).performClick();
        // Stands in for the picker: its intent is answered with the path, and
        // REQUEST_NXP_PICK_MUSIC is the result code the picker returns.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(picker, MainActivity.REQUEST_NXP_PICK_MUSIC,
                new Intent().putExtra("com.drataza.videoedit.utils.BG_AUDIO_PATH", path));
    }

    private static boolean hasSound(File file) throws Exception {
        Movie movie = MovieCreator.build(file.getPath());
        boolean sound = movie.getTracks().stream().anyMatch(track -> "soun".equals(track.getHandler()));
        // Tracks are closed before returning so the file is not left open for later checks.
        for (Track track : movie.getTracks()) {
            track.close();
        }
        return sound;
    }
}
