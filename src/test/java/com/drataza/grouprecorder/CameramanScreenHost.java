package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drataza.grouprecorder.util.DirectingCommand;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.host.Host;
import com.drataza.lvgr.DirectorHotspotHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The cameraman's phone on its screens, in reach of DirectorHotspotHost's hotspot on
 * another host (.ci/two-hosts): it joins from the home, follows the director and comes back home.
 */
@RunWith(RobolectricTestRunner.class)
public class CameramanScreenHost {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void joinsTheDirectorsHotspotAndShootsUntilTheDirectorLeaves() throws Exception {
        GRSettings.setUserAgreement(context, true);
        Activity home = Host.start(new Intent(context, CameramanModeActivity.class));
        home.findViewById(R.id.btn_join_group).performClick();
        assertTrue(Host.await(() -> Host.visibleTexts(home).contains("Director"), 30000));

        join(home, "");
        assertEquals(context.getString(R.string.msg_passwordMinimum), ShadowToast.getTextOfLatestToast());
        join(home, "wrongpassword");
        assertTrue(Host.await(() -> context.getString(R.string.msg_passwordIncorrect).equals(ShadowToast.getTextOfLatestToast()), 10000));
        join(home, DirectorHotspotHost.PASSWORD);
        assertTrue(Host.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 30000));
        Activity camera = Host.follow(home);
        assertTrue(Host.await(() -> camera.findViewById(R.id.cameraman_layouts).isShown(), 60000));

        String command = context.getString(new DirectingCommand().getStringId(DirectorHotspotHost.COMMAND));
        assertTrue(Host.await(() -> Host.visibleTexts(camera).contains(command), 30000));
        View recording = camera.findViewById(R.id.rec);
        assertTrue(Host.await(recording::isShown, 30000));
        assertTrue(Host.await(() -> !recording.isShown(), 30000));

        assertTrue(Host.await(camera::isFinishing, 60000));
        assertEquals(home, Host.follow(camera));
        assertEquals(context.getString(R.string.msg_directorLost), ShadowToast.getTextOfLatestToast());
        assertNull(home.getFragmentManager().findFragmentByTag("ParticipantFragment"));
    }

    private void join(Activity home, String password) throws Exception {
        // a short password leaves the password dialog open for another try
        Dialog open = Host.dialog(home);
        if (open == null || open.findViewById(R.id.et_input_pw) == null) {
            ListView hotspots = home.getFragmentManager().findFragmentByTag("ParticipantFragment").getView().findViewById(R.id.mobile_ap_listview);
            hotspots.performItemClick(null, 0, 0);
        }
        AlertDialog dialog = (AlertDialog) Host.dialog(home);
        dialog.<EditText>findViewById(R.id.et_input_pw).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
