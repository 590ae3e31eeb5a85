/*
 * Runs the camera side of a group recording session: it joins a director's group over a chat
 * socket, syncs its clock with the director, starts a camera engine, and then carries out director
 * packets for recording, zoom and focus. In local-socket mode, joinGroup starts a
 * ClientSocketHandler that feeds mSignalMessageHandler. A chat manager is adopted on mainHandler,
 * which sends the join request, and each incoming ChatMessage goes through receivedData. The
 * director's port assignment and NTP exchange lead to MSG_CAM_START and startEngine, whose engine
 * callbacks move state from built to joined and report errors, frame rates and recording progress.
 * Fields state and mCurrentRecordingStatus are shared by the handlers, the engine listener and the
 * helper listener classes, and exitGroup followed by destroy unwinds the session; without a local
 * socket, joinGroup starts the engine at once and no signals are sent.
 */
package com.drataza.lvgr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Cameraman {

	/**
	 * Reasons passed to onError and onFailed; the engine callback, the join timeout, the
	 * join-error listener and director packets each map onto one of these.
	 */
	public static enum ErrorStatus {
		ERROR_JOIN_FAIL, 
		ERROR_JOIN_TIMEOUT, 
		ERROR_LOST_DIRECTOR, 
		ERROR_EXPIRED_PERIOD_OF_ENGINE,
		ERROR_JOIN_FULL,
		ERROR_RECORD_MAX_FILE_SIZE, 
		ERROR_RECORD_STORAGE_FULL, 
		ERROR_CAMERA_IS_NOT_READY
	}
	
	/**
	 * Result of startRecording; when reported, a storage-full result becomes
	 * ERROR_RECORD_STORAGE_FULL and any other refusal becomes ERROR_CAMERA_IS_NOT_READY.
	 */
	public static enum ErrorResult {
		RESULT_NO_ERROR,
		RESULT_ERR_PARAMETER,
		RESULT_RECORD_STORAGE_FULL
	}
	
	/**
	 * Last network quality from the engine; updateNetworkStatus combines it with whether this
	 * camera is the main viewer.
	 */
	static enum NetworkStatus {
		UNKNOWN, 
		GOOD, 
		BAD
	}
	
	public static interface OnCameramanListener {
		/**
		 * Called when joined successfully, with the director's zoom data.
		 * @param zoomData
		 */
		public void onJoined(ZoomData zoomData);
		public void onError(ErrorStatus reasonCode);
		public void onFrameRate(int fps);
		public void onExited();
		public void onTearDown();
		public void onReceivedCustomCommand(int cmd, Object data);
	}
	
	public static interface OnViewerListener {
		/**
		 * Notifies whether this viewer is the main viewer or not.
		 * @param isMainViewer	true : main viewer / false : not the main viewer
		 */
		public void onUpdated(boolean isMainViewer);
	}
	
	/**
	 * onStarting is called only for a nonzero delay, and onStarted only once the engine confirms a
	 * start made in the STARTING status.
	 */
	public static interface OnVideoRecordingListener {
		/**
		 * Invoked when a delayed start of recording is requested.
		 * @param delayTimeInMillis	waiting time to start recording 
		 */
		public void onStarting(long delayTimeInMillis);
		/**
		 * After delayed time, actually we start recording.
		 */
		public void onStarted();
		/**
		 * Invoked when recording fails, e.g. on maximum file size or full storage.
		 * @param errorCode the reason of failed
		 */
		public void onFailed(ErrorStatus errorCode);
		public void onPaused();
		/**
		 * Recording has stopped.
		 */
		public void onStopped();
		/**
		 * This API invoked when recording cancellation.
		 */
		public void onCanceled();
	}	

	public static interface OnZoomChangeListener {
		public void onStarted(int zoomIndex);
		public void onChanged(int zoomIndex);
		public void onStopped();
	}
	
	public static interface OnTouchFocusListener {
		public void onTouchFocus(int x, int y);
		public void onAutoFocusResult(boolean success);
	}
	
	/**
	 * Session states go from INITIAL through JOIN_GROUP (joinGroup), BUILT and JOINED
	 * (onJoinGroupDone) to REQ_EXIT_GR (exitGroup) and STOPED (destroy or the engine's onStoped).
	 */
	static final int STAT_CAM_INITIAL        			= 0;
	static final int STAT_CAM_JOIN_GROUP     			= 1;
	static final int STAT_CAM_BUILT          			= 2;	// set when the engine is prepared
	static final int STAT_CAM_JOINED         			= 3;
	static final int STAT_CAM_REQ_EXIT_GR    			= 4;
	
	static final int STAT_CAM_STOPED         			= 5;
	
	/**
	 * A chat manager is adopted only in INITIAL; CONNECTED follows adoption and SOCKET_FAIL
	 * follows a join error.
	 */
	static final int STAT_CHAT_INITIAL       			= 0;
	static final int STAT_CHAT_CONNECTED     			= 1;
	static final int STAT_CHAT_SOCKET_FAIL   			= 2;

	/**
	 * Codes for mainHandler; MSG_SET_CHAT_MANAGER, declared further down, also goes to
	 * mainHandler, while MSG_CHAT_MANAGER and MSG_SIGNAL go to mSignalMessageHandler, so the two
	 * sets never meet in one handler.
	 */
	static final int MSG_CAM_START          			= 1;
	static final int MSG_CAM_FINISH         			= 3;
	static final int MSG_CAM_GET_DSI        			= 4;
	static final int MSG_JOIN_GROUP_TIME_OUT			= 5;
	
	static final int MSG_CHAT_MANAGER       			= 1025;
	static final int MSG_SIGNAL             			= 1026;
	
	/**
	 * Signal codes carried in ChatMessage packets to and from the director; any code that
	 * receivedData does not list is passed to onReceivedCustomCommand.
	 */
	static final int PKT_JOIN_GROUP_REQ     			= 769;
	static final int PKT_PORT_ASSIGN_REQ    			= 770;
	static final int PKT_PORT_ASSIGN_CNF    			= 771;
	static final int PKT_GET_DSI_INFO_REQ   			= 772;
	static final int PKT_DSI_INFO_CNF       			= 773;
	static final int PKT_JOIN_GROUP_INFO    			= 777;
	static final int PKT_DIRECTOR_CHANGED   			= 779;
	static final int PKT_START_RECORDING    			= 780;
	static final int PKT_RECORDING_STOPPING 			= 781;
	static final int PKT_STOP_RECORDING     			= 782;
	static final int PKT_CANCEL_RECORDING   			= 783;
	static final int PKT_START_ZOOM         			= 784;
	static final int PKT_CHANGED_ZOOM       			= 785;
	static final int PKT_STOP_ZOOM          			= 786;
	static final int PKT_TEAR_DOWN          			= 789;
	static final int PKT_EXIT_GROUP_REQ     			= 791;
	static final int PKT_COMPLETED_TERMINATED			= 792;
	static final int PKT_LOST_DIRECTOR      			= 793;
	static final int PKT_JOIN_GROUP_FULL    			= 799;
	static final int PKT_NTP_PORT_INFO      			= 800;
	static final int PKT_NTP_CLIENT_TIME_REQ			= 801;
	static final int PKT_NTP_SERVER_TIME_CNF			= 802;
	static final int PKT_NTP_SYNC_CNF       			= 803;
	static final int PKT_FOCUS_AT           			= 804;
	static final int PKT_FOCUS_RESULT       			= 805;
	
	/**
	 * Handles the start, chat-manager, finish, DSI and join-timeout steps one at a time on the
	 * creating thread's looper; several cases re-post themselves every second until their
	 * precondition holds.
	 */
	final Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			if (message == null)
				return;

			switch (message.what) {
			case MSG_CAM_START:
				Log.d(TAG, ">> MSG_CAM_START mNativePort = " + mNativePort);
				// Dropping pending copies first keeps at most one retry of this message queued.
				removeMessages(MSG_CAM_START);

				// The engine needs the port from PKT_PORT_ASSIGN_REQ; while it is still 0 the
				// start is retried every second.
				if (mNativePort > 0) {
					startEngine();
				} else {
					Message msgStart = Message.obtain();
					msgStart.what = MSG_CAM_START;
					sendMessageDelayed(msgStart, 1000);
				}
				break;
				
			// A new chat manager is taken only while joining with no chat connected yet. Otherwise
			// the same message, with its manager, is re-posted each second.
			case MSG_SET_CHAT_MANAGER:
				removeMessages(MSG_SET_CHAT_MANAGER);
				if (state != STAT_CAM_JOIN_GROUP || chatState != STAT_CHAT_INITIAL) {
					Message msg = Message.obtain();
					msg.what = MSG_SET_CHAT_MANAGER;
					msg.obj = message.obj;
					sendMessageDelayed(msg, 1000);
					break;
				}

				if (mChatManager != null) {
					synchronized (mChatManager) {
						if (false == mChatManager.isStopped()) {
							mChatManager.stop();
						}
						mChatManager = null;
					}
				}

				// setChatManager sends the join request through the new manager.
				setChatManager((LVChatManager) message.obj);
				
				chatState = STAT_CHAT_CONNECTED;
				break;
				
			case MSG_CAM_FINISH:
				removeMessages(MSG_CAM_FINISH);
				// Finishing goes through receivedData so it shares the PKT_COMPLETED_TERMINATED
				// path that closes the socket and destroys the session.
				receivedData(new ChatMessage(null, PKT_COMPLETED_TERMINATED, null));
				break;

			case MSG_CAM_GET_DSI:
				removeMessages(MSG_CAM_GET_DSI);
				Log.d(TAG, ">> MSG_CAM_GET_DSI");
				// The config data exists only once the engine is prepared, so the request is
				// polled every second until state is STAT_CAM_BUILT.
				if (state != STAT_CAM_BUILT) {
					Message msg = Message.obtain();
					msg.what = MSG_CAM_GET_DSI;
					sendMessageDelayed(msg, 1000);
					break;
				}
				
				// DSI loading is performed asynchronously.
				if (mEngineManager != null) {
					Log.e(TAG, "Engine Manager is started");
					new DsiLoadTask().execute();
				} else {
					Log.e(TAG, "Engine Manager is not Started");
					// Without an engine the director still gets a reply, carrying null data.
					sendSignal(PKT_DSI_INFO_CNF, null);
				}
				
				break;
			
			// Posted by onPrepared 15 seconds ahead and removed by onJoinGroupDone, so it fires
			// only when the join does not complete in time.
			case MSG_JOIN_GROUP_TIME_OUT:
				Log.d(TAG, ">> MSG_JOIN_GROUP_TIME_OUT");
				removeMessages(MSG_JOIN_GROUP_TIME_OUT);
				if (mCameramanListener != null) {
					mCameramanListener.onError(ErrorStatus.ERROR_JOIN_TIMEOUT);
				}
				exitGroup();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives socket traffic: MSG_SIGNAL carries one ChatMessage for receivedData, and
	 * MSG_CHAT_MANAGER carries a new LVChatManager that is handed to mainHandler so that adoption
	 * waits for the right session state. joinGroup passes this handler to ClientSocketHandler.
	 */
	private final Handler mSignalMessageHandler = new Handler() {

		private final Queue<ChatMessage> queue = new LinkedList<ChatMessage>();

		@Override
		public void handleMessage(Message message) {
			if (message == null) {
				Log.e(TAG, "mSignalMessageHandler-handleMessage : msg is null");
				return;
			}
			synchronized (message) {

				ChatMessage packet = null;

				switch (message.what) {
				case MSG_SIGNAL:
					if (message.obj instanceof ChatMessage) {
						packet = (ChatMessage) message.obj;
						queue.add(packet);

						// Each message adds one packet and then drains the queue, so the queue is
						// empty again when handling returns.
						do {
							receivedData(queue.poll());
						} while (!queue.isEmpty());
					}
					break;
					
				case MSG_CHAT_MANAGER:
					if (message.obj instanceof LVChatManager) {
						LVChatManager chatManager = (LVChatManager) message.obj;

						Log.d(TAG, "Set Chat Manager= ");

						// The old manager is stopped here as well as on mainHandler, so it does
						// not keep sending while the new one waits to be adopted.
						if (mChatManager != null) {
							synchronized (mChatManager) {
								if (false == mChatManager.isStopped()) {
									mChatManager.stop();
								}
								mChatManager = null;
							}							
						}
						
						Message msgSetChatManager = new Message();
						msgSetChatManager.what = MSG_SET_CHAT_MANAGER;						
						msgSetChatManager.obj = chatManager;
					
						mainHandler.sendMessage(msgSetChatManager);
					}
					break;

				default:
					break;
				}
			}
		}

	};
	
	
	static final String TAG = "Cameraman";
	
	/**
	 * Recording goes from WAITING to STARTING (startRecording), then to RECORDING
	 * (onRecordingStarted), optionally to STOPING (PKT_RECORDING_STOPPING), and back to WAITING on
	 * stop, cancel or refusal.
	 */
	static final int RECORDING_STAT_WAITING = 0x11;
	static final int RECORDING_STAT_RECORDING = 0x12;
	static final int RECORDING_STAT_STARTING = 0x13;
	static final int RECORDING_STAT_STOPING = 0x14;
	
	/**
	 * Engine return codes compared in startRecording and onRecordingStatus; only these exact
	 * values are recognised.
	 */
	private static final int RECORD_RESULT_OK = Integer.MIN_VALUE;
	private static final int RECORD_RESULT_STORAGE_FULL = 0x80000002;
	static final int RECORD_STATUS_MAX_FILE_SIZE = 0x40000002;
	static final int RECORD_STATUS_STORAGE_FULL = 0x40000003;
	
	/**
	 * Resolution codes passed to the engine's start; any resolution other than HD falls back to
	 * VGA.
	 */
	private static final int RESOLUTION_VGA = 1;
	private static final int RESOLUTION_HD = 3;
	
	/**
	 * Delay of the join timeout that onPrepared posts.
	 */
	static final long JOIN_GROUP_TIME_OUT_MILLISECOND = 15000;
	
	static final int MSG_SET_CHAT_MANAGER = 2;
	
	/**
	 * Recording is refused when free space is below 20 MB, that is 20,971,520 bytes.
	 */
	private static final long SIZE_MB = 1024 * 1024;
	static final long SIZE_LIMIT_OF_STORAGE_TO_BE_FULL = SIZE_MB * 20;
	
	private final Context mContext;
	
	/**
	 * Package-visible so that the helper listener classes can read and change it.
	 */
	int state = STAT_CAM_INITIAL;
	int chatState = STAT_CHAT_INITIAL;
	private int mCurrentRecordingStatus = RECORDING_STAT_WAITING;
	/**
	 * joinGroup resets it to 4545 and passes it to ClientSocketHandler.
	 */
	private int mServerPort = 4545;
	/**
	 * Engine transfer port from PKT_PORT_ASSIGN_REQ; 0 means not yet assigned and holds back
	 * startEngine on MSG_CAM_START.
	 */
	private int mNativePort = 0;
	private SurfaceTexture mSurface = null;
	private VideoResolution mVideoResolution = VideoResolution.VGA;
	private LVCameramanManager mEngineManager = null;
	private String mGroupName = null;
	/**
	 * Client times of the NTP exchange, masked to 31 bits; the start comes from
	 * CameramanNtpCallback and the end from PKT_NTP_SERVER_TIME_CNF.
	 */
	long mClientTimeStart = 0;
	private long mClientTimeEnd = 0;
	/**
	 * Passed to setTimeOffset when the engine is created; set either by the round-trip formula in
	 * receivedData or directly by CameramanNtpCallback.
	 */
	long mNtpDelta = 0;
	private CachedName mCameramanName = null;
	ClientSocketHandler mClientSocketHandler = null;
	private LVChatManager mChatManager = null;
	/**
	 * Preview geometry from setTouchFocusInfo, used to scale director focus points and passed to
	 * setFocusAt.
	 */
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private int mPreviewX = 0;
	private int mPreviewY = 0;
	private boolean mFlipX = false;
	OnCameramanListener mCameramanListener = null;
	private OnViewerListener mViewerListener = null;
	private OnVideoRecordingListener mRecordingListener = null;
	private OnZoomChangeListener mZoomListener = null;
	private OnTouchFocusListener mTouchFocusListener = null;
	
	/**
	 * -1 makes releaseWifi skip forgetting a network.
	 */
	int mSavedNetwork = -1;
	LVWifiManager mWifiManager = null;
	private WifiMonitor mWifiMonitor = null;
	/**
	 * Chosen in the constructor; false skips the socket, the director signals and the join
	 * timeout.
	 */
	private boolean mUseLocalSocket = true;
	
	/**
	 * Set by setTurnOnWifiAfterExit; when false, releaseWifi turns Wi-Fi off.
	 */
	private boolean mRetainWifi = false;
	
	private boolean isMainViewer = false;
	
	private NetworkStatus mNetworkStatus = NetworkStatus.UNKNOWN;
	
	/**
	 * Last frame-skipping value pushed to the engine; mLowFrameRateEnable gates every update.
	 */
	private boolean mLowFrameRateSent = false;
	private boolean mLowFrameRateEnable = false;
	
	/**
	 * Holds the NTP request thread; the NTP callbacks and exitGroup shut it down and clear it.
	 */
	SingleThreadExecutor mNtpExecutor = null;
	
	/**
	 * Uses a local socket, so joinGroup goes through the director handshake.
	 */
	public Cameraman(Context context, String name) {
		this(context, name, true);
	}
	
	/**
	 * CAUTION : The internal handlers are bound to the looper of the thread
	 *           that creates this instance, so create it on the UI thread.
	 * @param context
	 * @param name
	 * @param localSocket
	 */
	public Cameraman(Context context, String name, boolean localSocket) {
		mContext = context;
		mCameramanName = new CachedName(name);
		state = STAT_CAM_INITIAL;
		mUseLocalSocket = localSocket;
		
	}
	
	/**
	 * Called for each packet from mSignalMessageHandler and for the finish step from mainHandler,
	 * both on the creating thread's looper. The payload type is fixed per code: Integer for port
	 * and zoom, Long for time and delay, Dimensions for focus, Boolean for director change.
	 */
	private void receivedData(ChatMessage packet) {
		if (packet == null) {
			Log.e(TAG, "Unknown data");
			return;
		}

		Log.d(TAG, "> receivedData() [Signal] = "
				+ Integer.toHexString(packet.getSignal()) + " from = ");
		String from = null;
		switch (packet.getSignal()) {
		case PKT_PORT_ASSIGN_REQ:
			from = " C >> SIG_ASSIGN_PORT_REQ";
			Log.d(TAG, from);

			// The assigned port is echoed back as confirmation and later used by connectTransfers.
			mNativePort = (Integer) packet.getData();
			sendSignal(PKT_PORT_ASSIGN_CNF, mNativePort);
			break;

		case PKT_GET_DSI_INFO_REQ: {
			from = " C >> SIG_GET_DSI_INFO_REQ";
			Log.d(TAG, from);

			// DSI handling is deferred to mainHandler, which waits for the engine to be built.
			Message msg = new Message();
			msg.what = MSG_CAM_GET_DSI;
			msg.obj = packet;

			mainHandler.sendMessage(msg);
			break;
		}

		case PKT_NTP_PORT_INFO: {
			int ntpPort = (Integer)packet.getData();
			// The executor runs one NtpRequest against the group host; CameramanNtpCallback handles its
			// callbacks.
			mNtpExecutor = new SingleThreadExecutor(mGroupName, ntpPort, new CameramanNtpCallback(this));
			
			mNtpExecutor.start();
			break;
		}
		
		case PKT_NTP_SERVER_TIME_CNF:
			long serverTime = (Long)packet.getData();
			from = " C >> SIG_NTP_SERVER_TIME(TCP) : from Client : server time2= " + serverTime;
			Log.d(TAG, from);

			// Masked to 31 bits to match the client start time from CameramanNtpCallback, so both times use
			// the same range.
			mClientTimeEnd = System.currentTimeMillis() & 0x7FffffffL;
			
			from = " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client client time4= " + mClientTimeEnd;
			Log.d(TAG, from);
			
			// The offset is the server time minus the midpoint of the two client times; for
			// example, server 5000 with start 900 and end 1100 gives (10000 - 900 - 1100) / 2 =
			// 4000.
			mNtpDelta = ((serverTime * 2) - mClientTimeStart - mClientTimeEnd) / 2;

			from = " C >> SIG_NTP_CNF(TCP) : NTP delta is " + mNtpDelta + " this.mEngineManager " + mEngineManager;
			Log.d(TAG, from);

			// Confirming the sync and posting MSG_CAM_START lets the engine start with this delta.
			sendSignal(PKT_NTP_SYNC_CNF, null);
			mainHandler.sendEmptyMessage(MSG_CAM_START);
			break;

		case PKT_START_RECORDING:
			from = " C >> SIG_RECORDING_STARTED";
			Log.d(TAG, from);
			// Recording commands count only once the join is complete.
			if (state != STAT_CAM_JOINED) {
				Log.d(TAG, "mCurrentStatus is not JOINED -> break");
				break;
			}
			
			if (packet != null) {
				// The packet data is the delay in milliseconds before recording begins.
				ErrorResult startResult = startRecording((Long) packet.getData());
				// A refused start is reported as failed, unless a recording is already under way.
				if (startResult != ErrorResult.RESULT_NO_ERROR && mCurrentRecordingStatus == RECORDING_STAT_WAITING
						&& mRecordingListener != null) {
					mRecordingListener.onFailed(startResult == ErrorResult.RESULT_RECORD_STORAGE_FULL
							? ErrorStatus.ERROR_RECORD_STORAGE_FULL : ErrorStatus.ERROR_CAMERA_IS_NOT_READY);
				}
			}
			break;

		case PKT_RECORDING_STOPPING:
			mCurrentRecordingStatus = RECORDING_STAT_STOPING;
			break;

		case PKT_STOP_RECORDING:
			from = " C >> SIG_RECORDING_STOPPED";
			Log.d(TAG, from);
			stopRecording();
			break;

		case PKT_CANCEL_RECORDING:
			from = " C >> SIG_RECORDING_CANCELED";
			Log.d(TAG, from);
			
			if (mEngineManager == null) {
				Log.e(TAG, "cancelRecording : mEngineManager is null");
				break;
			}
			
			// Only a started or starting recording has a file to delete and a cancel to report.
			if (mCurrentRecordingStatus == RECORDING_STAT_RECORDING
					|| mCurrentRecordingStatus == RECORDING_STAT_STARTING) {

				String filePath = null;
				
				synchronized (mEngineManager) {
					filePath = mEngineManager.getFilePath();
				}

				// delete the old recording file
				LVStorage.deleteFile(filePath);
				
				if (mRecordingListener != null) {
					mRecordingListener.onCanceled();
				}
			}
			// The status and the continuous-video focus mode are reset even when nothing was
			// recording.
			mCurrentRecordingStatus = RECORDING_STAT_WAITING;
			
			mEngineManager.setFocusMode("continuous-video");
			break;

		case PKT_START_ZOOM:
			// The zoom index goes to the engine before the listener hears of it; starting and
			// changing zoom are handled alike.
			int startIndex = (Integer) packet.getData();
			if (mEngineManager != null) {
				synchronized (mEngineManager) {
					mEngineManager.setZoom(startIndex);
				}
			}
			
			if (mZoomListener != null) {
				mZoomListener.onStarted(startIndex);
			}
			break;

		case PKT_CHANGED_ZOOM:
			int zoomIndex = (Integer) packet.getData();
			if (mEngineManager != null) {
				synchronized (mEngineManager) {
					mEngineManager.setZoom(zoomIndex);
				}
			}
			
			if (mZoomListener != null) {
				mZoomListener.onChanged(zoomIndex);
			}
			break;

		case PKT_STOP_ZOOM:
			if (mZoomListener != null) {
				mZoomListener.onStopped();
			}
			break;

		case PKT_FOCUS_AT:
			Dimensions dimensions = (Dimensions)packet.getData();
			if (dimensions != null) {
				// Director coordinates are scaled from the director's frame size to the local
				// preview; for example, scale 320 on a width of 640 with a preview width of 1080
				// gives 540.
				int focusAtX = (int)(dimensions.getScaleX() * mPreviewWidth / dimensions.getWidth());
				int focusAtY = (int)(dimensions.getScaleY() * mPreviewHeight / dimensions.getHeight());
				// Autofocus is requested only when the engine accepts the focus point, but the
				// listener hears of the touch either way.
				if (touchFocus(mFlipX, focusAtX, focusAtY, mPreviewX, mPreviewY, mPreviewWidth, mPreviewHeight)) {
					requestAutoFocus();
				}
				if (mTouchFocusListener != null) {
					mTouchFocusListener.onTouchFocus(focusAtX, focusAtY);
				}
			}
			break;

		// The listener is told first, then exitGroup runs the normal leave sequence.
		case PKT_TEAR_DOWN:
			if (mCameramanListener != null) {
				mCameramanListener.onTearDown();
			}
			exitGroup();
			break;
			
		case PKT_COMPLETED_TERMINATED:
			// Reached both from the director and from the posted MSG_CAM_FINISH; removing the
			// pending message keeps the teardown from running a second time.
			mainHandler.removeMessages(MSG_CAM_FINISH);
			if (mClientSocketHandler != null) {
				mClientSocketHandler.close();
				mClientSocketHandler = null;
			}
			destroy();
			break;
			
		case PKT_LOST_DIRECTOR:
			// The error is reported only while not already leaving, so a loss during exit stays
			// silent; exitGroup does nothing in those states.
			if (mCameramanListener != null && STAT_CAM_STOPED != state && STAT_CAM_REQ_EXIT_GR != state) {
				mCameramanListener.onError(ErrorStatus.ERROR_LOST_DIRECTOR);
			}
			exitGroup();
			break;
			
		case PKT_DIRECTOR_CHANGED:
			// Read with or without a viewer listener, since frame skipping depends on it.
			isMainViewer = (Boolean)packet.getData();
			// Whether this camera is the main viewer changes frame skipping, so the current
			// network status is applied again.
			updateNetworkStatus(mNetworkStatus);
			if (mViewerListener != null) {
				mViewerListener.onUpdated(isMainViewer);
			}
			break;

		case PKT_JOIN_GROUP_FULL:
			if (mCameramanListener != null) {
				mCameramanListener.onError(ErrorStatus.ERROR_JOIN_FULL);
			}
			exitGroup();
			break;
			
		default:
			if (mCameramanListener != null) {
				mCameramanListener.onReceivedCustomCommand(packet.getSignal(), packet.getData());
			}
			break;
		}
	}
	
	/**
	 * Stops and replaces any running manager, then installs CameramanChatListener and sends
	 * PKT_JOIN_GROUP_REQ with the manager's client IP and cached name; a null argument changes
	 * nothing.
	 */
	private void setChatManager(LVChatManager chatManager) {
		if (chatManager != null) {
			if (mChatManager != null) {
				synchronized (mChatManager) {
					if (false == mChatManager.isStopped()) {
						mChatManager.stop();
					}
					mChatManager = null;
				}
			}

			mChatManager = chatManager;

			if (mChatManager != null) {
				synchronized (mChatManager) {
					String clientIp = mChatManager.getClientIp();
					CachedName cachedName = mChatManager.getCachedName();

					mChatManager.setChatListener(new CameramanChatListener(this));
					mChatManager.sendData(new ChatMessage(clientIp, PKT_JOIN_GROUP_REQ, cachedName));
				}
			}
		}
	}
	
	/**
	 * Starts recording into the file named by the chat manager's cached name. A zero delay marks
	 * STARTING before the engine call; a nonzero delay marks it only on success and reports
	 * onStarting. An engine error puts the state back to waiting. Any state but waiting is
	 * refused.
	 */
	private ErrorResult startRecording(long delayedTime) {
		if (mCurrentRecordingStatus != RECORDING_STAT_WAITING) {
			Log.e(TAG, "start recording error : mCurrentRecordingStatus : " + mCurrentRecordingStatus);
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		if (mChatManager == null) {
			Log.e(TAG, "startRecording : mChatManager is null");
			return ErrorResult.RESULT_ERR_PARAMETER;
		}
		
		CachedName cachedName = null;

		synchronized (mChatManager) {
			cachedName = mChatManager.getCachedName();
		}
		
		if (cachedName == null) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}
		
		// The resolved name is preferred; the raw cached value is the fallback when resolving
		// yields nothing.
		String filePath = cachedName.resolve();
		
		if (filePath == null || filePath.isEmpty()) {
			filePath = cachedName.getValue();
		}
		
		if (filePath == null || filePath.isEmpty()) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}
		
		if (LVStorage.getFreeBytes() < (SIZE_LIMIT_OF_STORAGE_TO_BE_FULL)) {
			return ErrorResult.RESULT_RECORD_STORAGE_FULL;
		}
		
		if (mEngineManager == null) {
			Log.e(TAG, "startRecording : mEngineManager is null");
			return ErrorResult.RESULT_ERR_PARAMETER;
		}
		
		Log.d(TAG, "startRecording");

		int recordResult = -2;
		
		synchronized (mEngineManager) {
			mEngineManager.setOutputDir(LVStorage.recordingDir);
			// With no delay the status becomes STARTING before the engine call, because
			// onRecordingStarted ignores any start that is not in STARTING.
			if (0 == delayedTime) {
				mCurrentRecordingStatus = RECORDING_STAT_STARTING;
			}
			
			recordResult = mEngineManager.startRecording(filePath, delayedTime);
		}
		
		// Only the OK code starts recording; storage-full and every other code put the status back
		// to WAITING.
		switch (recordResult) {
		case RECORD_RESULT_OK:
			if (0 != delayedTime) {
				mCurrentRecordingStatus = RECORDING_STAT_STARTING;
				if (mRecordingListener != null) {
					mRecordingListener.onStarting(delayedTime);
				}
			}
			// Auto focus is held while recording; AutoFocusCallback and stopRecording restore
			// continuous-video focus otherwise.
			mEngineManager.setFocusMode("auto");
			return ErrorResult.RESULT_NO_ERROR;
		case RECORD_RESULT_STORAGE_FULL:
			mCurrentRecordingStatus = RECORDING_STAT_WAITING;
			return ErrorResult.RESULT_RECORD_STORAGE_FULL;
		default:
			mCurrentRecordingStatus = RECORDING_STAT_WAITING;
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

	}
		
	/**
	 * Handles a stop from the director or the engine. A recording in progress is reported stopped,
	 * while one still starting has its file deleted and is reported canceled. It does not call the
	 * engine's own stop; destroy does that. A WAITING status or a missing engine is refused
	 * without changes.
	 */
	private ErrorResult stopRecording() {
		if (mCurrentRecordingStatus == RECORDING_STAT_WAITING) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}
		
		if (mEngineManager == null) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}
		
		synchronized (mEngineManager) {
			// waits until other engine calls finish
		}
		
		if ((mCurrentRecordingStatus == RECORDING_STAT_RECORDING) 
				|| (mCurrentRecordingStatus == RECORDING_STAT_STOPING)) {
			if (mRecordingListener != null) {
				mRecordingListener.onStopped();
			}
		} else if (mCurrentRecordingStatus == RECORDING_STAT_STARTING) {

			String filePath = null;
			
			if (mEngineManager != null) {
				synchronized(mEngineManager) {
					filePath = mEngineManager.getFilePath();
				}
			
				LVStorage.deleteFile(filePath);
				if (mRecordingListener != null) {
					mRecordingListener.onCanceled();
				}
			}
		}
		
		mCurrentRecordingStatus = RECORDING_STAT_WAITING;
		
		mEngineManager.setFocusMode("continuous-video");
		
		return ErrorResult.RESULT_NO_ERROR;		
	}
	
	public boolean isMainViewer() {
		return isMainViewer;
	}
	
	/**
	 * True from a successful startRecording until the status returns to WAITING, provided an
	 * engine exists.
	 */
	private boolean isRecording() {
		return (mEngineManager != null && mCurrentRecordingStatus != RECORDING_STAT_WAITING);
	}
	
	/**
	 * Reads the engine config data off the main thread and replies with PKT_DSI_INFO_CNF, carrying
	 * null when the data is absent; with no engine it sends nothing.
	 */
	private class DsiLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			byte[] dsi = null;

			if (mEngineManager == null) {
				Log.e(TAG, "doInBackground : mEngineManager is null");
				return null;
			}
			
			synchronized (mEngineManager) {
				dsi = mEngineManager.getConfigData();
			}
			
			if (dsi != null) {
				Log.e(TAG, "DSI size = " + dsi.length);
			} else {
				Log.e(TAG, "DSI is null");
			}
			sendSignal(PKT_DSI_INFO_CNF, dsi);
			return null;
		}
	}
	
	/**
	 * Clears every pending mainHandler message, including retries and the join timeout. With an
	 * engine it asks the engine to stop recording and drops it; otherwise it marks the session
	 * stopped, releases Wi-Fi and reports onExited at once.
	 */
	private void destroy() {
		
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
		}
		
		if (mEngineManager != null) {
			synchronized (mEngineManager) {
				Log.i(TAG, "destory() mEngineManager is not null");
				mEngineManager.stopRecording();
				mEngineManager = null;
			}
		} else {
			Log.i(TAG, "destory() mEngineManager is null");
			state = STAT_CAM_STOPED;
			releaseWifi();
			if (mCameramanListener != null) {
				mCameramanListener.onExited();
			}
		}
	}
	
	/**
	 * Called by AutoFocusCallback once a focus result arrives.
	 */
	public void cancelAutoFocus() {
		if (mEngineManager != null) {
			synchronized (mEngineManager) {
				mEngineManager.cancelAutoFocus();
			}
		}
	}
	
	/**
	 * Leaves the group once; later calls in REQ_EXIT_GR or STOPED do nothing. State becomes
	 * REQ_EXIT_GR before the exit signal goes out, so lost-director and chat errors raised while
	 * leaving are not reported.
	 */
	public void exitGroup() {
		if (STAT_CAM_REQ_EXIT_GR != state && STAT_CAM_STOPED != state) {
			if (mNtpExecutor != null) {
				if (!mNtpExecutor.isShutdown()) {
					mNtpExecutor.shutdownNow();
				}
				mNtpExecutor = null;
			}

			if (isRecording()) {
				stopRecording();
			}
			state = STAT_CAM_REQ_EXIT_GR;

			if (mWifiMonitor != null) {
				mWifiMonitor.unregister();
				mWifiMonitor = null;
			}

			// With the socket, the director is told and MSG_CAM_FINISH is posted, which reaches
			// destroy through PKT_COMPLETED_TERMINATED; without it, destroy runs directly.
			if (mUseLocalSocket) {
				sendSignal(PKT_EXIT_GROUP_REQ, null);
				mainHandler.sendEmptyMessage(MSG_CAM_FINISH);
			} else {
				destroy();
			}
		}
	}
	
	/**
	 * With a local socket, this registers Wi-Fi monitoring and opens a fresh ClientSocketHandler,
	 * after which the director handshake drives engine start; without one, the engine starts
	 * immediately with the current NTP delta.
	 */
	public void joinGroup(SurfaceTexture surface, VideoResolution videoResolution, String groupName) {
		state = STAT_CAM_JOIN_GROUP;
		
		this.mSurface = surface;
		mVideoResolution = videoResolution;
		this.mGroupName = groupName;
		mServerPort = 4545;

		if (mUseLocalSocket) {
			mWifiMonitor = new WifiMonitor(mContext, new CameramanWifiEventHandler(this));
			mWifiManager = new LVWifiManager(mContext);
			mWifiMonitor.register();
			// Any handler from an earlier join is closed before a new one is made.
			if (mClientSocketHandler != null) {
				mClientSocketHandler.close();
				mClientSocketHandler = null;
			} 
			if (mClientSocketHandler == null) {
				mClientSocketHandler = new ClientSocketHandler(mSignalMessageHandler, mCameramanName, mGroupName, mServerPort);
				mClientSocketHandler.setListener(new CameramanJoinErrorListener(this));
			}
			if (mClientSocketHandler != null) {
				mClientSocketHandler.start();
				// Resetting the chat state lets mainHandler adopt the next chat manager.
				chatState = STAT_CHAT_INITIAL;
			} else {
				Log.e(TAG, "Can't start mClientSocketHandler because it's null");
			}
		} else {
			startEngine();
		}
	}
	
	/**
	 * Has no effect before an engine exists, and startEngine does not apply it to a later engine.
	 */
	public void setDisplayFrameRateEnable(boolean enable) {
		if (mEngineManager != null) {
			synchronized (mEngineManager) {
				if (enable) {
					mEngineManager.startFrameRateTimer();
				} else {
					mEngineManager.stopFrameRateTimer();
				}
			}
		}
	}
	
	/**
	 * Takes effect on the next network update, director change or engine start.
	 */
	public void setLowFrameRateEnable(boolean enable) {
		mLowFrameRateEnable = enable;
	}
	
	public void setOnCameramanListener(OnCameramanListener cameramanListener) {
		this.mCameramanListener = cameramanListener;
	}
	
	public void setOnTouchFocusListener(OnTouchFocusListener touchFocusListener) {
		this.mTouchFocusListener = touchFocusListener;
	}
	
	public void setOnVideoRecordingListener(OnVideoRecordingListener recordingListener) {
		this.mRecordingListener = recordingListener;
	}
	
	public void setOnViewerListener(OnViewerListener viewerListener) {
		this.mViewerListener = viewerListener;
	}
	
	public void setOnZoomChangeListener(OnZoomChangeListener zoomListener) {
		this.mZoomListener = zoomListener;
	}
	
	/**
	 * Values are used as given to scale director focus points; a preview width or height of 0
	 * scales that coordinate to 0.
	 */
	public void setTouchFocusInfo(boolean flipX, int previewWidth, int previewHeight, int previewX, int previewY) {
		this.mFlipX = flipX;
		this.mPreviewWidth = previewWidth;
		this.mPreviewHeight = previewHeight;
		this.mPreviewX = previewX;
		this.mPreviewY = previewY;
	}
	
	public void setTurnOnWifiAfterExit(boolean enable) {
		mRetainWifi = enable;
	}
	
	/**
	 * Called on stop from destroy and from the engine's onStoped.
	 */
	private void releaseWifi() {
		if ((mWifiManager != null)) {
			if (-1 != mSavedNetwork) {
				mWifiManager.forgetNetwork(mSavedNetwork);
			}
			if (!mRetainWifi) {
				mWifiManager.setWifiEnabled(false);
			}
		}
	}
	
	/**
	 * Creates a new engine when none exists or while still joining, wires its callbacks, applies
	 * the NTP delta and starts capture on mSurface; a failure to start is reported and the group
	 * is left.
	 */
	private void startEngine() {
		if ((mEngineManager == null) || (this.state == STAT_CAM_JOIN_GROUP)) {
			mEngineManager = new LVCameramanManager(mContext);
			if (mEngineManager != null) {
				Log.d(TAG, "NTP delta is " + this.mNtpDelta);
				mEngineManager.setEngineListener(new LVCameramanManager.OnEngineManagerListener() {

		            @Override
		            public void onErrorStatus(int errorCode) {
						Log.e(TAG, "onErrorStatus = " + errorCode);
		            	ErrorStatus reasonCode = ErrorStatus.ERROR_LOST_DIRECTOR;
		            	// Codes 1, 2 and 100, and any code not listed, map to ERROR_LOST_DIRECTOR;
		            	// only 101 maps to ERROR_JOIN_FAIL.
		            	switch (errorCode) {
		            	case 1:
		            	case 2:
		            	case 100:
		            		reasonCode = ErrorStatus.ERROR_LOST_DIRECTOR;
		            		break;
		            	case 101:
		            		reasonCode = ErrorStatus.ERROR_JOIN_FAIL;
		            		break;
		            	default:
		            		break;
		            	}
		            	
		            	// Reported only while not leaving, then exitGroup, which does nothing once
		            	// leaving.
		            	if (mCameramanListener != null && STAT_CAM_REQ_EXIT_GR != state && STAT_CAM_STOPED != state) {
		            		mCameramanListener.onError(reasonCode);
		            	}
		            	exitGroup();
		            }
		            
		            @Override
		            public void onPrepared() {
		            	state = STAT_CAM_BUILT;
		            	if (mEngineManager != null) {
		            		synchronized (mEngineManager) {
				            	mEngineManager.connectTransfers(mGroupName, mNativePort);
				            	// With a local socket, the join completes later through
				            	// onJoinGroupDone, guarded by the 15-second timeout; without one,
				            	// it completes here.
				            	if (mUseLocalSocket) {
					            	Message msg = new Message();
					                msg.what = MSG_JOIN_GROUP_TIME_OUT;
					                mainHandler.sendMessageDelayed(msg, JOIN_GROUP_TIME_OUT_MILLISECOND);
				            	} else {
				                    Log.i(TAG, "********************** App CB: EV_GR_JOIN_GROUP_DONE *********************");
		                            onJoinGroupDone();
				            	}
		            		}
		            	}
		            }
			        
		            @Override
		            public void onStoped() {
		            	state = Cameraman.STAT_CAM_STOPED;
		    			releaseWifi();
		            	if (mCameramanListener != null) {
		            		mCameramanListener.onExited();
		            	}
		            }
		            
		            @Override
		            public void onFrameRate(int frameRateInfo) {
		            	if (mCameramanListener != null) {
		            		mCameramanListener.onFrameRate(frameRateInfo);
		            	}
		            }
		            
		            @Override
		            public void onNetworkStatusChanged(boolean isBad) {
		            	Log.d(TAG, "onNetworkStatusChanged to " + isBad);
		            	if (isBad) {
		            		mNetworkStatus = NetworkStatus.BAD;
		            	} else {
		            		mNetworkStatus = NetworkStatus.GOOD;
		            	}
		            	updateNetworkStatus(mNetworkStatus);
		            }

					@Override
					public void onJoinGroupDone() {
						mainHandler.removeMessages(MSG_JOIN_GROUP_TIME_OUT);

						// A repeated call, or one arriving after exit has begun, is ignored.
						if (state == STAT_CAM_REQ_EXIT_GR
								|| state == STAT_CAM_JOINED) {
							return;
						}
						state = STAT_CAM_JOINED;

						// The PKT_JOIN_GROUP_INFO signal and onJoined are both sent only when a
						// listener and an engine exist.
						if (mCameramanListener != null) {
							
							if (mEngineManager != null) {
								ZoomData zoomData = null;	
								
								synchronized (mEngineManager) {
									int currentZoom = mEngineManager.getZoom();
									List<Integer> zoomRatios = mEngineManager.getZoomRatios();
									int maxZoom = mEngineManager.getMaxZoom();
									zoomData = new ZoomData(currentZoom, 0, maxZoom, zoomRatios);
								} 
								
								// Send the zoom data to the director.
								sendSignal(PKT_JOIN_GROUP_INFO, zoomData);
								mCameramanListener.onJoined(zoomData);
							}
						}
					}

					@Override
					public void onRecordingStarted() {
						// Starts that did not go through STARTING are ignored.
						if (mCurrentRecordingStatus != RECORDING_STAT_STARTING) {
							return;
						}
						
						mCurrentRecordingStatus = RECORDING_STAT_RECORDING;
						if (mRecordingListener != null) {
							mRecordingListener.onStarted();
						}
					}

					@Override
					public void onRecordingStatus(int status) {
						// Only the max-file-size and storage-full statuses are reported as
						// failures, but every status ends the recording through stopRecording.
						if (mRecordingListener != null) {
							if (status == RECORD_STATUS_MAX_FILE_SIZE) {
								mRecordingListener.onFailed(ErrorStatus.ERROR_RECORD_MAX_FILE_SIZE);
							} else if (status == RECORD_STATUS_STORAGE_FULL) {
								mRecordingListener.onFailed(ErrorStatus.ERROR_RECORD_STORAGE_FULL);
							}
						}
						stopRecording();
					}
				});
				
				if (mEngineManager != null) {
					synchronized (mEngineManager) {
						// Set before start, so the engine runs with the synced offset from the
						// beginning.
						mEngineManager.setTimeOffset(mNtpDelta);
					}
				}
				
				// IllegalStateException is a RuntimeException, so it is caught first and mapped to
				// ERROR_EXPIRED_PERIOD_OF_ENGINE; any other runtime failure becomes
				// ERROR_CAMERA_IS_NOT_READY.
				try {
					int resolution = RESOLUTION_VGA;
					if (mVideoResolution == VideoResolution.VGA) {
						resolution = RESOLUTION_VGA;						
					} else if (mVideoResolution == VideoResolution.HD) {
						resolution = RESOLUTION_HD;
					}
					
					if (mEngineManager != null) {
						synchronized (mEngineManager) {
							mEngineManager.start(mSurface, resolution);
						}
					}
					
					// Pushes the current frame-skipping choice to the new engine, which would not
					// otherwise receive it.
					if (mLowFrameRateEnable) {
						updateNetworkStatus(mNetworkStatus);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					
					if (mCameramanListener != null) {
					    mCameramanListener.onError(ErrorStatus.ERROR_EXPIRED_PERIOD_OF_ENGINE);
					}
					exitGroup();
				} catch (RuntimeException e) {
					e.printStackTrace();
					
					if (mCameramanListener != null) {
						mCameramanListener.onError(ErrorStatus.ERROR_CAMERA_IS_NOT_READY);
					}
					exitGroup();
				}
			}
		}
	}

	/**
	 * Sends one packet addressed with the chat manager's client IP; it does nothing without a
	 * local socket or before a chat manager is set.
	 */
	final void sendSignal(int signal, Object message) {

		if (!mUseLocalSocket || mChatManager == null) {
			return;
		}

		synchronized (mChatManager) {
			ChatMessage packet = new ChatMessage(mChatManager.getClientIp(), signal, message);
			mChatManager.sendData(packet);
		}
	}
	
	/**
	 * Frame skipping is turned on when this camera is not the main viewer or the network is BAD,
	 * and off otherwise; for example, a main viewer on a GOOD or UNKNOWN network sends false.
	 * Nothing changes while low frame rate is disabled.
	 */
	private void updateNetworkStatus(NetworkStatus status) {
	
		if (!mLowFrameRateEnable) {
			return;
		}

		if (!isMainViewer || NetworkStatus.BAD == status) {
			mLowFrameRateSent = true;
		} else if(NetworkStatus.GOOD == status) {
			mLowFrameRateSent = false;
		} else {
			mLowFrameRateSent = false;
		}

		if (mEngineManager != null) {
			synchronized (mEngineManager) {
				mEngineManager.setFrameSkipping(mLowFrameRateSent);
			}
		}
	}

    /**
     * On a focus result it cancels autofocus, notifies the listener and the director through
     * PKT_FOCUS_RESULT, and restores the focus mode: auto while recording, continuous-video
     * otherwise.
     */
    static class AutoFocusCallback {
        final Cameraman cameraman;

        AutoFocusCallback(Cameraman cameraman) {
            this.cameraman = cameraman;
        }

        public void onFocusResult(boolean success) {
            cameraman.cancelAutoFocus();
            
            if (cameraman.mTouchFocusListener != null) {
            	cameraman.mTouchFocusListener.onAutoFocusResult(success);
            }
            
            cameraman.sendSignal(PKT_FOCUS_RESULT, success);

            if (cameraman.mEngineManager != null) {
	            String autoFocusMode = cameraman.isRecording() ? "auto" : "continuous-video";
				cameraman.mEngineManager.setFocusMode(autoFocusMode);
            }
        }
    }

    /**
     * Registers an AutoFocusCallback with the engine; returns false only when there is no engine.
     */
    private boolean requestAutoFocus() {
        if (mEngineManager != null) {
        	synchronized (mEngineManager) {
	            mEngineManager.setAutoFocusListener(new AutoFocusCallback(this));
	            return true;
        	}
        }
        return false;
    }

    /**
     * Passes the scaled point and the preview geometry to the engine; returns false when there is
     * no engine or the engine rejects the point.
     */
    private boolean touchFocus(boolean flipX, int focusAtX, int focusAtY, int previewX, int previewY, int previewWidth, int previewHeight) {
        if (mEngineManager != null) {
	       	synchronized (mEngineManager) {
	        	return mEngineManager.setFocusAt(focusAtX, focusAtY, flipX, previewX, previewY, previewWidth, previewHeight);
	       	}
        }
        return false;
    }
    
    /**
     * A one-thread pool that runs the single NtpRequest built from the group name and the NTP
     * port; start submits it, and shutdownNow cancels it before stopping the pool and interrupting
     * its thread.
     */
    final class SingleThreadExecutor extends ThreadPoolExecutor {
    	
    	private final NtpRequest task;
    	
    	public SingleThreadExecutor(final String host, final int port, final NtpRequest.NtpCallback callback) {
    	   	// Core and maximum size are both 1, with an unbounded queue.
    	   	super(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    		task = new NtpRequest(host, port, callback);
    	}
    	
    	public void start() {
			if (task != null) {
				super.execute(task);
			}
		}
    	
    	@Override
    	public List<Runnable> shutdownNow() {
    		if (task != null) {
    			if (!task.isCanceled()) {
	    			task.cancel();
	    		}
    		}
    		return super.shutdownNow();
    	}
    }
}
