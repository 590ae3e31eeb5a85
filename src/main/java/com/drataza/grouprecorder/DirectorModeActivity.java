/*
 * Hosts the director-mode home screen: on a fresh start it runs the user agreement and
 * introduction activities, then embeds the video list fragment, whose callbacks open a main menu,
 * the help screen or a video detail activity. The menu opens participant or group-creator dialog
 * fragments, and their callbacks launch the cameraman or director activity with connection extras.
 * A flag guarded by mScreenChangeableObject blocks a second screen change while one is pending.
 * The openers for the menu, help, dialogs and activities check it and then clear it, and activity
 * results, dialog dismissals and menu clicks or cancels set it back.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.drataza.grouprecorder.CreatorFragment.OnCreatorFragmentListener;
import com.drataza.grouprecorder.ParticipantFragment.OnParticipantFragmentListener;
import com.drataza.grouprecorder.VideoListFragment.OnVideoListFragmentListener;
import com.drataza.grouprecorder.util.GRSettings;

import java.io.File;

public class DirectorModeActivity extends Activity {

	/**
	 * Fragment manager tags used both to add the fragments and to find them again after the
	 * activity is recreated.
	 */
	private final String TAG_VIDEO_LIST_FRAGMENT = "VideoListFragment";
	private final String TAG_PARTICIPANT_FRAGMENT = "ParticipantFragment";
	private final String TAG_CREATOR_FRAGMENT = "CreatorFragment";

	private VideoListFragment mVideoListFragment = null;
	private OnVideoListFragmentListener mOnVideoListFragmentListener = null;

	private ParticipantFragment mParticipantFragment = null;
	private OnParticipantFragmentListener mOnParticipantFragmentListener = null;

	private CreatorFragment mCreatorFragment = null;
	private OnCreatorFragmentListener mOnCreatorFragmentListener = null;

	/**
	 * True while a new screen may be opened; it is only read or written while holding
	 * mScreenChangeableObject.
	 */
	private boolean mIsScreenChangeable = true;
	private final Object mScreenChangeableObject = new Object();

	private AlertDialog mMainMenuDialog = null;

	/**
	 * Tag of the dialog fragment last opened from the main menu, or null; the dialogs' onDismissed
	 * callbacks reset it to null.
	 */
	private String mCurrentScreenFragmentTag = null;

	/**
	 * Request codes told apart in onActivityResult; a detail-screen result matches no branch there
	 * and only re-enables screen changes.
	 */
	private final int REQUEST_CODE_SHOW_USER_AGREEMENT_SCREEN = 0;
	private final int REQUEST_CODE_SHOW_INTRODUCE_SCREEN = 1;
	private final int REQUEST_CODE_SHOW_DIRECTOR_SCREEN = 2;
	private final int REQUEST_CODE_SHOW_CAMERAMAN_SCREEN = 3;
	private final int REQUEST_CODE_SHOW_VIDEO_DETAIL_SCREEN = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.director_mode_layout);

		// Each callback re-enables screen changes first, because the dialog's opener cleared the
		// flag and startCameraman would otherwise return without doing anything.
		mOnParticipantFragmentListener = new OnParticipantFragmentListener() {

			@Override
			public void onJoinDone(String myName, String joinerMacAddress, String serverIpAddress, String serverName, boolean keepPreviousWifiStatus) {
				DirectorModeActivity.this.setScreenChangeable(true);
				startCameraman(myName, joinerMacAddress, serverIpAddress, serverName, keepPreviousWifiStatus);
			}

			@Override
			public void onDismissed() {
				DirectorModeActivity.this.setScreenChangeable(true);
				mCurrentScreenFragmentTag = null;
			}
		};

		// Same ordering as above: the flag must be true before startDirector, or its guard returns
		// early.
		mOnCreatorFragmentListener = new OnCreatorFragmentListener() {

			@Override
			public void doCreateGroup(String ssid, boolean isOpen, String password, int channel) {
				DirectorModeActivity.this.setScreenChangeable(true);
				startDirector(ssid, isOpen, password, channel);
			}

			@Override
			public void onDismissed() {
				DirectorModeActivity.this.setScreenChangeable(true);
				mCurrentScreenFragmentTag = null;
			}
		};

		mOnVideoListFragmentListener = new OnVideoListFragmentListener() {

			@Override
			public void showMainMenu() {
				showMainMenuDialog();
			}

			@Override
			public void showHelp() {
				showIntroScreen();
			}

			@Override
			public void showVideoView(String filePath) {
				showVideoDetailView(filePath);
			}
		};

		// Restored fragments are found by tag and given this instance's listeners, since onDestroy
		// cleared the listeners on the old references.
		if (savedInstanceState != null) {
			mParticipantFragment = (ParticipantFragment) getFragmentManager().findFragmentByTag(TAG_PARTICIPANT_FRAGMENT);
			if (mParticipantFragment != null) {
				mParticipantFragment.setOnParticipantFragmentListener(mOnParticipantFragmentListener);
			}
			mCreatorFragment = (CreatorFragment) getFragmentManager().findFragmentByTag(TAG_CREATOR_FRAGMENT);
			if (mCreatorFragment != null) {
				mCreatorFragment.setOnCreatorFragmentListener(mOnCreatorFragmentListener);
			}
			mVideoListFragment = (VideoListFragment) getFragmentManager().findFragmentByTag(TAG_VIDEO_LIST_FRAGMENT);
			if (mVideoListFragment != null) {
				mVideoListFragment.setOnVideoListFragmentListener(mOnVideoListFragmentListener);
			}
		}

		// Screen order on launch: user agreement first, then the introduction, then the video
		// list. The intro is skipped once its "again" setting is true. A recreated activity keeps
		// its restored screens and gets the result of the one it had started.
		if (savedInstanceState == null) {
			if (!GRSettings.isUserAgreemented(getApplicationContext())) {
				showUserAgreementScreen();
			} else {
				if (!GRSettings.getIntruductionScreenAgain(getApplicationContext())) {
					showIntroScreen();
				} else {
					showVideoListScreen();
				}
			}
		}

	}

	/**
	 * Returns without effect while another change is pending; otherwise it blocks further changes
	 * until a menu item click or a cancel re-enables them. The dialog is built once and reused,
	 * and a showing instance is dismissed before it is shown again.
	 */
	private void showMainMenuDialog() {
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);

		if (mMainMenuDialog == null) {
			mMainMenuDialog = createMainMenuDialog();
		}

		if (mMainMenuDialog != null) {
			if (mMainMenuDialog.isShowing()) {
				mMainMenuDialog.dismiss();
			}
			mMainMenuDialog.show();
		}
	}

	/**
	 * Opened without the guard; a RESULT_OK result shows the video list and RESULT_CANCELED
	 * finishes this activity.
	 */
	private void showUserAgreementScreen() {
		Intent intent = new Intent(this, UserAgreementActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SHOW_USER_AGREEMENT_SCREEN);
	}

	/**
	 * Replaces whatever is in the embedded container and reuses an existing fragment. It neither
	 * checks nor changes the flag, since onActivityResult re-enables changes after calling it;
	 * commit() only schedules the transaction.
	 */
	private void showVideoListScreen() {
		// Video List
		if (mVideoListFragment == null) {
			mVideoListFragment = VideoListFragment.newInstance();
		}
		getFragmentManager().beginTransaction().replace(R.id.director_mode_embedded, mVideoListFragment, TAG_VIDEO_LIST_FRAGMENT).commit();
		mVideoListFragment.setOnVideoListFragmentListener(mOnVideoListFragmentListener);
	}

	/**
	 * Also used as the help action; whatever the intro returns, onActivityResult shows the video
	 * list again and re-enables changes.
	 */
	private void showIntroScreen() {
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);
		Intent intent = new Intent(this, IntroduceScreenActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SHOW_INTRODUCE_SCREEN);
	}

	private void showParticipantScreen() {
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);

		// Recorded before showing, so the menu's isAlreadyShow check refuses to open this dialog a
		// second time.
		mCurrentScreenFragmentTag = TAG_PARTICIPANT_FRAGMENT;

		// The listener is only attached to a new instance; a reused instance keeps the one it
		// already had.
		if (mParticipantFragment == null) {
			mParticipantFragment = ParticipantFragment.newInstance();
			mParticipantFragment.setOnParticipantFragmentListener(mOnParticipantFragmentListener);
		}

		if (mParticipantFragment != null) {
			// Removes any copy still attached before show() adds the fragment under the tag again.
			hideFragment(mParticipantFragment);
			mParticipantFragment.show(getFragmentManager(), TAG_PARTICIPANT_FRAGMENT);
		}
	}

	/**
	 * Mirrors showParticipantScreen for the group-creator dialog.
	 */
	private void showCreateGroupScreen() {
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);
		mCurrentScreenFragmentTag = TAG_CREATOR_FRAGMENT;

		if (mCreatorFragment == null) {
			mCreatorFragment = CreatorFragment.newInstance();
			mCreatorFragment.setOnCreatorFragmentListener(mOnCreatorFragmentListener);
		}

		if (mCreatorFragment != null) {
			hideFragment(mCreatorFragment);
			mCreatorFragment.show(getFragmentManager(), TAG_CREATOR_FRAGMENT);
		}
	}

	private void startCameraman(String myName, String joinerMacAddress, String serverIpAddress, String serverName, boolean keepPreviousWifiStatus) {
		// Start the cameraman screen.
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);

		// keepPreviousWifiStatus travels under the "turn_on_wifi_after_exit" key.
		Intent intent = new Intent(this, CameramanActivity.class);
		intent.putExtra("client_name", myName);
		intent.putExtra("client_mac_address", joinerMacAddress);
		intent.putExtra("server_ip_address", serverIpAddress);
		intent.putExtra("server_name", serverName);
		intent.putExtra("turn_on_wifi_after_exit", keepPreviousWifiStatus);

		startActivityForResult(intent, REQUEST_CODE_SHOW_CAMERAMAN_SCREEN);
	}

	private void startDirector(String ssid, boolean isOpen, String password, int channel) {
		// Start the directior screen.
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);

		// isOpen is stored under "security" and channel under "cannel".
		Intent intent = new Intent(this, DirectorActivity.class);
		intent.putExtra("ssid", ssid);
		intent.putExtra("security", isOpen);
		intent.putExtra("password", password);
		intent.putExtra("cannel", channel);

		startActivityForResult(intent, REQUEST_CODE_SHOW_DIRECTOR_SCREEN);
	}

	private void showVideoDetailView(String filePath) {
		synchronized (mScreenChangeableObject) {
			if (!mIsScreenChangeable) {
				return;
			}
		}

		setScreenChangeable(false);

		Intent intent = new Intent(this, DetailViewActivity.class);
		intent.setData(Uri.fromFile(new File(filePath)));

		startActivityForResult(intent, REQUEST_CODE_SHOW_VIDEO_DETAIL_SCREEN);
	}

	/**
	 * Builds one transaction that removes the fragment found under this fragment's tag and the
	 * fragment itself if added; the two may be the same object.
	 */
	private void hideFragment(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(fragment.getTag());
		if (prev != null) {
			ft.remove(prev);
		}
		if (fragment.isAdded()) {
			ft.remove(fragment);
		}
		ft.commit();
	}

	/**
	 * Dismisses the visible dialogs and drops both references, so the next menu choice builds
	 * fresh instances. mCurrentScreenFragmentTag is left unchanged here.
	 */
	private void closeSubDialogFragments() {
		if (mParticipantFragment != null) {
			if (mParticipantFragment.isVisible()) {
				mParticipantFragment.dismiss();
			}
			mParticipantFragment = null;
		}
		if (mCreatorFragment != null) {
			if (mCreatorFragment.isVisible()) {
				mCreatorFragment.dismiss();
			}
			mCreatorFragment = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is ignored; returning from the intro always shows the video list.
		if (REQUEST_CODE_SHOW_INTRODUCE_SCREEN == requestCode) {
			showVideoListScreen();
		}
		else if (requestCode == REQUEST_CODE_SHOW_USER_AGREEMENT_SCREEN) {
			// Any result code other than OK or CANCELED leaves the screen as it is.
			if (RESULT_OK == resultCode) {
				showVideoListScreen();
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		} else if (REQUEST_CODE_SHOW_DIRECTOR_SCREEN == requestCode) {
			// A missing result Intent is treated as no result: sub-dialogs stay open. A missing
			// extra counts as DIRECTOR_DONE, which takes the default branch.
			if (data != null) {
				int resultValue = data.getIntExtra(DirectorActivity.INTENT_ACTIVITY_RESULT_VALUE, DirectorActivity.DIRECTOR_DONE);
				switch (resultValue) {
				// Unlike the cameraman branch, this case only alerts and leaves the creator dialog
				// open; every other value, including the default DIRECTOR_DONE, closes the
				// dialogs.
				case DirectorActivity.DIRECTOR_ERROR_CAMERA_NOT_READY:
					// Camera is not ready
					showAlertDialog(R.string.title_note, R.string.msg_cameraIsNotReady);
					break;
				default:
					closeSubDialogFragments();
					break;
				}
			}
		} else if (REQUEST_CODE_SHOW_CAMERAMAN_SCREEN == requestCode) {
			if (data != null) {
				int resultValue = data.getIntExtra(CameramanActivity.INTENT_ACTIVITY_RESULT_VALUE, CameramanActivity.CAMERAMAN_DONE);
				switch (resultValue) {
				case CameramanActivity.CAMERAMAN_ERROR_CAMERA_NOT_READY:
					// Camera is not ready
					showAlertDialog(R.string.title_note, R.string.msg_cameraIsNotReady);
					closeSubDialogFragments();
					break;
				default:
					closeSubDialogFragments();
					break;
				}
			}
		}

		// Runs for every request code, including the detail view and unknown codes, so the screen
		// can change again.
		setScreenChangeable(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Listeners are detached before super.onDestroy so the fragments cannot call back into
		// this finished activity.
		if (mVideoListFragment != null) {
			mVideoListFragment.setOnVideoListFragmentListener(null);
			mVideoListFragment = null;
		}
		mOnVideoListFragmentListener = null;

		if (mParticipantFragment != null) {
			mParticipantFragment.setOnParticipantFragmentListener(null);
			mParticipantFragment = null;
		}
		mOnParticipantFragmentListener = null;

		if (mCreatorFragment != null) {
			mCreatorFragment.setOnCreatorFragmentListener(null);
			mCreatorFragment = null;
		}
		mOnCreatorFragmentListener = null;

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// With zero or one back stack entry, the video list fragment is removed and the activity
		// finishes; otherwise the default handling pops the stack.
		if (getFragmentManager().getBackStackEntryCount() <= 1) {
			if (mVideoListFragment != null) {
				hideFragment(mVideoListFragment);
			}
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void showAlertDialog(int titleResId, int msgResId) {
		new AlertDialog.Builder(this).setTitle(getString(titleResId)).setMessage(getString(msgResId))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// An empty handler; the dialog closes on the button click without further
					// action.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private AlertDialog createMainMenuDialog() {
		// AlertDialog
		AlertDialog dialog = null;
		// Item order fixes the indexes used in the click switch: 0 is join, 1 is create.
		String[] mainMenuItems = {
				getResources().getString(R.string.btn_joinGroup), 
				getResources().getString(R.string.btn_createGroup) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (builder != null) {
			builder.setCancelable(true);
			builder.setItems(mainMenuItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Changes are re-enabled first so the show methods pass their guard. If the
					// chosen dialog is already the current one, the flag is set false again and no
					// new dialog opens, e.g. picking join while the participant dialog's tag is
					// current.
					DirectorModeActivity.this.setScreenChangeable(true);
					switch (which) {
					case 0:
						if (isAlreadyShow(TAG_PARTICIPANT_FRAGMENT)) {
							DirectorModeActivity.this.setScreenChangeable(false);
						} else {
							showParticipantScreen();
						}
						break;
					case 1:
						if (isAlreadyShow(TAG_CREATOR_FRAGMENT)) {
							DirectorModeActivity.this.setScreenChangeable(false);
						} else {
							showCreateGroupScreen();
						}
						break;
					default:
						break;
					}
				}
			});
			// A cancel, from back or a touch outside, re-enables changes because no item handler
			// runs.
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					DirectorModeActivity.this.setScreenChangeable(true);
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

	private void setScreenChangeable(boolean changeable) {
		synchronized (mScreenChangeableObject) {
			mIsScreenChangeable = changeable;
		}
	}

	/**
	 * Compares without regard to case, and returns false when either tag is null.
	 */
	private boolean isAlreadyShow(String fragTag) {
		return (mCurrentScreenFragmentTag != null && fragTag != null && mCurrentScreenFragmentTag.equalsIgnoreCase(fragTag));
	}

}
