/*
 * Runs a landscape, full-screen screen that keeps the display on and hosts one CameramanFragment
 * built from the extras of the launching intent, then reports back to its caller through finish().
 * Each time the activity is created or its configuration changes while in landscape, it removes
 * any earlier fragment and builds a fresh one from the same extras. The fragment's listener ends
 * the activity on exit and records a camera-not-ready error in mActivityResultValue. finish() then
 * puts that value into the result intent. Back-key releases and window focus changes are passed on
 * to the fragment.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class CameramanActivity extends Activity {
	private final String TAG						= "CameramanActivity";

	public static final String INTENT_ACTIVITY_RESULT_VALUE	= "activity_result_value";
	public static final int CAMERAMAN_ERROR_CAMERA_NOT_READY= -1;
	public static final int CAMERAMAN_DONE					= 0;
	public static final String CLIENT_NAME					= "client_name";
	public static final String CLIENT_MAC_ADDRESS			= "client_mac_address";
	public static final String SERVER_IP_ADDRESS			= "server_ip_address";
	public static final String SERVER_NAME					= "server_name";
	public static final String TURN_ON_WIFI_AFTER_EXIT		= "turn_on_wifi_after_exit";

	/**
	 * Result code sent back in finish(). It starts as CAMERAMAN_DONE and changes only when the
	 * listener's onError receives CAMERAMAN_ERROR_CAMERA_NOT_READY.
	 */
	private int mActivityResultValue = CAMERAMAN_DONE;

	private CameramanFragment mCameramanFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.grouprecorder_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// If the configuration is not yet landscape, nothing is shown here, and the fragment
		// appears only on a later call made in landscape.
		changeCameramanScreen();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeCameramanScreen();
	}
	/**
	 * Acts only in landscape and leaves the current fragment untouched otherwise. Without a
	 * launching intent there is nothing to show, so the activity ends.
	 */
	private void changeCameramanScreen() {
		Configuration curConfig = getResources().getConfiguration(); 
		if (curConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Intent intent = getIntent();
			if (intent == null) {
				if (!isFinishing()) {
					finish();
				}
			} else {
				String clientName = intent.getStringExtra(CLIENT_NAME);
				String clientMacAddress = intent.getStringExtra(CLIENT_MAC_ADDRESS);
				String serverIpAddress = intent.getStringExtra(SERVER_IP_ADDRESS);
				String serverName = intent.getStringExtra(SERVER_NAME);
				boolean turnOnWifiAfterExit = intent.getBooleanExtra(TURN_ON_WIFI_AFTER_EXIT, false);
				
				// The old instance is removed first, so a rotation does not keep it, or its
				// listener, next to the newly built fragment.
				if (mCameramanFragment != null) {
		            getFragmentManager().beginTransaction().remove(mCameramanFragment).commit();
		            mCameramanFragment = null;
		        }
				
				mCameramanFragment = CameramanFragment.newInstance(clientName, clientMacAddress, serverIpAddress, serverName, turnOnWifiAfterExit);
				if (mCameramanFragment != null) {
					mCameramanFragment.setOnCameramanFragmentListener(new CameramanFragment.OnCameramanFragmentListener() {
						@Override
						public void onExit() {
							if (!isFinishing()) {
								finish();
							}
						}
						
						@Override
						public void onError(int err) {
							// Any other error code is ignored, so the result stays CAMERAMAN_DONE
							// unless the camera was not ready.
							if (CAMERAMAN_ERROR_CAMERA_NOT_READY == err) {
								mActivityResultValue = CAMERAMAN_ERROR_CAMERA_NOT_READY;
							}
						}
					});
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					if (ft != null) {
						ft.replace(R.id.container_root, mCameramanFragment);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			}
		}
	}
	
	@Override
	public void finish() {
		// Always reports RESULT_OK. The caller reads the real outcome from the extra, for example
		// 0 when done or -1 when the camera was not ready.
		Intent resultData = new Intent();
		resultData.putExtra(INTENT_ACTIVITY_RESULT_VALUE, mActivityResultValue);
		setResult(Activity.RESULT_OK, resultData);
		super.finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of Back goes to the fragment, and only while it is visible. Its return
		// value decides whether the event counts as handled, and the key-down event still takes
		// the default path.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (mCameramanFragment != null) && (mCameramanFragment.isVisible())) {
			return mCameramanFragment.pressedBackKey();
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mCameramanFragment != null) {
			mCameramanFragment.onWindowFocusChanged(hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
