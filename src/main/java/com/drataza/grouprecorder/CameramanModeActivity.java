/*
 * Entry screen for cameraman mode. It first checks the stored user agreement, then embeds the main
 * fragment, opens the participant dialog fragment when the user asks to join a group, and launches
 * CameramanActivity with the join details. A screen-changeable flag guarded by
 * mScreenChangeableObject stops the participant dialog from being opened while one is pending, and
 * mCurrentScreenFragmentTag records which dialog is on screen. After recreation, listeners are
 * reattached to the fragments the framework restores. The result from CameramanActivity either
 * shows a camera-not-ready alert or removes the participant dialog.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.drataza.grouprecorder.util.GRSettings;

public class CameramanModeActivity extends Activity {

	private final String TAG_CAMERAMAN_MODE_MAIN_FRAGMENT	= "CameramanModeMainFragment";
	private final String TAG_USER_AGREEMENT_FRAGMENT		= "UserAgreementFragment";
	private final String TAG_PARTICIPANT_FRAGMENT			= "ParticipantFragment";

	private CameramanModeMainFragment mCameramanModeMainFragment			= null;
	private CameramanModeMainFragment.OnCameramanModeMainFragmentListener mOnCameramanModeMainFragmentListener = null;		

	/**
	 * True while a new dialog may be opened. It is cleared when the participant dialog opens and
	 * set again when that dialog is dismissed or a join finishes.
	 */
	private boolean							mIsScreenChangeable				= true;
	private final Object					mScreenChangeableObject			= new Object();

	/**
	 * Tag of the dialog on screen, or null when none is. isAlreadyShow compares it without regard
	 * to case.
	 */
	private String							mCurrentScreenFragmentTag			= null;

	private ParticipantFragment				mParticipantFragment			= null;
	private ParticipantFragment.OnParticipantFragmentListener mOnParticipantFragmentListener = null;	

	private final int REQUEST_CODE_SHOW_CAMERAMAN_SCREEN	= 0;

	private UserAgreementAlertDialog		mUserAgreementAlertDialog		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameraman_mode_layout);

		mOnParticipantFragmentListener = new ParticipantFragment.OnParticipantFragmentListener() {
			@Override
			public void onDismissed() {
				// Clearing the tag lets the next showJoinGroup open the participant dialog again.
				setScreenChangeable(true);
				mCurrentScreenFragmentTag = null;
			}
			@Override
			public void onJoinDone(String myName, String joinerMacAddress, String serverIpAddress, String serverName, boolean keepPreviousWifiStatus) {
				setScreenChangeable(true);
				// The participant tag is not cleared here, so a later showJoinGroup takes the
				// already-shown branch.
				startCameraman(myName, joinerMacAddress, serverIpAddress, serverName, keepPreviousWifiStatus);				
			}
		};


		mOnCameramanModeMainFragmentListener = new CameramanModeMainFragment.OnCameramanModeMainFragmentListener() {
			@Override
			public void showJoinGroup() {
				// When the participant dialog is already recorded as shown, the flag is cleared
				// and no new dialog opens.
				if (isAlreadyShow(TAG_PARTICIPANT_FRAGMENT)) {
					setScreenChangeable(false);
					return;
				}
				showParticipantScreen();
			}
		};


		// Fragments restored by tag are new objects whose listener fields start null, so the
		// listeners are set again here before any callback can be used.
		if (savedInstanceState != null) {
			mParticipantFragment = (ParticipantFragment)getFragmentManager().findFragmentByTag(TAG_PARTICIPANT_FRAGMENT);
			if (mParticipantFragment != null) {
				mParticipantFragment.setOnParticipantFragmentListener(mOnParticipantFragmentListener);
			}

			mCameramanModeMainFragment = (CameramanModeMainFragment)getFragmentManager().findFragmentByTag(TAG_CAMERAMAN_MODE_MAIN_FRAGMENT);
			if (mCameramanModeMainFragment != null) {
				mCameramanModeMainFragment.setOnCameramanModeMainFragmentListener(mOnCameramanModeMainFragmentListener);
			}
		}
		setTitle(R.string.txt_appName);

		// Without a saved agreement the agreement dialog comes first. The main screen appears only
		// after doAgree, and closing the dialog ends the activity.
		if (!GRSettings.isUserAgreemented(getApplicationContext())) {
			showUserAgreementScreen();
		} else {
			showCameramanModeMainScreen();
		}
	}
	
	private void showUserAgreementScreen() {
		mUserAgreementAlertDialog = new UserAgreementAlertDialog(this);
		mUserAgreementAlertDialog.setOnUserAgreementAlertDialogListener(new UserAgreementAlertDialog.OnUserAgreementAlertDialogListener() {
			@Override
			public void doClose() {
				if (!isFinishing()) {
					finish();
				}
			}

			@Override
			public void doAgree(boolean isDoNotRemindAgain) {
				// Saves the agreement together with the do-not-remind choice before the main
				// screen is shown.
				GRSettings.setUserAgreement(getApplicationContext(), isDoNotRemindAgain);
				showCameramanModeMainScreen();
			}
		});
		mUserAgreementAlertDialog.show();
	}

	private void showCameramanModeMainScreen() {
		// show Cameraman Mode Main Layout as a fragment
		if (mCameramanModeMainFragment == null) {
			mCameramanModeMainFragment = CameramanModeMainFragment.newInstance();
		}
		// Replacing with a tag lets findFragmentByTag find the fragment after recreation. Because
		// commit runs later on the main thread, the listener set below is in place before the
		// fragment is attached.
		getFragmentManager().beginTransaction().replace(R.id.cameraman_mode_embedded, mCameramanModeMainFragment, TAG_CAMERAMAN_MODE_MAIN_FRAGMENT).commit();
		mCameramanModeMainFragment.setOnCameramanModeMainFragmentListener(mOnCameramanModeMainFragmentListener);
	}

	/**
	 * Does nothing while the flag is false. Otherwise it clears the flag and records the
	 * participant tag before showing, so repeated requests are blocked until the dialog calls
	 * back.
	 */
	private void showParticipantScreen() {
		synchronized(mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}
		setScreenChangeable(false);
		mCurrentScreenFragmentTag = TAG_PARTICIPANT_FRAGMENT;
		if (mParticipantFragment == null) {
			mParticipantFragment = ParticipantFragment.newInstance();
			mParticipantFragment.setOnParticipantFragmentListener(mOnParticipantFragmentListener);
		}
		if (mParticipantFragment != null) {
			// Clears out any earlier fragment under the same tag, or this instance if it is still
			// added, so show() does not add the dialog a second time.
			hideFragment(mParticipantFragment);
			mParticipantFragment.show(getFragmentManager(), TAG_PARTICIPANT_FRAGMENT);
		}
	}



	/**
	 * keepPreviousWifiStatus is passed under TURN_ON_WIFI_AFTER_EXIT. The request code sends the
	 * answer to onActivityResult.
	 */
	private void startCameraman(String myName, String joinerMacAddress, String serverIpAddress, String serverName, boolean keepPreviousWifiStatus) {
		Intent intent = new Intent(this, CameramanActivity.class);
		intent.putExtra(CameramanActivity.CLIENT_NAME, myName);
		intent.putExtra(CameramanActivity.CLIENT_MAC_ADDRESS, joinerMacAddress);
		intent.putExtra(CameramanActivity.SERVER_IP_ADDRESS, serverIpAddress);
		intent.putExtra(CameramanActivity.SERVER_NAME, serverName);
		intent.putExtra(CameramanActivity.TURN_ON_WIFI_AFTER_EXIT, keepPreviousWifiStatus);
		startActivityForResult(intent, REQUEST_CODE_SHOW_CAMERAMAN_SCREEN );
	}

	private void hideFragment(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Looks up whatever fragment sits under this one's tag, which may be a different restored
		// instance. It removes that fragment, and this one if it is added, in a single
		// transaction.
		Fragment prev = getFragmentManager().findFragmentByTag(fragment.getTag());
		if (prev != null) {
			ft.remove(prev);
		}
		if (fragment.isAdded()) {
			ft.remove(fragment);
		}		
		ft.commit();
	}

	private void closeSubDialogFragments() {
		if (mParticipantFragment != null) {
			hideFragment(mParticipantFragment);
			// Nulling the field makes the next showParticipantScreen build a new dialog with its
			// listener attached.
			mParticipantFragment = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (mUserAgreementAlertDialog != null) {
			mUserAgreementAlertDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that carry no data are ignored, and a missing extra counts as CAMERAMAN_DONE.
		if ((requestCode == REQUEST_CODE_SHOW_CAMERAMAN_SCREEN) && (data != null)) {
			int resultValue = data.getIntExtra(CameramanActivity.INTENT_ACTIVITY_RESULT_VALUE, CameramanActivity.CAMERAMAN_DONE);
			switch(resultValue) {
			case CameramanActivity.CAMERAMAN_ERROR_CAMERA_NOT_READY:
				// The participant dialog is not closed in this case.
				showAlertDialog(R.string.title_note, R.string.msg_cameraIsNotReady);
				break;
			default:
				closeSubDialogFragments();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With one back-stack entry or none, Back ends the activity instead of popping that entry.
		if (getFragmentManager().getBackStackEntryCount() <= 1) {
			if (!isFinishing()) {
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	private void showAlertDialog(int titleResId, int msgResId) {
		new AlertDialog.Builder(this)
		.setTitle(getString(titleResId))
		.setMessage(getString(msgResId))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	private void setScreenChangeable(boolean changeable) {
		synchronized(mScreenChangeableObject) {
			mIsScreenChangeable = changeable;
		}
	}
	/**
	 * Returns false when either tag is null. For example, a stored "ParticipantFragment" matches
	 * "participantfragment".
	 */
	private boolean isAlreadyShow(String fragTag) {
		if (mCurrentScreenFragmentTag != null) {
			if (fragTag != null) {
				if (mCurrentScreenFragmentTag.equalsIgnoreCase(fragTag)) {
					return true;
				}
			}
		}
		return false;
	}
}
