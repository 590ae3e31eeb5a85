/*
 * Puts a user-agreement dialog in front of the rest of the app as soon as the activity is created.
 * Closing or cancelling the dialog finishes with RESULT_CANCELED. Agreeing saves the do-not-remind
 * choice and opens IntroduceScreenActivity for a result. When that screen returns, this activity
 * finishes with RESULT_OK.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drataza.grouprecorder.util.GRSettings;

public class UserAgreementActivity extends Activity {
    /**
     * Request code that onActivityResult matches against.
     */
    private final int REQUEST_CODE_START_GROUP_VIDEO = 1;
    private UserAgreementAlertDialog mUserAgreementAlertDialog = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.cameraman_mode_layout );
        setTitle( R.string.txt_appName );

        // 사용자 동의화면 View
        showUserAgreementScreen();
    }

    private void showIntroScreen() {
        Intent intent = new Intent(this, IntroduceScreenActivity.class);

        startActivityForResult(intent, REQUEST_CODE_START_GROUP_VIDEO);
    }

    private void showUserAgreementScreen() {
        mUserAgreementAlertDialog = new UserAgreementAlertDialog(this);
        // The listener is attached before show, so every button press and cancel reaches it.
        mUserAgreementAlertDialog.setOnUserAgreementAlertDialogListener(new UserAgreementAlertDialog.OnUserAgreementAlertDialogListener() {
            @Override
            public void doClose() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void doAgree(boolean isDoNotRemindAgain) {
                // 사용자 합의모드 저장
                GRSettings.setUserAgreement(getApplicationContext(), isDoNotRemindAgain);

                // 메시지카드 화면을 출력
                showIntroScreen();
            }
        });
        mUserAgreementAlertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels here, whether or not the dialog is still open.
        setResult( Activity.RESULT_CANCELED );
        finish();
    }

    @Override
    protected void onDestroy() {
        if ( mUserAgreementAlertDialog != null ) {
            // Dismisses the dialog so it is not left attached to the destroyed activity's window.
            mUserAgreementAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not checked, so a back press on the intro screen, which returns
        // RESULT_CANCELED, still ends here with RESULT_OK.
        if (requestCode == REQUEST_CODE_START_GROUP_VIDEO) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
