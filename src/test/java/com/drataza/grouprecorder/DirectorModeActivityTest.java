package com.drataza.grouprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DirectorModeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAgreementAcceptedOnceIsNotShownAgain() throws Exception {
        // The same intent is started twice: the first run goes through the agreement and
        // introduction, the second straight to the home.
        Intent home = new Intent(context, DirectorModeActivity.class);
        Activity agreement = Host.start(home);
        assertEquals(UserAgreementActivity.class, agreement.getClass());
        ((AlertDialog) Host.dialog(agreement)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity intro = Host.follow(agreement);
        assertEquals(IntroduceScreenActivity.class, intro.getClass());
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        // Three pages; the start button shows only on the last, index 2.
        assertEquals(3, pager.getAdapter().getCount());
        View start = intro.findViewById(R.id.btn_start_groupvideo);
        pager.setCurrentItem(1);
        assertEquals(View.INVISIBLE, start.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        Host.idle();
        assertTrue(Host.visibleTexts(intro).contains(context.getString(R.string.msg_introPage3)));
        start.performClick();

        Activity director = Host.follow(intro);
        assertEquals(DirectorModeActivity.class, director.getClass());
        // With no recordings the home shows the empty-list message.
        assertTrue(Host.visibleTexts(director).contains(context.getString(R.string.msg_noVideoFound)));

        // The agreement and introduction are remembered, so a second start stays on the home.
        Activity again = Host.start(home);
        assertEquals(DirectorModeActivity.class, again.getClass());
        assertTrue(Host.visibleTexts(again).contains(context.getString(R.string.msg_noVideoFound)));
    }

    @Test
    public void aTurnedScreenNeitherStartsTheIntroAgainNorComesBackBlank() throws Exception {
        // Only the agreement is stored, so the introduction is still due and the home starts it.
        GRSettings.setUserAgreement(context, true);
        ActivityController<DirectorModeActivity> home = Robolectric.buildActivity(DirectorModeActivity.class).setup();
        Intent shown = Host.nextStarted(home.get());
        assertEquals(IntroduceScreenActivity.class.getName(), shown.getComponent().getClassName());
        // After recreation the home must not start the introduction a second time.
        home.recreate();
        assertNull(Host.nextStarted(home.get()));

        // Built from the intent the home started, so its result can be fed back below.
        ActivityController<IntroduceScreenActivity> intro = Robolectric.buildActivity(IntroduceScreenActivity.class, shown).setup();
        // Recreated before use, so the pager and button must survive the turn.
        intro.recreate();
        ViewPager pager = (ViewPager) intro.get().findViewById(R.id.pager);
        pager.setCurrentItem(2);
        intro.get().findViewById(R.id.btn_start_groupvideo).performClick();
        assertTrue(intro.get().isFinishing());

        // The intro's result is delivered by hand; the home must then show its list, not a blank
        // screen.
        shadowOf(home.get()).receiveResult(shown, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(Host.visibleTexts(home.get()).contains(context.getString(R.string.msg_noVideoFound)));
    }
}
