/*
 * Maps socket join errors to cameraman errors: reason 202 becomes a join failure and 203 a join
 * timeout, while any other reason is ignored.
 */
package com.drataza.lvgr;

final class CameramanJoinErrorListener implements ClientSocketEvents.JoinErrorListener {
	private Cameraman cameraman;

	CameramanJoinErrorListener(Cameraman cameraManInstance) {
		cameraman = cameraManInstance;
	}

	@Override
	public final void onJoinError(int reason) {
		Cameraman.ErrorStatus error = null;
		switch (reason) {
		case 202:
			error = Cameraman.ErrorStatus.ERROR_JOIN_FAIL;
			break;
		case 203:
			error = Cameraman.ErrorStatus.ERROR_JOIN_TIMEOUT;
			break;
		default:
			return;
		}

		// The socket handler is closed and dropped and the chat is marked failed before the error
		// is reported and the group is left.
		if (cameraman.mClientSocketHandler != null) {
			cameraman.mClientSocketHandler.close();
			cameraman.mClientSocketHandler = null;
		}
		cameraman.chatState = Cameraman.STAT_CHAT_SOCKET_FAIL;

		if (cameraman.mCameramanListener != null) {
			cameraman.mCameramanListener.onError(error);
		}
		cameraman.exitGroup();
	}
}
