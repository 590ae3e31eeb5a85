/*
 * Hosts a DirectorFragment in a full-screen, landscape window that keeps the screen on, built from
 * the camera network extras in the launching intent. The fragment reports error codes through
 * onError, which are stored. It asks to leave through onExit, which either finishes at once or
 * first shows an alert for the stored error. Every finish returns RESULT_OK with the stored code
 * under INTENT_ACTIVITY_RESULT_VALUE, so callers read success or failure from that extra. Back key
 * releases go to the fragment while it is visible.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.drataza.grouprecorder.util.Utils;

public class DirectorActivity extends Activity
{
	private final String TAG = "DirectorActivity";

	public static final String INTENT_EX_SSID = "ssid";
	public static final String INTENT_EX_SECURITY = "security";
	public static final String INTENT_EX_PASSWORD = "password";
	/**
	 * Read as an int, defaulting to 6 when absent.
	 */
	public static final String INTENT_EX_CANNEL = "cannel";

	public static final String INTENT_ACTIVITY_RESULT_VALUE = "activity_result_value";

	/**
	 * Codes placed in the result intent: 0 is success, and the negative values match the error
	 * codes accepted from the fragment.
	 */
	public static final int DIRECTOR_DONE = 0;
	public static final int DIRECTOR_ERROR_CAMERA_NOT_READY = -1;
	public static final int DIRECTOR_ERROR_NETWORK = -2;
	public static final int DIRECTOR_ERROR_CAMERA = -3;

	/**
	 * Stays DIRECTOR_DONE unless onError receives one of the three known codes; any other code
	 * leaves it unchanged.
	 */
	private int mActivityResultValue = DIRECTOR_DONE;

	private boolean mIsDirectorScreen = false;

	private DirectorFragment mDirectorFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// changeDirectorScreen builds the fragment only when the current configuration is already
		// landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.grouprecorder_layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// 전체 화면 모드 변경
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		changeDirectorScreen();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		changeDirectorScreen();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Each landscape call removes any existing fragment and builds a fresh one from the intent
	 * extras. A missing intent finishes the activity.
	 */
	private void changeDirectorScreen()
	{
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Intent intent = getIntent();
			if (intent == null)
			{
				finish();
				return;
			}

			String CameraSSID = intent.getStringExtra(INTENT_EX_SSID);
			// The INTENT_EX_SECURITY extra is passed as the open flag, defaulting to false.
			boolean wifiNetOfCameraIsOpen = intent.getBooleanExtra(INTENT_EX_SECURITY, false);
			String wifiNetOfCameraPassword = intent.getStringExtra(INTENT_EX_PASSWORD);
			int wifiNetOfCameraChannel = intent.getIntExtra(INTENT_EX_CANNEL, 6);
			if (mDirectorFragment != null)
			{
				getFragmentManager().beginTransaction().remove(mDirectorFragment).commit();
				mDirectorFragment = null;
			}
			mDirectorFragment = DirectorFragment.newInstance(CameraSSID, wifiNetOfCameraIsOpen, wifiNetOfCameraPassword,
					wifiNetOfCameraChannel);

			if (mDirectorFragment != null)
			{
				getFragmentManager().beginTransaction().replace(R.id.container_root, mDirectorFragment).commit();
				// Committing is asynchronous, so setting the listener right after commit still
				// comes before the fragment's own lifecycle callbacks.
				mDirectorFragment.setOnDirectorFragmentListener(new DirectorFragment.OnDirectorFragmentListener()
				{
					// The stored code picks the path. For example, after onError(-2) the network
					// alert is shown and OK finishes the activity. With no stored error, it
					// finishes directly.
					@Override
					public void onExit()
					{
						// 카메라에 문제가 있다면 에러 창을 보여준다.
						if (DIRECTOR_ERROR_CAMERA_NOT_READY == mActivityResultValue)
						{
							showAlertDialog(R.string.title_note, R.string.msg_cameraIsNotReady);
						}
						else if (DIRECTOR_ERROR_NETWORK == mActivityResultValue)
						{
							// Utils.isChinaOPTB decides which of the two network failure messages
							// is shown.
							if (!Utils.isChinaOPTB(getApplicationContext()))
							{
								showAlertDialog(R.string.title_note, R.string.msg_wifiConnectionFailed);
							}
							else
							{
								showAlertDialog(R.string.title_note, R.string.msg_wifiConnectionFailed_optb);
							}
						}
						else if (DIRECTOR_ERROR_CAMERA == mActivityResultValue)
						{
							showAlertDialog(R.string.title_note, R.string.msg_unknownCamera);
						}
						else
						{
							finish();
						}
					}

					@Override
					public void onError(int errorStatus)
					{
						// 넘어오는 에러 코드에 따라 액티비티 결과 값을 설정한다.
						if (DIRECTOR_ERROR_CAMERA_NOT_READY == errorStatus)
						{
							mActivityResultValue = DIRECTOR_ERROR_CAMERA_NOT_READY;
						}
						else if (DIRECTOR_ERROR_NETWORK == errorStatus)
						{
							mActivityResultValue = DIRECTOR_ERROR_NETWORK;
						}
						else if (DIRECTOR_ERROR_CAMERA == errorStatus)
						{
							mActivityResultValue = DIRECTOR_ERROR_CAMERA;
						}
					}
				});
				// 대기 화면 플래그 설정
				mIsDirectorScreen = true;
			}
		}
	}

	/**
	 * Only the back key's ACTION_UP is diverted, and only while the fragment is visible;
	 * pressedBackKey's return value becomes the dispatch result. All other events take the default
	 * path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 대기 화면인 경우 백 키 처리를 프래그먼트에 맡긴다.
		return ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& mIsDirectorScreen && (mDirectorFragment != null) && (mDirectorFragment.isVisible())) ?

		mDirectorFragment.pressedBackKey() : super.dispatchKeyEvent(event);
	}

	/**
	 * Attaches the stored result code before finishing, whichever path calls it.
	 */
	@Override
	public void finish()
	{
		Intent intent = new Intent();
		intent.putExtra(INTENT_ACTIVITY_RESULT_VALUE, mActivityResultValue);
		setResult(Activity.RESULT_OK, intent);
		mDirectorFragment = null;
		super.finish();
	}

	/**
	 * The dialog cannot be cancelled. Its OK button finishes the activity, and the dismissal that
	 * follows ends the whole process with System.exit(0).
	 */
	private void showAlertDialog(int titleResourceId, int messageResourceId)
	{
		new AlertDialog.Builder(this).setTitle(getString(titleResourceId)).setMessage(getString(messageResourceId))
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// 다이얼로그가 닫히면 프로세스를 강제 종료한다.
						System.exit(0);
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Forwards focus changes to the fragment before the default handling.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (mDirectorFragment != null)
		{
			mDirectorFragment.onWindowFocusChanged(hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
