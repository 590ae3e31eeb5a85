/*
 * Wraps an AlertDialog that shows the user-agreement text, a do-not-remind checkbox and Agree and
 * Close buttons. The constructor builds the dialog right away, and show and dismiss act only if a
 * dialog was actually built. Button presses and cancellation go to a single listener that is read
 * at click time, so it can be set any time before the user acts. The checkbox state is kept in
 * mIsDoNotRemaindAgain, and that value is what Agree passes on.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drataza.grouprecorder.util.Utils;

public class UserAgreementAlertDialog {
    private final String TAG = "UserAgreementAlertDialog";
    private Activity mParentActivity = null;
    private OnUserAgreementAlertDialogListener mOnUserAgreementAlertDialogListener = null;
    /**
     * Starts true, so the checkbox is shown checked and Agree reports true if the user never
     * touches it.
     */
    private boolean mIsDoNotRemaindAgain = true;
    private AlertDialog mAlertDialog = null;
    /**
     * Base sizes like this one are converted by Utils.getCalculatedSp before they are applied.
     */
    private final int MESSAGE_TEXT_SIZE_SP = 13;
    private final int CHECK_BOX_AREA_BOTTOM_DP = 8;
    private final int DO_NOT_REMAIND_AGAIN_TEXT_SIZE_DP = 14;

    public interface OnUserAgreementAlertDialogListener {
        /**
         * 동의버튼을 클릭시 호출됨.
         *
         * @param isDoNotRemindAgain
         *            다시 표시하지 않기에 따른 체크값
         */
        void doAgree(boolean isDoNotRemindAgain);

        /**
         * 닫기버튼을 클릭시 호출됨
         */
        void doClose();
    }

    /**
     * 생성자.
     *
     * @param activity 부모가 되는 화면 Activity 객체
     */
    public UserAgreementAlertDialog(Activity activity) {
        // Kept for the unit conversions and for the context that isChinaOPTB is called with.
        mParentActivity = activity;
        // 다이얼로그 생성
        create(activity);
    }

    /**
     * AlertDialog객체를 생성
     */
    private void create(Activity activity) {
        // With a null activity nothing is built, mAlertDialog stays null and show and dismiss do
        // nothing.
        if (null != activity) {

            // 이전에 다이얼로그가 열려있다면 닫고 신규 생성
            if (null != mAlertDialog && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_userAgreement);
            builder.setPositiveButton(R.string.btn_agree,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is read when the button is pressed; with no listener
                            // set, the press only closes the dialog.
                            if (null != mOnUserAgreementAlertDialogListener) {
                                mOnUserAgreementAlertDialogListener
                                        .doAgree(mIsDoNotRemaindAgain);
                            }
                        }
                    });
            builder.setNegativeButton(R.string.btn_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mOnUserAgreementAlertDialogListener) {
                                mOnUserAgreementAlertDialogListener.doClose();
                            }
                        }
                    });

            // Being cancelable lets the back key cancel the dialog; the cancel listener sends that
            // to doClose, the same as the Close button.
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != mOnUserAgreementAlertDialogListener) {
                        mOnUserAgreementAlertDialogListener.doClose();
                    }
                }
            });

            // Inflated without a parent; setView below places it in the dialog.
            View eulaLayout = LayoutInflater.from(activity).inflate(
                    R.layout.user_agreement_dialog,
                    null);
            if (null != eulaLayout) {
                // EMUI 3.0 미지원이거나 디렉터 모드인 경우 좌우 여백 적용
                if (!Utils.isSupportHwEMUI3_0() || Utils.isDirectorMode(activity)) {
                    Utils.setViewPaddingsRelative(eulaLayout, getCalculatedDpToPx(15), 0, getCalculatedDpToPx(15), 0);
                }

                TextView messageTextView = (TextView) eulaLayout.findViewById(R.id.tv_user_agreement_msg);
                if (null != messageTextView) {
                    messageTextView.setTextSize(getCalculatedSp(MESSAGE_TEXT_SIZE_SP));
                    // The message variant is chosen by Utils.isChinaOPTB.
                    if (!Utils.isChinaOPTB(mParentActivity.getApplicationContext())) {
                        messageTextView.setText(R.string.msg_userAgreement_new);
                    } else {
                        messageTextView.setText(R.string.msg_userAgreement_new_optb);
                    }
                }

                RelativeLayout checkboxArea = (RelativeLayout) eulaLayout.findViewById(R.id.checkbox_area);
                if (null != checkboxArea) {
                    CheckBox doNotRemaindCheckBox = (CheckBox) checkboxArea.findViewById(R.id.cb_do_not_remaind);
                    if (null != doNotRemaindCheckBox) {
                        // The checkbox starts from the field and writes back on every change, so
                        // Agree always passes what the user last saw.
                        doNotRemaindCheckBox.setChecked(mIsDoNotRemaindAgain);
                        doNotRemaindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                mIsDoNotRemaindAgain = isChecked;
                            }
                        });
                    }

                    TextView doNotRemaindTextView = (TextView) checkboxArea.findViewById(R.id.tv_do_not_remaind);
                    if (null != doNotRemaindTextView) {
                        // Uses the same sp conversion as the message text, with a base size of 14.
                        doNotRemaindTextView.setTextSize(getCalculatedSp(DO_NOT_REMAIND_AGAIN_TEXT_SIZE_DP));
                    }
                }

                builder.setView(eulaLayout);

                // 다이얼로그 객체 생성
                if (null == mAlertDialog) {
                    // Created only if no dialog exists yet; if inflation returned null,
                    // builder.create is never called.
                    mAlertDialog = builder.create();
                }
            }
        }
    }

    /**
     * 다이얼로그 보여줌
     */
    public void show() {
        if (null != mAlertDialog) {
            mAlertDialog.show();
        }
    }

    /**
     * 다이얼로그 사라짐
     */
    public void dismiss() {
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * 버튼 클릭시 처리를 위한 핸들러 설정
     *
     * @param listener
     */
    public void setOnUserAgreementAlertDialogListener(
            OnUserAgreementAlertDialogListener listener) {
        // Replaces any earlier listener, so only one receives events.
        mOnUserAgreementAlertDialogListener = listener;
    }

    /**
     * These helpers pass mParentActivity to the matching Utils conversion.
     */
    private int getCalculatedDpToPx(final int dp) {
        return Utils.getCalculatedDpToPx(dp, mParentActivity);
    }

    private float getCalculatedDpToSp(final int dp) {
        return Utils.getCalculatedDpToSp(dp, mParentActivity);
    }

    private float getCalculatedSp(final int sp) {
        return Utils.getCalculatedSp(sp, mParentActivity);
    }
}
