/*
 * Start-up trampoline: opens the director or cameraman mode activity, as Utils.isDirectorMode
 * decides, then finishes so it does not stay on the back stack.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drataza.grouprecorder.util.Utils;

public class EntryActivity extends Activity {

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = null;
		if (Utils.isDirectorMode(this)) {
			intent = new Intent(this, DirectorModeActivity.class);
		}
		else {
			intent = new Intent(this, CameramanModeActivity.class);
		}

		if (intent != null) {
			startActivity(intent);
		}

		finish();
	}
}
