package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drataza.grouprecorder.util.Storage;
import com.drataza.host.Host;
import com.drataza.videoedit.activities.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailViewActivityTest {

    /**
     * Edit hands the clip to the editor by its file path in an extra and closes the detail view,
     * so the editor does not return to it.
     */
    @Test
    public void editHandsTheFileToTheEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = Host.writeClip(new File(Storage.DIRECTORY, "clip.mp4"), 1);
        Activity detail = Host.start(new Intent(context, DetailViewActivity.class).setData(Uri.fromFile(clip)));

        detail.findViewById(R.id.btn_edite).performClick();
        Host.idle();
        Intent editor = Host.nextStarted(detail);
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is given the path as a string extra, not the intent's data URI, so both must
        // name the same file.
        assertEquals(clip.getPath(), editor.getStringExtra("com.drataza.videoedit.FILE_PATH"));
        assertTrue(detail.isFinishing());
    }
}
