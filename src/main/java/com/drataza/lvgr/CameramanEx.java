/*
 * Runs the camera side of a group recording session: it joins a director's group, gets a port and
 * a clock offset, starts the recording engine, and then carries out recording, zoom and focus
 * commands from the director. With TCP signaling, joinGroup starts a client socket thread that
 * reports to signalHandler, which runs each incoming signal; timerHandler installs chat managers,
 * retries steps every second until their preconditions hold, and enforces the join timeout.
 * Replies go out through sendSignal on the current chat manager. The engine is built only after a
 * port is assigned and clock sync has set ntpDelta, and its callbacks move currentStatus to BUILT
 * and then JOINED. Most error paths end in exitGroup, which stops recording, tells the director
 * and leads to cleanupGroup and onExited.
 */
package com.drataza.lvgr;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CameramanEx {
	private final Context context;
	private boolean isStarted = false;
	private int pendingCount = 0;
	private boolean paused = false;
	/**
	 * Session state read by both handlers and the engine callbacks; REQ_EXIT_GR and STOPED make
	 * exitGroup return at once and silence further onError reports.
	 */
	int currentStatus = Cameraman.STAT_CAM_INITIAL;
	/**
	 * MSG_SET_CHAT_MANAGER installs a chat manager only while this is STAT_CHAT_INITIAL, which
	 * joinGroup sets after starting the socket thread.
	 */
	int joinState = Cameraman.STAT_CHAT_INITIAL;
	/**
	 * Recording state: WAITING, then STARTING, RECORDING or STOPING, and back to WAITING;
	 * stopRecording and the cancel signal read it to decide whether the file is kept or deleted.
	 */
	private int recordingStatus = Cameraman.RECORDING_STAT_WAITING;
	/**
	 * Socket port used by joinGroup; assignedPort is the engine port the director sends in
	 * SIG_ASSIGN_PORT_REQ, and startEngine waits while it is 0.
	 */
	private int port = 4545;
	private int assignedPort = 0;
	private Surface previewSurface = null;
	private VideoResolution resolution = VideoResolution.VGA;
	private GroupRecorderManager engineManager = null;
	private String groupName = null;
	/**
	 * Client send and receive times for the TCP clock exchange, each masked to 31 bits; ntpDelta
	 * is the resulting director-minus-client offset in milliseconds, given to the engine in
	 * startEngine.
	 */
	long ntpClientTimeStart = 0;
	private long ntpClientTimeEnd = 0;
	long ntpDelta = 0;
	private CachedName cameramanName = null;
	ClientSocketHandler joinThread = null;
	private LVChatManager chatManager = null;
	/**
	 * Set by setTouchFocusInfo; signal 804 maps director touch points into this view size and
	 * hands the preview offset to setFocusArea.
	 */
	private int viewWidth = 0, viewHeight = 0, previewLeft = 0, previewTop = 0;
	private boolean touchFocusFlipped = false;
	OnCameramanListener cameramanListener = null;
	private OnViewerListener viewerListener = null;
	private OnVideoRecordingListener recordingListener = null;
	private OnZoomChangeListener zoomChangeListener = null;
	OnTouchFocusListener touchFocusListener = null;
	private WifiMonitor wifiMonitor = null;
	/**
	 * Chooses between the socket and director signaling path and the engine-only path in
	 * joinGroup, startEngine and exitGroup; set only in the constructor.
	 */
	private boolean useTcpSignaling = true;
	private boolean mainViewer = false;
	/**
	 * networkQuality comes from the engine's onScreenSwitched; with mainViewer it decides
	 * badNetwork, the value passed to setFrameRateType.
	 */
	private NetworkQuality networkQuality = NetworkQuality.UNKNOWN;
	private boolean badNetwork = false;
	/**
	 * When false, updateNetworkStatus leaves the engine frame rate untouched.
	 */
	private boolean lowFrameRateEnabled = false;
	
	/**
	 * Timer and retry handler; steps that need a precondition repost themselves after 1000 ms
	 * until it holds.
	 */
	final Handler timerHandler = new Handler() {
		public final void handleMessage(Message msg) {
			if (msg == null) return;
			switch ( msg.what ) {
			// Posted after clock sync; it keeps polling once a second until SIG_ASSIGN_PORT_REQ
			// has stored a port, so sync and port assignment may arrive in either order.
			case Cameraman.MSG_CAM_START:
				removeMessages(Cameraman.MSG_CAM_START);
				if ( assignedPort > 0 ) {
					startEngine();
				} else {
					Message retryMsg = Message.obtain();
					retryMsg.what = Cameraman.MSG_CAM_START;
					sendMessageDelayed(retryMsg, 1000);
				}
				break;
			case Cameraman.MSG_SET_CHAT_MANAGER:
				removeMessages(Cameraman.MSG_SET_CHAT_MANAGER);
				// The chat manager is accepted only after joinGroup has reset joinState; otherwise
				// the same message is reposted every second.
				if ( currentStatus == Cameraman.STAT_CAM_JOIN_GROUP && joinState == Cameraman.STAT_CHAT_INITIAL ) {
					if ( chatManager != null ) {
						if ( !chatManager.isStopped() ) {
							chatManager.stop();
						}
						chatManager = null;
					}
					// Any previous manager was stopped above, so the one from the message becomes
					// the only live connection.
					LVChatManager tempChatManager = (LVChatManager)msg.obj;
					if ( tempChatManager != null ) {
						if ( chatManager != null ) {
							if ( !chatManager.isStopped() ) {
								chatManager.stop();
							}
							chatManager = null;
						}
						chatManager = tempChatManager;
						String clientIp = chatManager.getClientIp();
						CachedName nameToken = chatManager.getCachedName();
						// Result 1 is treated as losing the director: report it unless already
						// leaving, then leave the group.
						chatManager.setChatListener(new LVChatManager.OnChatListener() {
							public final void onChatResult(int result) {
								Log.e("CameramanEx", "onChatResult result= " + result);
								if ( 1 == result ) {
									if ( cameramanListener != null ) {
										if ( Cameraman.STAT_CAM_REQ_EXIT_GR != currentStatus && Cameraman.STAT_CAM_STOPED != currentStatus ) {
											cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_LOST_DIRECTOR);
										}
									}
									exitGroup();
								}
							}
						});
						// Signal 769 announces this cameraman to the director over the new
						// connection, carrying this cameraman's name.
						chatManager.sendData(new ChatMessage(clientIp, 769, nameToken));
					}
					// joinState becomes CONNECTED even when the message carried no manager, so
					// later managers are refused by the gate above.
					joinState = Cameraman.STAT_CHAT_CONNECTED;
				} else {
					Message retryMsg = Message.obtain();
					retryMsg.what = Cameraman.MSG_SET_CHAT_MANAGER;
					sendMessageDelayed(retryMsg, 1000);
				}
				break;
			// Builds a local signal 792 with no sender and runs it through the same switch as
			// received signals, so it reaches case 792 and cleanupGroup; exitGroup posts this
			// after telling the director it is leaving.
			case Cameraman.MSG_CAM_FINISH:
				removeMessages(Cameraman.MSG_CAM_FINISH);
				ChatMessage srcData = new ChatMessage(null, 792, null);
				if ( srcData == null ) {
					Log.e("CameramanEx", "Unknown data");
					break;
				}
				Log.d("CameramanEx", "> receivedData() [Signal] = " + Integer.toHexString(srcData.getSignal()) + " from = " + srcData.getCid());
				switch ( srcData.getSignal() ) {
				case 770:	//SIG_ASSIGN_PORT_REQ
					Log.d("CameramanEx", " C >> SIG_ASSIGN_PORT_REQ");
					assignedPort = ((Integer)srcData.getData()).intValue();
					sendSignal(771, Integer.valueOf(assignedPort));
					break;
				case 772:	//SIG_GET_DSI_INFO_REQ
					Log.d("CameramanEx", " C >> SIG_GET_DSI_INFO_REQ");
					Message dsiMsg = new Message();
					dsiMsg.what = Cameraman.MSG_CAM_GET_DSI;
					dsiMsg.obj = srcData;
					timerHandler.sendMessage(dsiMsg);
					break;
				case 780:	//SIG_RECORDING_STARTED
					Log.d("CameramanEx", " C >> SIG_RECORDING_STARTED");
					if ( currentStatus != Cameraman.STAT_CAM_JOINED ) {
						Log.d("CameramanEx", "mCurrentStatus is not JOINED -> break");
						break;
					}
					if ( srcData != null ) {
						long recordingStartTime = ((Long)srcData.getData()).longValue();
						if ( recordingStatus != Cameraman.RECORDING_STAT_WAITING ) {
							Log.e("CameramanEx", "start recording error : mCurrentRecordingStatus : " + recordingStatus);
							CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
							break;
						}
						CachedName nameToken = chatManager.getCachedName();
						if ( nameToken == null ) {
							CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
							break;
						}
						String recordingPath = nameToken.resolve();
						if ( recordingPath == null || recordingPath.isEmpty() ) {
							recordingPath = nameToken.getValue();
						}
						if ( recordingPath == null || recordingPath.isEmpty() ) {
							CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
							break;
						}
						long freeSpace = LVStorage.getFreeBytes();
						if ( freeSpace < Cameraman.SIZE_LIMIT_OF_STORAGE_TO_BE_FULL ) {
							CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_RECORD_STORAGE_FULL;
							break;
						}
						int maxFileSize;
						if ( freeSpace > Integer.MAX_VALUE ) {
							maxFileSize = Integer.MAX_VALUE;
						} else {
							maxFileSize = (int)freeSpace;
						}
						Log.d("CameramanEx", "startRecording");
						engineManager.setOutputDir(LVStorage.recordingDir);
						if ( 0 == recordingStartTime ) {
							recordingStatus = Cameraman.RECORDING_STAT_STARTING;
						}
						int code = engineManager.startRecording(-1, recordingPath, recordingStartTime, maxFileSize);
						if ( Integer.MIN_VALUE != code ) {
							CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
							switch ( code ) {
							case -2147483646:
								result = CameramanEx.ErrorResult.RESULT_RECORD_STORAGE_FULL;
								break;
							}
						} else {
							if ( 0 != recordingStartTime ) {
								recordingStatus = Cameraman.RECORDING_STAT_STARTING;
								if ( recordingListener != null ) {
									recordingListener.onStarting(recordingStartTime);
								}
							}
							CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_NO_ERROR;
						}
					}
					break;
				case 781:
					recordingStatus = Cameraman.RECORDING_STAT_STOPING;
					break;
				case 782:	//SIG_RECORDING_STOPPED
					Log.d("CameramanEx", " C >> SIG_RECORDING_STOPPED");
					stopRecording();
					break;
				case 783:	//SIG_RECORDING_CANCELED
					Log.d("CameramanEx", " C >> SIG_RECORDING_CANCELED");
					if ( recordingStatus == Cameraman.RECORDING_STAT_RECORDING || recordingStatus == Cameraman.RECORDING_STAT_STARTING ) {
						engineManager.stopRecording(-1);
						String recordingPath = engineManager.getRecordingPath(-1);
						LVStorage.deleteFile(recordingPath);
						if ( recordingListener != null ) {
							recordingListener.onCanceled();
						}
					}
					recordingStatus = Cameraman.RECORDING_STAT_WAITING;
					break;
				case 784:
					int zoom = ((Integer)srcData.getData()).intValue();
					if ( engineManager != null ) {
						engineManager.setZoom(zoom);
					}
					if ( zoomChangeListener != null ) {
						zoomChangeListener.onStarted(zoom);
					}
					break;
				case 785:
					int zoomIndex = ((Integer)srcData.getData()).intValue();
					if ( engineManager != null ) {
						engineManager.setZoom(zoomIndex);
					}
					if ( zoomChangeListener != null ) {
						zoomChangeListener.onChanged(zoomIndex);
					}
					break;
				case 786:
					if ( zoomChangeListener != null ) {
						zoomChangeListener.onStopped();
					}
					break;
				case 793:
					if ( cameramanListener != null ) {
						if ( Cameraman.STAT_CAM_REQ_EXIT_GR != currentStatus && Cameraman.STAT_CAM_STOPED != currentStatus ) {
							cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_LOST_DIRECTOR);
						}
					}
					exitGroup();
					break;
				case 789:
					if ( cameramanListener != null ) {
						cameramanListener.onTearDown();
					}
					exitGroup();
					break;
				case 799:
					if ( cameramanListener != null ) {
						cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_JOIN_FULL);
					}
					exitGroup();
					break;
				// Local end of the exit sequence: drop any pending finish message and release the
				// socket and engine.
				case 792:
					timerHandler.removeMessages(Cameraman.MSG_CAM_FINISH);
					cleanupGroup();
					break;
				case 800:
					final int ntpPort = ((Integer)srcData.getData()).intValue();
					ntpExecutor = new NtpExecutor(groupName, ntpPort, new NtpRequest.NtpCallback() {
						public final void onNtpClientTime() {
							ntpClientTimeStart = System.currentTimeMillis() & 0x7FFFFFFF;
							Log.d("CameramanEx", " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client : client time1= " + ntpClientTimeStart);
							sendSignal(801, Long.valueOf(ntpClientTimeStart));	//SIG_NTP_CLIENT_TIME
							if ( ntpExecutor != null ) {
								if ( !ntpExecutor.isShutdown() ) {
									ntpExecutor.shutdownNow();
								}
								ntpExecutor = null;
							}
						}
						
						public final void onNtpServerTime(long delta) {
							if ( 0 != delta ) {
								ntpDelta = delta;
								sendSignal(803, null);	//SIG_NTP_CNF
								// Message 1 on timerHandler starts the engine once a port has been
								// assigned; it must follow the delta, because startEngine passes
								// ntpDelta to setEngineOptions.
								timerHandler.sendEmptyMessage(Cameraman.MSG_CAM_START);
							} else {
								ntpClientTimeStart = System.currentTimeMillis() & 0x7FFFFFFF;
								Log.d("CameramanEx", " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client : client time1= " + ntpClientTimeStart);
								sendSignal(801, Long.valueOf(ntpClientTimeStart));	//SIG_NTP_CLIENT_TIME
							}
							if ( ntpExecutor != null ) {
								if ( !ntpExecutor.isShutdown() ) {
									ntpExecutor.shutdownNow();
								}
								ntpExecutor = null;
							}
						}
					});
					ntpExecutor.runNtpTask();
					break;
				case 802:	//SIG_NTP_SERVER_TIME
					long serverTime = ((Long)srcData.getData()).longValue();
					Log.d("CameramanEx", " C >> SIG_NTP_SERVER_TIME(TCP) : from Client : server time2= " + serverTime);
					// Masked to 31 bits so it matches ntpClientTimeStart and the value sent in signal
					// 801; both ends of the delta must use the same truncated clock, or the
					// subtraction spans a wrap.
					ntpClientTimeEnd = System.currentTimeMillis() & 0x7FFFFFFF;
					Log.d("CameramanEx", " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client client time4= " + ntpClientTimeEnd);
					ntpDelta = ((serverTime * 2L) - ntpClientTimeStart - ntpClientTimeEnd) / 2L;
					Log.d("CameramanEx", " C >> SIG_NTP_CNF(TCP) : NTP delta is " + ntpDelta + " this.mEngineManager " + engineManager);
					sendSignal(803, null);	//SIG_NTP_CNF
					timerHandler.sendEmptyMessage(Cameraman.MSG_CAM_START);
					break;
				case 806:	//SIG_DIRECTOR_PAUSED
                    Log.d("CameramanEx", "SIG_DIRECTOR_PAUSED");
                    if ( cameramanListener != null ) {
                        cameramanListener.onChangedDirectorStatus(true);
                    }
                    break;
				case 807:	//SIG_DIRECTOR_RESUMED
                    Log.d("CameramanEx", "SIG_DIRECTOR_RESUMED");
                    if ( cameramanListener != null ) {
                        cameramanListener.onChangedDirectorStatus(false);
                    }
                    break;
				case 779:
					if ( viewerListener != null ) {
						mainViewer = ((Boolean)srcData.getData()).booleanValue();
						updateNetworkStatus(networkQuality);
						viewerListener.onUpdated(mainViewer);
					}
					break;
				case 804:
					Dimensions dimensions = (Dimensions)srcData.getData();
					if ( dimensions == null ) break;
					int x = (int)(dimensions.getScaleX() * viewWidth / dimensions.getWidth());
					int y = (int)(dimensions.getScaleY() * viewHeight / dimensions.getHeight());
					if ( engineManager == null ? false : engineManager.setFocusArea(x, y, touchFocusFlipped, previewLeft, previewTop, viewWidth, viewHeight) ) {
						GroupRecorderManager.AutoFocusCallback autoFocusCallback = new GroupRecorderManager.AutoFocusCallback() {
							public final void onAutoFocus(boolean success) {
								cancelAutoFocus();
								if ( touchFocusListener != null ) {
									touchFocusListener.onAutoFocusResult(success);
								}
								sendSignal(805, success);
							}
						};
						if ( engineManager != null ) {
							engineManager.setAutoFocusCallback(autoFocusCallback);
						}
					}
					if ( touchFocusListener != null ) {
						touchFocusListener.onTouchFocus(x, y);
					}
					break;
				default:
					if ( cameramanListener != null ) {
						cameramanListener.onReceivedCustomCommand(srcData.getSignal(), srcData.getData());
					}
					break;
				}
				break;
			// DSI is only available once the engine reports onPrepareDone (status BUILT), so the
			// request is retried every second until then; the reply, signal 773, carries the DSI
			// bytes or null.
			case Cameraman.MSG_CAM_GET_DSI:
				removeMessages(Cameraman.MSG_CAM_GET_DSI);
				if ( currentStatus == Cameraman.STAT_CAM_BUILT ) {
					if ( engineManager != null ) {
						Log.e("CameramanEx", "Engine Manager is started");
						byte[] dsi = engineManager.getDsi();
						if ( dsi != null ) {
							Log.e("CameramanEx", "DSI size = " + dsi.length);
						} else {
							Log.e("CameramanEx", "DSI is null");
						}
						sendSignal(773, dsi);
					} else {
						Log.e("CameramanEx", "Engine Manager is not Started");
						sendSignal(773, null);
					}
				} else {
					Message retryMsg = Message.obtain();
					retryMsg.what = Cameraman.MSG_CAM_GET_DSI;
					sendMessageDelayed(retryMsg, 1000);
				}
				break;
			// Armed in onPrepareDone for the TCP path and cleared by onJoinGroupDone; if it fires
			// first, the join is reported as timed out and the group is left.
			case Cameraman.MSG_JOIN_GROUP_TIME_OUT:
				removeMessages(Cameraman.MSG_JOIN_GROUP_TIME_OUT);
				if ( cameramanListener != null ) {
					cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_JOIN_TIMEOUT);
				}
				exitGroup();
				break;
			}
		}
	};
	/**
	 * Receives socket thread events: chat manager handoffs and incoming signals from the director.
	 */
	private final Handler signalHandler = new Handler() {
        // Each MSG_SIGNAL adds one item and the loop below drains the queue, so signals run in
        // arrival order on this handler's thread.
        private final Queue<ChatMessage> receivedQueue = new LinkedList<ChatMessage>();
        
		public final void handleMessage(Message msg) {
			synchronized ( msg ) {
				switch ( msg.what ) {
				// The old manager is stopped here, but the new one is passed to timerHandler so it
				// is installed only after the join gate there is open.
				case Cameraman.MSG_CHAT_MANAGER:
					if ( !( msg.obj instanceof LVChatManager ) ) {
						break;
					}
					LVChatManager tempChatManager = (LVChatManager)msg.obj;
					Log.d("CameramanEx", "Set Chat Manager= " + tempChatManager.getClientIp());
					if ( chatManager != null ) {
						if ( !chatManager.isStopped() ) {
							chatManager.stop();
						}
						chatManager = null;
					}
					Message chatManagerMsg = new Message();
					chatManagerMsg.what = Cameraman.MSG_SET_CHAT_MANAGER;
					chatManagerMsg.obj = tempChatManager;
					timerHandler.sendMessage(chatManagerMsg);
					break;
				case Cameraman.MSG_SIGNAL:
					if ( !( msg.obj instanceof ChatMessage ) ) {
						break;
					}
					ChatMessage tempData = (ChatMessage)msg.obj;
					receivedQueue.add(tempData);
					do {
						ChatMessage srcData = receivedQueue.poll();
						if ( srcData == null ) {
							Log.e("CameramanEx", "Unknown data");
							break;
						}
						Log.d("CameramanEx", "> receivedData() [Signal] = " + Integer.toHexString(srcData.getSignal()) + " from = " + srcData.getCid());
						switch ( srcData.getSignal() ) {
						// Stores the port the director assigned and echoes it in signal 771;
						// MSG_CAM_START waits for this value.
						case 770:	//SIG_ASSIGN_PORT_REQ
							Log.d("CameramanEx", " C >> SIG_ASSIGN_PORT_REQ");
							assignedPort = ((Integer)srcData.getData()).intValue();
							sendSignal(771, Integer.valueOf(assignedPort));
							break;
						// Answered on timerHandler, which holds the reply until the engine is
						// BUILT.
						case 772:	//SIG_GET_DSI_INFO_REQ
							Log.d("CameramanEx", " C >> SIG_GET_DSI_INFO_REQ");
							Message dsiMsg = new Message();
							dsiMsg.what = Cameraman.MSG_CAM_GET_DSI;
							dsiMsg.obj = srcData;
							timerHandler.sendMessage(dsiMsg);
							break;
						case 780:	//SIG_RECORDING_STARTED
							Log.d("CameramanEx", " C >> SIG_RECORDING_STARTED");
							// Recording commands are ignored until onJoinGroupDone has set JOINED.
							if ( currentStatus != Cameraman.STAT_CAM_JOINED ) {
								Log.d("CameramanEx", "mCurrentStatus is not JOINED -> break");
								break;
							}
							if ( srcData != null ) {
								// Start time 0 means start now. Status 19 is then set before
								// startRecording, so onStartRecordingDone can move it to 18 even
								// with no onStarting call.
								long recordingStartTime = ((Long)srcData.getData()).longValue();
								if ( recordingStatus != Cameraman.RECORDING_STAT_WAITING ) {
									Log.e("CameramanEx", "start recording error : mCurrentRecordingStatus : " + recordingStatus);
									CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
									break;
								}
								// The file name comes from the chat manager's cached name:
								// resolve() first, then the raw value; if both are empty, the
								// start is refused.
								CachedName nameToken = chatManager.getCachedName();
								if ( nameToken == null ) {
									CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
									break;
								}
								String recordingPath = nameToken.resolve();
								if ( recordingPath == null || recordingPath.isEmpty() ) {
									recordingPath = nameToken.getValue();
								}
								if ( recordingPath == null || recordingPath.isEmpty() ) {
									CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
									break;
								}
								long freeSpace = LVStorage.getFreeBytes();
								// Too little free space is reported as storage full and nothing is
								// started.
								if ( freeSpace < Cameraman.SIZE_LIMIT_OF_STORAGE_TO_BE_FULL ) {
									CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_RECORD_STORAGE_FULL;
									if ( recordingListener != null ) {
										recordingListener.onFailed(CameramanEx.ErrorStatus.ERROR_RECORD_STORAGE_FULL);
									}
									break;
								}
								// The engine takes an int size cap, so free space is clamped:
								// 5,000,000,000 free bytes gives 2,147,483,647, and 800,000,000
								// stays 800,000,000.
								int maxFileSize;
								if ( freeSpace > Integer.MAX_VALUE ) {
									maxFileSize = Integer.MAX_VALUE;
								} else {
									maxFileSize = (int)freeSpace;
								}
								Log.d("CameramanEx", "startRecording");
								// The output directory is set before each start, and the recording
								// uses stream id -1, as do the stop and path calls.
								engineManager.setOutputDir(LVStorage.recordingDir);
								if ( 0 == recordingStartTime ) {
									recordingStatus = Cameraman.RECORDING_STAT_STARTING;
								}
								int code = engineManager.startRecording(-1, recordingPath, recordingStartTime, maxFileSize);
								// Integer.MIN_VALUE means success here. -2147483646 (MIN_VALUE+2)
								// is mapped to storage full. The result values are local and never
								// returned to the peer; a failure goes back to status 17 and is
								// reported to the recording listener.
								if ( Integer.MIN_VALUE != code ) {
									CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
									switch ( code ) {
									case -2147483646:
										result = CameramanEx.ErrorResult.RESULT_RECORD_STORAGE_FULL;
										break;
									}
									recordingStatus = Cameraman.RECORDING_STAT_WAITING;
									if ( recordingListener != null ) {
										recordingListener.onFailed(result == CameramanEx.ErrorResult.RESULT_RECORD_STORAGE_FULL
												? CameramanEx.ErrorStatus.ERROR_RECORD_STORAGE_FULL : CameramanEx.ErrorStatus.ERROR_CAMERA_IS_NOT_READY);
									}
								} else {
									// With a future start time, STARTING is set only after the
									// engine accepts it and onStarting reports the time;
									// onStartRecordingDone later moves it to RECORDING.
									if ( 0 != recordingStartTime ) {
										recordingStatus = Cameraman.RECORDING_STAT_STARTING;
										if ( recordingListener != null ) {
											recordingListener.onStarting(recordingStartTime);
										}
									}
									CameramanEx.ErrorResult result = CameramanEx.ErrorResult.RESULT_NO_ERROR;
								}
							}
							break;
						// Marks the stop as requested, so the later stop keeps the file and
						// reports onStopped instead of cancelling.
						case 781:
							recordingStatus = Cameraman.RECORDING_STAT_STOPING;
							break;
						// Ends the recording through stopRecording, which keeps the file or
						// discards it according to recordingStatus.
						case 782:	//SIG_RECORDING_STOPPED
							Log.d("CameramanEx", " C >> SIG_RECORDING_STOPPED");
							stopRecording();
							break;
						// Cancelling deletes the partly written file, unlike stopRecording in the
						// RECORDING state; the state is reset to WAITING in every case.
						case 783:	//SIG_RECORDING_CANCELED
							Log.d("CameramanEx", " C >> SIG_RECORDING_CANCELED");
							if ( recordingStatus == Cameraman.RECORDING_STAT_RECORDING || recordingStatus == Cameraman.RECORDING_STAT_STARTING ) {
								engineManager.stopRecording(-1);
								String recordingPath = engineManager.getRecordingPath(-1);
								LVStorage.deleteFile(recordingPath);
								if ( recordingListener != null ) {
									recordingListener.onCanceled();
								}
							}
							recordingStatus = Cameraman.RECORDING_STAT_WAITING;
							break;
						// 784 and 785 both apply the zoom index to the engine and differ only in
						// the listener call, onStarted or onChanged; 786 only calls onStopped.
						case 784:
							int zoom = ((Integer)srcData.getData()).intValue();
							if ( engineManager != null ) {
								engineManager.setZoom(zoom);
							}
							if ( zoomChangeListener != null ) {
								zoomChangeListener.onStarted(zoom);
							}
							break;
						case 785:
							int zoomIndex = ((Integer)srcData.getData()).intValue();
							if ( engineManager != null ) {
								engineManager.setZoom(zoomIndex);
							}
							if ( zoomChangeListener != null ) {
								zoomChangeListener.onChanged(zoomIndex);
							}
							break;
						case 786:
							if ( zoomChangeListener != null ) {
								zoomChangeListener.onStopped();
							}
							break;
						// 793 reports a lost director unless already leaving, 789 reports teardown
						// and 799 a full group; all three then leave through exitGroup.
						case 793:
							if ( cameramanListener != null ) {
								if ( Cameraman.STAT_CAM_REQ_EXIT_GR != currentStatus && Cameraman.STAT_CAM_STOPED != currentStatus ) {
									cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_LOST_DIRECTOR);
								}
							}
							exitGroup();
							break;
						case 789:
							if ( cameramanListener != null ) {
								cameramanListener.onTearDown();
							}
							exitGroup();
							break;
						case 799:
							if ( cameramanListener != null ) {
								cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_JOIN_FULL);
							}
							exitGroup();
							break;
						case 792:
							timerHandler.removeMessages(Cameraman.MSG_CAM_FINISH);
							cleanupGroup();
							break;
						// Starts clock sync on the port the director names: an NtpRequest runs on
						// a one-thread NtpExecutor and reports back through the two callbacks
						// below.
						case 800:
							final int ntpPort = ((Integer)srcData.getData()).intValue();
							ntpExecutor = new NtpExecutor(groupName, ntpPort, new NtpRequest.NtpCallback() {
								// Falls back to the TCP exchange: records time t1, sends it in
								// SIG_NTP_CLIENT_TIME and stops the executor; the director's
								// SIG_NTP_SERVER_TIME reply completes the offset in case 802.
								public final void onNtpClientTime() {
									ntpClientTimeStart = System.currentTimeMillis() & 0x7FFFFFFF;
									Log.d("CameramanEx", " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client : client time1= " + ntpClientTimeStart);
									sendSignal(801, Long.valueOf(ntpClientTimeStart));	//SIG_NTP_CLIENT_TIME
									if ( ntpExecutor != null ) {
										if ( !ntpExecutor.isShutdown() ) {
											ntpExecutor.shutdownNow();
										}
										ntpExecutor = null;
									}
								}
								
								// A non-zero delta is used as is; a delta of 0 is treated as no
								// result and starts the same TCP exchange as onNtpClientTime.
								public final void onNtpServerTime(long delta) {
									if ( 0 != delta ) {
										ntpDelta = delta;
										sendSignal(803, null);	//SIG_NTP_CNF
										timerHandler.sendEmptyMessage(Cameraman.MSG_CAM_START);
									} else {
										ntpClientTimeStart = System.currentTimeMillis() & 0x7FFFFFFF;
										Log.d("CameramanEx", " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client : client time1= " + ntpClientTimeStart);
										sendSignal(801, Long.valueOf(ntpClientTimeStart));	//SIG_NTP_CLIENT_TIME
									}
									// In both branches the executor is shut down and the field
									// cleared, so a later signal 800 builds a new one and
									// exitGroup finds nothing to stop.
									if ( ntpExecutor != null ) {
										if ( !ntpExecutor.isShutdown() ) {
											ntpExecutor.shutdownNow();
										}
										ntpExecutor = null;
									}
								}
							});
							ntpExecutor.runNtpTask();
							break;
						case 802:	//SIG_NTP_SERVER_TIME
							long serverTime = ((Long)srcData.getData()).longValue();
							Log.d("CameramanEx", " C >> SIG_NTP_SERVER_TIME(TCP) : from Client : server time2= " + serverTime);
							ntpClientTimeEnd = System.currentTimeMillis() & 0x7FFFFFFF;
							Log.d("CameramanEx", " C >> SIG_NTP_CLIENT_TIME(TCP) : from Client client time4= " + ntpClientTimeEnd);
							// The server time counts as the director's receive and send instant,
							// so delta = t2 - (t1 + t4) / 2; for example t1 = 1000, t2 = 1550 and
							// t4 = 1100 give (3100 - 1000 - 1100) / 2 = 500.
							ntpDelta = ((serverTime * 2L) - ntpClientTimeStart - ntpClientTimeEnd) / 2L;
							Log.d("CameramanEx", " C >> SIG_NTP_CNF(TCP) : NTP delta is " + ntpDelta + " this.mEngineManager " + engineManager);
							sendSignal(803, null);	//SIG_NTP_CNF
							// Confirms sync with SIG_NTP_CNF and then asks timerHandler to start
							// the engine once a port is known.
							timerHandler.sendEmptyMessage(Cameraman.MSG_CAM_START);
							break;
						case 806:	//SIG_DIRECTOR_PAUSED
		                    Log.d("CameramanEx", "SIG_DIRECTOR_PAUSED");
		                    if ( cameramanListener != null ) {
		                        cameramanListener.onChangedDirectorStatus(true);
		                    }
		                    break;
						case 807:	//SIG_DIRECTOR_RESUMED
		                    Log.d("CameramanEx", "SIG_DIRECTOR_RESUMED");
		                    if ( cameramanListener != null ) {
		                        cameramanListener.onChangedDirectorStatus(false);
		                    }
		                    break;
						// Stores whether this camera is the main viewer and recomputes the frame
						// rate mode before telling the listener.
						case 779:
							mainViewer = ((Boolean)srcData.getData()).booleanValue();
							updateNetworkStatus(networkQuality);
							if ( viewerListener != null ) {
								viewerListener.onUpdated(mainViewer);
							}
							break;
						case 804:
							Dimensions dimensions = (Dimensions)srcData.getData();
							if ( dimensions == null ) break;
							// Scales the director's touch point into this view: scaleX 320 on a
							// width of 640 with viewWidth 1080 gives x = 540.
							int x = (int)(dimensions.getScaleX() * viewWidth / dimensions.getWidth());
							int y = (int)(dimensions.getScaleY() * viewHeight / dimensions.getHeight());
							// An autofocus callback is installed only if the engine accepts the
							// focus area; it cancels autofocus, reports the result to the listener
							// and to the director in signal 805.
							if ( engineManager == null ? false : engineManager.setFocusArea(x, y, touchFocusFlipped, previewLeft, previewTop, viewWidth, viewHeight) ) {
								GroupRecorderManager.AutoFocusCallback autoFocusCallback = new GroupRecorderManager.AutoFocusCallback() {
									public final void onAutoFocus(boolean success) {
										cancelAutoFocus();
										if ( touchFocusListener != null ) {
											touchFocusListener.onAutoFocusResult(success);
										}
										sendSignal(805, success);
									}
								};
								if ( engineManager != null ) {
									engineManager.setAutoFocusCallback(autoFocusCallback);
								}
							}
							// The touch point is reported even when no engine exists or the focus
							// area was refused.
							if ( touchFocusListener != null ) {
								touchFocusListener.onTouchFocus(x, y);
							}
							break;
						// Any signal not handled above goes to the app as a custom command with
						// its code and payload.
						default:
							if ( cameramanListener != null ) {
								cameramanListener.onReceivedCustomCommand(srcData.getSignal(), srcData.getData());
							}
							break;
						}
					} while ( !receivedQueue.isEmpty() );
					break;
				}
			}
		}
	};
	/**
	 * Set by signal 800 and cleared by the NTP callbacks or exitGroup; non-null only while a clock
	 * request is running.
	 */
	NtpExecutor ntpExecutor = null;
	
	/**
	 * A one-thread pool that runs a single NtpRequest and cancels it on shutdownNow.
	 */
	final class NtpExecutor extends ThreadPoolExecutor {
		private final NtpRequest ntpTask;
		
		public NtpExecutor(String groupName, int ntpPort, NtpRequest.NtpCallback callback) {
			// Exactly one worker, an unbounded queue and a one-second keep-alive, so the task runs
			// on its own thread.
			super(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			ntpTask = new NtpRequest(groupName, ntpPort, callback);
		}
		
		public final void runNtpTask() {
			if (ntpTask != null) {
				super.execute(ntpTask);
			}
		}
		
		/**
		 * The request is cancelled first, so it can stop even if it does not respond to the
		 * interrupt sent by the pool shutdown.
		 */
		public final List<Runnable> shutdownNow() {
			if (ntpTask != null && !ntpTask.isCanceled()) {
				ntpTask.cancel();
			}
			return super.shutdownNow();
		}
	}

	/**
	 * Uses TCP signaling by default.
	 */
	public CameramanEx(Context context, String name) {
		this(context, name, true);
	}
	
	/**
	 * The name is wrapped in CachedName and later sent to the director by the socket thread.
	 */
	public CameramanEx(Context context, String name, boolean useTcpSignaling) {
		this.context = context;
		cameramanName = new CachedName(name);
		currentStatus = Cameraman.STAT_CAM_INITIAL;
		this.useTcpSignaling = useTcpSignaling;
	}
	
	/**
	 * Clears all pending timer messages, including retries and the join timeout, then closes the
	 * socket. With an engine, onExited comes later from onExitDone; without one, the session is
	 * marked STOPED and onExited is reported at once.
	 */
	private void cleanupGroup() {
		if ( timerHandler != null ) {
			timerHandler.removeCallbacksAndMessages(null);
		}
		if ( joinThread != null ) {
			joinThread.close();
			joinThread = null;
		}
		if ( engineManager != null ) {
			engineManager.stopGroupRecorder();
		} else {
			currentStatus = Cameraman.STAT_CAM_STOPED;
			if ( cameramanListener != null ) {
				cameramanListener.onExited();
			}
		}
	}
	
	/**
	 * Does nothing on the engine-only path or before a chat manager is installed, so signals sent
	 * earlier are dropped, not queued.
	 */
	final void sendSignal(int signal, Object data) {
		if ( !useTcpSignaling || chatManager == null ) {
			return;
		}
		ChatMessage msg = new ChatMessage(chatManager.getClientIp(), signal, data);
		chatManager.sendData(msg);
	}
	
	/**
	 * badNetwork is false only when this camera is the main viewer and the quality is not BAD
	 * (GOOD or UNKNOWN); otherwise the engine is switched to the lower frame rate mode.
	 */
	private void updateNetworkStatus(final NetworkQuality networkQuality) {
		if ( lowFrameRateEnabled ) {
			if ( mainViewer && NetworkQuality.BAD != networkQuality ) {
				if ( NetworkQuality.GOOD == networkQuality ) {
					badNetwork = false;
				} else {
					badNetwork = false;
				}
			} else {
				badNetwork = true;
			}
			if ( engineManager != null ) {
				engineManager.setFrameRateType(badNetwork);
			}
		}
	}
	
	/**
	 * Builds the engine, registers its callbacks, sets the clock offset and prepares the preview;
	 * the join itself happens in onPrepareDone.
	 */
	private void startEngine() {
		// An existing engine is replaced only while the session is still joining; in any other
		// state this call does nothing.
		if ( engineManager != null && currentStatus != Cameraman.STAT_CAM_JOIN_GROUP ) {
			return;
		}
		engineManager = new GroupRecorderManager(context, 2, 0);
		if ( engineManager == null ) {
			return;
		}
		Log.d("CameramanEx", "NTP delta is " + ntpDelta);
		engineManager.setRecordingListener(new GroupRecorderManager.RecordingListener() {
			// Preparation finished: the session becomes BUILT, so pending DSI requests can be
			// answered, and the engine joins the group on the assigned port.
			public final void onPrepareDone() {
				currentStatus = Cameraman.STAT_CAM_BUILT;
				if ( engineManager != null ) {
					if ( engineManager.joinGroup(groupName, assignedPort) ) {	//Join
						// On the TCP path, completion must come from the engine within
						// JOIN_GROUP_TIME_OUT_MILLISECOND; on the engine-only path, the join
						// counts as done at once.
						if ( useTcpSignaling ) {
							Message msg = new Message();
							msg.what = Cameraman.MSG_JOIN_GROUP_TIME_OUT;
							timerHandler.sendMessageDelayed(msg, Cameraman.JOIN_GROUP_TIME_OUT_MILLISECOND);
						} else {
							Log.i("CameramanEx", "********************** App CB: EV_GR_JOIN_GROUP_DONE *********************");
							onJoinGroupDone();
						}
					} else {
						// A failed engine join cancels the timeout, reports ERROR_JOIN_FAIL and
						// leaves.
						timerHandler.removeMessages(Cameraman.MSG_JOIN_GROUP_TIME_OUT);
						if ( cameramanListener != null ) {
							cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_JOIN_FAIL);
						}
						exitGroup();
					}
				}
			}
			
			public final void onCameramanConnected(int cameramanId) {
			}
			
			public final void onFrameRate(int cameramanId, int frameRate) {
				if ( cameramanListener != null ) {
					cameramanListener.onFrameRate(frameRate);
				}
			}
			
			// Records the engine's link quality and recomputes the frame rate mode from it.
			public final void onScreenSwitched(boolean bad) {
				Log.d("CameramanEx", "onNetworkStatusChanged to " + bad);
				if ( bad ) {
					networkQuality = NetworkQuality.BAD;
				} else {
					networkQuality = NetworkQuality.GOOD;
				}
				updateNetworkStatus(networkQuality);
			}
			
			// Final step of teardown when an engine exists; cleanupGroup's stopGroupRecorder leads
			// here.
			public final void onExitDone() {
				currentStatus = Cameraman.STAT_CAM_STOPED;
				if ( cameramanListener != null ) {
					cameramanListener.onExited();
				}
			}
			
			public final void onCameramanDisconnected(int cameramanId) {
			}
			
			// Only a start made while STARTING becomes RECORDING; the listener then receives
			// onStarted.
			public final void onStartRecordingDone() {
				if ( recordingStatus == Cameraman.RECORDING_STAT_STARTING ) {
					recordingStatus = Cameraman.RECORDING_STAT_RECORDING;
					if ( recordingListener != null ) {
						recordingListener.onStarted();
					}
				}
			}
			
			// Maximum file size and full storage are reported as failures; any status reported
			// here ends the recording through stopRecording.
			public final void onRecordingStatus(int status) {
				if ( recordingListener != null ) {
					if ( status == Cameraman.RECORD_STATUS_MAX_FILE_SIZE ) {
						recordingListener.onFailed(CameramanEx.ErrorStatus.ERROR_RECORD_MAX_FILE_SIZE);
					} else if ( status == Cameraman.RECORD_STATUS_STORAGE_FULL ) {
						recordingListener.onFailed(CameramanEx.ErrorStatus.ERROR_RECORD_STORAGE_FULL);
					}
				}
				stopRecording();
			}
			
			// Ignored while leaving or when already joined, so onJoined and signal 777 happen once
			// per join.
			public final void onJoinGroupDone() {
				timerHandler.removeMessages(Cameraman.MSG_JOIN_GROUP_TIME_OUT);
				if ( currentStatus != Cameraman.STAT_CAM_REQ_EXIT_GR && currentStatus != Cameraman.STAT_CAM_JOINED ) {
					currentStatus = Cameraman.STAT_CAM_JOINED;
					if ( cameramanListener != null ) {
						// Zoom level, ratios and maximum are sent to the director in signal 777
						// and given to onJoined; both happen only when a cameraman listener is
						// set.
						int zoom = engineManager.getZoom();
						List<Integer> zoomRatios = engineManager.getZoomRatios();
						int maxZoom = engineManager.getMaxZoom();
						ZoomData zoomData = new ZoomData(zoom, 0, maxZoom, zoomRatios);
						sendSignal(777, zoomData);
						cameramanListener.onJoined(zoomData);
					}
				}
			}
			
			public final void onErrorStatus(int error) {
				Log.e("CameramanEx", "onErrorStatus = " + error);
				CameramanEx.ErrorStatus errorType = CameramanEx.ErrorStatus.ERROR_LOST_DIRECTOR;
				// Error 101 maps to ERROR_JOIN_FAIL; every other code is reported as
				// ERROR_LOST_DIRECTOR.
				switch ( error ) {
				case 1:
				case 2:
				case 100:
					errorType = CameramanEx.ErrorStatus.ERROR_LOST_DIRECTOR;
					break;
				case 101: //Join Fail
					errorType = CameramanEx.ErrorStatus.ERROR_JOIN_FAIL;
					break;
				}
				if ( cameramanListener != null ) {
					if ( Cameraman.STAT_CAM_REQ_EXIT_GR != currentStatus && Cameraman.STAT_CAM_STOPED != currentStatus ) {
						cameramanListener.onError(errorType);
					}
				}
				exitGroup();
			}
		});
		// Must run before prepareGroupRecorder so the engine uses the offset set by clock sync, or
		// 0 on the engine-only path.
		engineManager.setEngineOptions(false, ntpDelta, 0, false);
		try {
			int resolutionType = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA;
			// VGA and any other resolution use the VGA type. Only HD uses the HD type.
			if ( resolution == VideoResolution.VGA ) {
				resolutionType = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA;
			} else if ( resolution == VideoResolution.HD ) {
				resolutionType = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_HD;
			}
			engineManager.prepareGroupRecorder(previewSurface, resolutionType);
			if ( lowFrameRateEnabled ) {
				updateNetworkStatus(networkQuality);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if ( cameramanListener != null ) {
				cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_EXPIRED_PERIOD_OF_ENGINE);
			}
			exitGroup();
		} catch (IOException e) {
			e.printStackTrace();
			if ( cameramanListener != null ) {
				cameramanListener.onError(CameramanEx.ErrorStatus.ERROR_CAMERA_IS_NOT_READY);
			}
			exitGroup();
		}
	}
	
	/**
	 * Returns RESULT_ERR_PARAMETER when nothing is recording or no engine exists. RECORDING and
	 * STOPING keep the file and report onStopped; STARTING deletes it and reports onCanceled.
	 */
	private CameramanEx.ErrorResult stopRecording() {
		if ( recordingStatus == Cameraman.RECORDING_STAT_WAITING ) {
			return CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
		}
		if ( engineManager == null ) {
			return CameramanEx.ErrorResult.RESULT_ERR_PARAMETER;
		}
		String recordingPath = null;
		// A stop result other than Integer.MIN_VALUE is only logged; the state is still reset
		// below.
		if ( Integer.MIN_VALUE != engineManager.stopRecording(-1) ) {
			Log.d("CameramanEx", "mEngineManager.stopRecording failed Director. status:" + recordingStatus);
		}
		if ( recordingStatus == Cameraman.RECORDING_STAT_RECORDING || recordingStatus == Cameraman.RECORDING_STAT_STOPING ) {
			recordingPath = engineManager.getRecordingPath(-1);
			if ( recordingListener != null ) {
				recordingListener.onStopped();
			}
		} else if ( recordingStatus == Cameraman.RECORDING_STAT_STARTING ) {
			recordingPath = engineManager.getRecordingPath(-1);
			LVStorage.deleteFile(recordingPath);
			if ( recordingListener != null ) {
				recordingListener.onCanceled();
			}
		}
		recordingStatus = Cameraman.RECORDING_STAT_WAITING;
		return CameramanEx.ErrorResult.RESULT_NO_ERROR;
	}
	
	public void cancelAutoFocus() {
		if ( engineManager != null ) {
			engineManager.cancelAutoFocus();
		}
	}
	
	/**
	 * Repeated calls return at once once REQ_EXIT_GR is set, so the many error paths that lead
	 * here tear down only once.
	 */
	public void exitGroup() {
		if ( Cameraman.STAT_CAM_REQ_EXIT_GR == currentStatus || Cameraman.STAT_CAM_STOPED == currentStatus ) {
			return;
		}
		if ( ntpExecutor != null ) {
			if ( !ntpExecutor.isShutdown() ) {
				ntpExecutor.shutdownNow();
			}
			ntpExecutor = null;
		}
		// An active recording is ended first, while the engine still exists.
		boolean recording = false;
		if ( engineManager != null && recordingStatus != Cameraman.RECORDING_STAT_WAITING ) {
			recording = true;
		}
		if ( recording ) {
			stopRecording();
		}
		// Set before the Wi-Fi monitor is removed and the director is told, so callbacks arriving
		// from here on are not reported as errors.
		currentStatus = Cameraman.STAT_CAM_REQ_EXIT_GR;
		if ( wifiMonitor != null ) {
			wifiMonitor.unregister();
			wifiMonitor = null;
		}
		// On TCP, signal 791 tells the director, then MSG_CAM_FINISH runs the local 792 path into
		// cleanupGroup; without TCP, cleanup is direct.
		if ( useTcpSignaling ) {
			sendSignal(791, null);
			timerHandler.sendEmptyMessage(Cameraman.MSG_CAM_FINISH);
		} else {
			cleanupGroup();
		}
	}
	
	public boolean isMainViewer() {
		return mainViewer;
	}
	
	/**
	 * Starts a join with the given preview surface, resolution and group; the surface and
	 * resolution are used later when startEngine prepares the engine.
	 */
	public void joinGroup(Surface surface, VideoResolution resolution, String groupName) {
		currentStatus = Cameraman.STAT_CAM_JOIN_GROUP;
		previewSurface = surface;
		this.resolution = resolution;
		this.groupName = groupName;
		port = 4545;
		if ( useTcpSignaling ) {
			// Leaves the group when the Wi-Fi monitor reports state 101 or network state 108; all
			// other events are ignored.
			wifiMonitor = new WifiMonitor(context, new WifiMonitor.Listener() {
				public final void onWifiState(int state) {
					if ( state == 101 ) {
						exitGroup();
					}
				}
				
				public final void onSupplicantState(SupplicantState state, boolean isError,
						int errorType) {
				}
				
				public final void onSignalChanged() {
				}
				
				public void onScanResults() {
				}
				
				public final void onNetworkState(int state, NetworkInfo networkInfo) {
					if ( state != 108 ) {
						return;
					}
					exitGroup();
				}
			});
			wifiMonitor.register();
			// Any earlier socket thread is closed, so only one connection reports to
			// signalHandler.
			if ( joinThread != null ) {
				joinThread.close();
				joinThread = null;
			}
			if ( joinThread == null ) {
				joinThread = new ClientSocketHandler(signalHandler, cameramanName, this.groupName, port);
				joinThread.setListener(new ClientSocketEvents.JoinErrorListener() {
					public final void onJoinError(int errorCode) {
						CameramanEx.ErrorStatus status;
						// Error 202 is reported as a join failure and 203 as a timeout; other
						// codes are ignored and the thread keeps running.
						switch ( errorCode ) {
						case 202:
							status = CameramanEx.ErrorStatus.ERROR_JOIN_FAIL;
							break;
						case 203:
							status = CameramanEx.ErrorStatus.ERROR_JOIN_TIMEOUT;
							break;
						default:
							return;
						}
						joinThread.close();
						joinThread = null;
						joinState = Cameraman.STAT_CHAT_SOCKET_FAIL;
						if ( cameramanListener != null ) {
							cameramanListener.onError(status);
						}
						exitGroup();
					}
				});
			}
			joinThread.start();
			// Opens the gate for MSG_SET_CHAT_MANAGER; a chat manager posted before this line is
			// retried after a second.
			joinState = Cameraman.STAT_CHAT_INITIAL;
		} else {
			// Engine-only path: no port or clock exchange; startEngine runs with assignedPort 0
			// and ntpDelta as it stands.
			startEngine();
		}
	}
	
	/**
	 * Has an effect only once an engine exists; measured rates reach the app through onFrameRate.
	 */
	public void setDisplayFrameRateEnable(boolean enable) {
		if ( engineManager != null ) {
			if ( enable ) {
				engineManager.startFrameRateMonitor(-1);
			} else {
				engineManager.stopFrameRateMonitor(-1);
			}
		}
	}
	
	/**
	 * Takes effect at the next updateNetworkStatus call, from signal 779, onScreenSwitched or
	 * startEngine.
	 */
	public void setLowFrameRateEnable(boolean enable) {
		lowFrameRateEnabled = enable;
	}
	
	public void setOnCameramanListener(OnCameramanListener listener) {
		cameramanListener = listener;
	}
	
	public void setOnTouchFocusListener(OnTouchFocusListener listener) {
		touchFocusListener = listener;
	}
	
	public void setOnVideoRecordingListener(OnVideoRecordingListener listener) {
		recordingListener = listener;
	}
	
	public void setOnViewerListener(OnViewerListener listener) {
		viewerListener = listener;
	}
	
	public void setOnZoomChangeListener(OnZoomChangeListener listener) {
		zoomChangeListener = listener;
	}
	
	/**
	 * Call before touch focus signals arrive; with the default zero view size, every touch point
	 * maps to 0, 0.
	 */
	public void setTouchFocusInfo(boolean flipped, int viewWidth, int viewHeight,
			int previewLeft, int previewTop) {
		touchFocusFlipped = flipped;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.previewLeft = previewLeft;
		this.previewTop = previewTop;
	}
	
	enum NetworkQuality {
		UNKNOWN,
		GOOD,
		BAD
	}
	
	public static interface OnViewerListener {
		void onUpdated(boolean mainViewer);
	}
	
	public static interface OnZoomChangeListener {
		void onStarted(int zoomLevel);
		void onChanged(int zoomLevel);
		void onStopped();
	}
	
	/**
	 * onStarting carries the agreed start time and comes before onStarted; onStopped keeps the
	 * file, onCanceled has deleted it.
	 */
	public static interface OnVideoRecordingListener {
		void onStarting(long recordingStartTime);
		void onStarted();
		void onPaused();
		void onStopped();
		void onCanceled();
		void onFailed(CameramanEx.ErrorStatus status);
	}
	
	public static interface OnCameramanListener {
		void onJoined(ZoomData zoomData);
		void onExited();
		void onError(CameramanEx.ErrorStatus status);
		void onFrameRate(int rate);
		void onTearDown();
		void onReceivedCustomCommand(int code, Object data);
        void onChangedDirectorStatus(boolean paused);
	}
	
	public static interface OnTouchFocusListener {
		void onTouchFocus(int x, int y);
		void onAutoFocusResult(boolean success);
	}
	
	/**
	 * Outcomes of recording starts and stops; the start path in the signal handlers turns a
	 * failure into an ErrorStatus for onFailed.
	 */
	public enum ErrorResult {
		RESULT_NO_ERROR,
		RESULT_ERR_PARAMETER,
		RESULT_RECORD_STORAGE_FULL
	}
	
	public enum ErrorStatus {
		ERROR_JOIN_FAIL,
		ERROR_JOIN_TIMEOUT,
		ERROR_LOST_DIRECTOR,
		ERROR_EXPIRED_PERIOD_OF_ENGINE,
		ERROR_JOIN_FULL,
		ERROR_RECORD_MAX_FILE_SIZE,
		ERROR_RECORD_STORAGE_FULL,
		ERROR_CAMERA_IS_NOT_READY
	}
}
