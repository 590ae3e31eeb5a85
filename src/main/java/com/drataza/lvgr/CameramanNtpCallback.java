/*
 * Feeds NtpRequest results into a Cameraman's clock sync. A client-time callback, or a server time
 * of zero, stamps the 31-bit client start time and sends it to the director, whose server-time
 * reply Cameraman turns into the offset. A nonzero server time is taken directly as the offset and
 * starts the engine. Either callback then shuts down and clears the one-shot executor.
 */
package com.drataza.lvgr;

import android.util.Log;

final class CameramanNtpCallback implements NtpRequest.NtpCallback {
	private Cameraman cameraman;

	CameramanNtpCallback(Cameraman cameraManInstance) {
		cameraman = cameraManInstance;
	}

	@Override
	public final void onNtpClientTime() {
		cameraman.mClientTimeStart = System.currentTimeMillis() & 0x7FffffffL;
		Log.d(Cameraman.TAG, " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client : client time1= " + cameraman.mClientTimeStart);
		cameraman.sendSignal(Cameraman.PKT_NTP_CLIENT_TIME_REQ, cameraman.mClientTimeStart);

		if (cameraman.mNtpExecutor != null) {
			if (!cameraman.mNtpExecutor.isShutdown()) {
				cameraman.mNtpExecutor.shutdownNow();
			}
			cameraman.mNtpExecutor = null;
		}
	}

	@Override
	public final void onNtpServerTime(long time) {
		// A nonzero time is stored as the delta unchanged, without the round-trip averaging done
		// in Cameraman.
		if (time != 0) {
			cameraman.mNtpDelta = time;
			cameraman.sendSignal(Cameraman.PKT_NTP_SYNC_CNF, null);
			cameraman.mainHandler.sendEmptyMessage(Cameraman.MSG_CAM_START);
		} else {
			cameraman.mClientTimeStart = System.currentTimeMillis() & 0x7FffffffL;
			Log.d(Cameraman.TAG, " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client : client time1= " + cameraman.mClientTimeStart);
			cameraman.sendSignal(Cameraman.PKT_NTP_CLIENT_TIME_REQ, cameraman.mClientTimeStart);
		}

		if (cameraman.mNtpExecutor != null) {
			if (!cameraman.mNtpExecutor.isShutdown()) {
				cameraman.mNtpExecutor.shutdownNow();
			}
			cameraman.mNtpExecutor = null;
		}
	}
}
