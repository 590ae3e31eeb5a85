/*
 * Turns a chat result of 1 into a lost-director error, reported only while the cameraman is not
 * already exiting or stopped, and then leaves the group; any other result is only logged.
 */
package com.drataza.lvgr;

import android.util.Log;

final class CameramanChatListener implements LVChatManager.OnChatListener {
	private Cameraman cameraman;

	CameramanChatListener(Cameraman cameraManInstance) {
		cameraman = cameraManInstance;
	}

	@Override
	public final void onChatResult(int result) {
		Log.e(Cameraman.TAG, "onChatResult result= " + result);

		if (1 == result) {
			if (cameraman.mCameramanListener != null && Cameraman.STAT_CAM_STOPED != cameraman.state && Cameraman.STAT_CAM_REQ_EXIT_GR != cameraman.state) {
				cameraman.mCameramanListener.onError(Cameraman.ErrorStatus.ERROR_LOST_DIRECTOR);
			}
			cameraman.exitGroup();
		}
	}
}
