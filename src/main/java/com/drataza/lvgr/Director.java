package com.drataza.lvgr;

import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Director {
	private final Context mContext;

	/**
	 * Hidden settings set by setHiddenSetting; they reach the engine only through setEngineOptions
	 * in the next createGroup.
	 */
	private boolean mHiddenCameraPreview = false;
	private int mHiddenState = 0;
	private boolean mHiddenRecEnable = false;

	// network variables
	private WifiHotspot mWifiHotspot = null;
	/**
	 * Client port for each slot: the cameraman in slot i uses mClientPorts[i]. It starts as three
	 * ports and is replaced by setPortInfo, whose array length also sets mCameramanCount.
	 */
	private int[] mClientPorts;
	/**
	 * Number of slots. It is passed to the GroupRecorderManager constructor, and it is the active
	 * count at which an extra chat connection is turned away with signal 799.
	 */
	private int mCameramanCount;
	/**
	 * Prefix handed to Reflect.withPrefix when the SSID is built and to Reflect.stripPrefix in
	 * getDirectorName; setPrefixSSID replaces it.
	 */
	private String mSsidPrefix = "LVGR-";
	/**
	 * Set by setNetwork. createGroup brings up a hotspot only when this is non-null, and
	 * getDirectorName fills it from the hotspot SSID when it is null.
	 */
	private String mDirectorName;
	private String mPreSharedKey;
	private boolean mIsSecuredNetwork;
	private int mNetworkChannel;

	OnDirectorListener mOnDirectorListener = null;
	private OnTouchFocusListener mOnTouchFocusListener = null;
	OnVideoRecordingListener mOnVideoRecordingListener = null;
	/**
	 * Per-slot connection timeouts, keyed by PORT_BASE plus the slot index; built in the
	 * constructor.
	 */
	private final Handler mConnectionTimeoutHandler;

	// engine manager
	private GroupRecorderManager mEngineManager = null;

	// server thread
	private ServerThread mServerThread = null;
	private int mServerPort;
	private HotspotMonitor mHotspotMonitor = null;

	/**
	 * Slot table of connected cameramen. It stays null until setPortInfo runs, and until then most
	 * methods log and return early.
	 */
	CameramanManager mCameramanInstanceManager = null;

	/**
	 * Timeout message codes are PORT_BASE + slot, so slots 0, 1 and 2 use codes 10, 11 and 12. The
	 * timeout handler recognises only these three codes.
	 */
	private static final int PORT_BASE = 10;
	protected static final String TAG = "Director";

	/**
	 * Stages of the exit chain in mStopEngineHandler, run in the order ADDED check, REMOVED check,
	 * stop engine.
	 */
	private static final int MSG_STOP_ENGINE = 0x0016;
	private static final int MSG_CHECK_CAM_STATUS_ADDED = 0x0014;
	private static final int MSG_CHECK_CAM_STATUS_REMOVED = 0x0015;

	/**
	 * How long, in milliseconds, a cameraman may take to finish the login handshake (15 seconds)
	 * before a teardown is synthesized for it.
	 */
	private static final long MAX_CAM_WAIT = 15000;

	/**
	 * Values used here: 1 after createGroup starts the hotspot, 2 after the hotspot-started event,
	 * 4 during resetHotspot, and 8 when idle. exitGroup and onExitDone reset the hotspot only when
	 * the value is 1 or 2.
	 */
	int mEngineState = 8;
	/**
	 * Values used here: 128 with no group, 16 while the engine prepares, 32 once it is prepared,
	 * and 64 while exiting.
	 */
	int mGroupState = 128;
	/**
	 * Set by the first exitGroup call. While it is true, startRecording, setCameramanSurface and
	 * setTouchFocusArea refuse to work and the hotspot event does not start the server.
	 */
	private boolean mIsExiting = false;
	/**
	 * True while the preview is paused, so that a cameraman joining late is also sent 806.
	 */
	boolean mIsFPPause = false;
	int mRecordingState = Cameraman.RECORDING_STAT_WAITING;

	/**
	 * Free bytes measured by startRecording; onRecordingStatus uses it to tell a storage-full stop
	 * from a file-size-limit stop.
	 */
	long mFreeSize;
	/**
	 * Reserve kept free while recording: 0x1400000 is 20,971,520 bytes (20 MiB). Recording is
	 * refused at or below this amount, and the engine's size cap is the free space minus it.
	 */
	private static final long STORAGE_CHECK = 0x0000000001400000L;

	/**
	 * Hotspot channel and configuration saved by createGroup before it changes them; resetHotspot
	 * restores both.
	 */
	private int mSavedHotspotChannel;

	private WifiConfiguration mWifiConfig = null;

	/**
	 * Receives ServerThread output on the main looper: new chat connections (MSG_CHAT_MANAGER) and
	 * incoming signals (MSG_SIGNAL).
	 */
	private final Handler mChatMessageHandler = new Handler() {
		private final Queue<ChatMessage> queue = new LinkedList<ChatMessage>();

		public void handleMessage(Message msg) {
			if (msg == null) {
				Log.e(TAG, "mChatMessageHandler-handleMessage : msg is null");
				return;
			}

			synchronized(msg) {
				switch(msg.what) {
					case Cameraman.MSG_CHAT_MANAGER :
						if(msg.obj instanceof LVChatManager) {
							LVChatManager chatManager = (LVChatManager) msg.obj;
							Log.d(TAG, "MY_HANDLE> Set Chat Manager= ");

							if (mCameramanInstanceManager == null) {
								Log.e(TAG, "setChatManager : mCameramanInstanceManager is null");
								return;
							}
							// When the chat manager cannot be attached and every slot is active,
							// the client is sent 799. sendData then also removes that cid from the
							// slot table.
							boolean attached = mCameramanInstanceManager.attachChatManager(chatManager);
							if (chatManager != null && !attached && mCameramanInstanceManager.activeCount() == mCameramanCount) {
								String ip = chatManager.getClientIp();
								ChatMessage notify = new ChatMessage(ip, 799, null);
								chatManager.sendData(notify);
							}

							chatManager.setChatListener(new LVChatManager.OnChatListener() {
								@Override
								public void onChatResult(int result) {
									Log.e(TAG, "onChatResult : " + result);
								}
							});
						}
						break;
					case Cameraman.MSG_SIGNAL :
						if(msg.obj instanceof ChatMessage) {
							ChatMessage data = (ChatMessage)msg.obj;
							// Each message is queued and the queue is drained in the same call, so
							// nothing stays queued between messages.
							queue.add(data);
							handleData(queue.poll());
							while(!queue.isEmpty()) {
								handleData(queue.poll());
							}
						}
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Undoes what createGroup did to the network. It stops the server, restores the saved hotspot
	 * configuration and channel, stops the hotspot, and turns Wi-Fi back on if createGroup had
	 * turned it off. It then returns mEngineState to 8 and leaves the group.
	 */
	final void resetHotspot() {
		mEngineState = 4;
		if (mServerThread != null) {
			mServerThread.shutdown();
			mServerThread = null;
		}

		if (mWifiHotspot != null) {
			if (mWifiConfig != null) {
				mWifiHotspot.setConfiguration(mWifiConfig);
				mWifiHotspot.setChannel(mSavedHotspotChannel);
			}

			// The tether flag is set by createGroup when a hotspot was already active. It selects
			// the second argument of applyConfiguration and is cleared here.
			if (1 == Reflect.getTetherFlag()) {
				Reflect.setTetherFlag(0);
				mWifiHotspot.applyConfiguration(mWifiConfig, true);
			} else {
				mWifiHotspot.applyConfiguration(mWifiConfig, false);
			}
			mWifiHotspot.stop();

			// The AP flag means createGroup disabled Wi-Fi, so Wi-Fi is re-enabled and the flag
			// cleared.
			if (1 == Reflect.getApFlag()) {
				mWifiHotspot.setEnabled(true);
				Reflect.setApFlag(0);
			}
		}

		mEngineState = 8;
		leaveGroup();
	}

	/**
	 * Three-stage exit chain started by exitGroup. Stage one waits for cameramen still being added
	 * and then removes all sessions. Stage two waits for those removals to finish. Stage three
	 * tells each cameraman with 793 and stops the engine, whose onExitDone completes the exit.
	 */
	private final Handler mStopEngineHandler = new Handler() {
		public void handleMessage(Message msg) {
			// only runs while the group is exiting
			if (64 != mGroupState) {
				return;
			}
			if (msg == null) {
				Log.e(TAG, "mStopEngineHandler-handlemessage : msg is null");
				return;
			}

			String ip = null;

			switch(msg.what) {
				case MSG_CHECK_CAM_STATUS_ADDED :
					if (mCameramanInstanceManager != null) {
						// While any cameraman is still ADDING, this stage re-posts itself every
						// 100 ms, so sessions are never removed mid-add.
						for (int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
							ip = mCameramanInstanceManager.cidAt(idx);
							if (ip != null) {
								Log.d(TAG, "added cam status = " + mCameramanInstanceManager.getStatus(ip));
								if (mCameramanInstanceManager.hasStatus(ip, CameramanManager.CameramanStatus.ADDING)) {
									mStopEngineHandler.sendEmptyMessageDelayed(MSG_CHECK_CAM_STATUS_ADDED, 100);
									return;
								}
							}
						}
						// A session that the engine agrees to remove is marked REMOVING. When the
						// engine refuses, the slot's status is left unchanged, so the next stage
						// does not wait for it.
						for (int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
							ip = mCameramanInstanceManager.cidAt(idx);
							if (mEngineManager != null) {
								if (!mEngineManager.removeSession(idx)) {
									Log.d(TAG, "> removeCameraman failed ");
								} else {
									mCameramanInstanceManager.setStatus(ip, CameramanManager.CameramanStatus.REMOVING);
								}
							}
						}
					}
					mStopEngineHandler.sendEmptyMessage(MSG_CHECK_CAM_STATUS_REMOVED);
					break;
				case MSG_CHECK_CAM_STATUS_REMOVED :
					if (mCameramanInstanceManager != null) {
						// Polls every 100 ms until no slot is REMOVING. onCameramanDisconnected
						// clears those entries as the engine reports each disconnect.
						for (int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
							ip = mCameramanInstanceManager.cidAt(idx);
							if(ip != null) {
								Log.d(TAG, "Remove cam status = " + mCameramanInstanceManager.getStatus(ip));
								if (mCameramanInstanceManager.hasStatus(ip, CameramanManager.CameramanStatus.REMOVING)) {
									mStopEngineHandler.sendEmptyMessageDelayed(MSG_CHECK_CAM_STATUS_REMOVED, 100);
									return;
								}
							}
						}
					}
					mStopEngineHandler.sendEmptyMessage(MSG_STOP_ENGINE);
					break;
				case MSG_STOP_ENGINE :
					Log.d(TAG, "MSG_STOP_ENGINE");

					if (mCameramanInstanceManager != null) {
						// Sends 793 to every known cameraman before stopping the engine, while the
						// slot table still holds their addresses.
						for (int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
							ip = mCameramanInstanceManager.cidAt(idx);
							if(ip != null) {
								sendData(new ChatMessage(ip, 793, null));
							}
						}
					}
					if (mEngineManager != null) {
						mEngineManager.stopGroupRecorder();
					}
					break;
				default :
					break;
			}
		}
	};

	/**
	 * One executor per slot, created on login (769) and shut down on the NTP confirm (803), on a
	 * repeat login, or when its worker reports failure. There are three entries, so slot indexes
	 * must stay below 3.
	 */
	private final CameramanExecutor[] mExecutor = new CameramanExecutor[3];

	/**
	 * Starts with the three default client ports, no slots and no network settings. setPortInfo
	 * must still be called before cameramen can be tracked.
	 */
	public Director(Context context) {
		this.mServerPort = 0;
		this.mClientPorts = null;
		this.mCameramanCount = 0;

		this.mDirectorName = null;

		this.mPreSharedKey = null;
		this.mIsSecuredNetwork = false;
		this.mNetworkChannel = 0;
		this.mWifiConfig = null;
		this.mSavedHotspotChannel = 0;
		this.mIsWifiChangeChecked = false;

		this.mContext = context;
		this.mServerPort = 0;
		this.mClientPorts = new int[]{8988, 8990, 8992};
		this.mCameramanCount = 0;

		// When a slot's timeout fires, pending copies of that code are removed and a 790 (teardown
		// confirm) for that address is fed to handleData. That drops the session and the entry and
		// reports onRemovedCameraman.
		this.mConnectionTimeoutHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg == null) {
					Log.e(TAG, "mConnectionTimeoutHandler-handleMessage : msg is null");
					return;
				}

				String ip;
				switch(msg.what) {
					case PORT_BASE :
					case (PORT_BASE + 1) :
					case (PORT_BASE + 2) :
						ip = (String)msg.obj;
						if(ip != null) {
							mConnectionTimeoutHandler.removeMessages(msg.what);
							handleData(new ChatMessage(ip, 790, null));
						}
						break;
					default :
						break;
				}
			}
		};
	}

	/**
	 * Handles one signal from a cameraman or a synthesized one. The login handshake runs 769 →
	 * send 800 with the port, 801 → send 802 with server time, 803 → send 770 with the port, 771 →
	 * store the port and send 772, 773 → store the DSI bytes and report connected. Signals 790,
	 * 791 and 798 remove a cameraman.
	 */
	private synchronized void handleData(final ChatMessage msg) {
		synchronized(msg) {
			if (msg == null) {
				Log.e(TAG, "Unknown data");
				return;
			}

			String ip = null;
			Log.d(TAG, "> receivedData() [Signal] = " + Integer.toHexString(msg.getSignal()) + " from = ");

			ip = msg.getCid();

			switch (msg.getSignal()) {
				// Login. A known address keeps its entry, so a repeated login reuses the same
				// slot.
				case 769: // SIG_LOGGIN_TO_SERVER
					Log.d(TAG, "> SIG_LOGGIN_TO_SERVER : from Client IP = ");
					int idx = -1;

					if (mCameramanInstanceManager == null) {
						Log.e(TAG, "> SIG_LOGGIN_TO_SERVER : mCameramanInstanceManager is null");
						break;
					}

					CachedName cn = (CachedName) msg.getData();

					if (mCameramanInstanceManager.getCachedName(ip) == null) {
						mCameramanInstanceManager.add(ip, cn);
					}

					idx = mCameramanInstanceManager.indexOf(ip);

					if (idx == -1) {
						Log.e(TAG, "> instance index is -1");
						break;
					}

					// The slot index picks both the client port and the worker. It must stay below
					// the length of mClientPorts and mExecutor. A worker left from an earlier login
					// of this slot is stopped first, so it frees the port for the new one.
					final int port = mClientPorts[idx];
					final int threadIndex = idx;
					if (mExecutor[idx] != null && !mExecutor[idx].isShutdown()) {
						mExecutor[idx].shutdownNow();
					}
					// threadIndex lets the failure callback shut down the executor of the slot it
					// was created for.
					mExecutor[idx] = new CameramanExecutor(port, new ErrorCallback() {
						@Override
						public void onFailure(int state) {
							Log.d(TAG, "E> Error from Client = " + (-2));
							mExecutor[threadIndex].shutdownNow();
						}
					});
					mExecutor[idx].startWorker();
					// 800 tells the cameraman which client port its slot uses.
					sendData(new ChatMessage(ip, 800, port));

					if (null != mOnDirectorListener) {
						mOnDirectorListener.onConnectingCameraman(ip);
					}

					// The slot's timeout restarts on each login. For slot 1, code 11 fires 15000
					// ms later unless 773, 801 or 791 from that address removes it first.
					if (idx >= 0) {
						mConnectionTimeoutHandler.removeMessages(PORT_BASE + idx);

						Message timeoutMsg = new Message();
						timeoutMsg.what = PORT_BASE + idx;
						timeoutMsg.obj = ip;
						mConnectionTimeoutHandler.sendMessageDelayed(timeoutMsg, MAX_CAM_WAIT);
					}

					break;
				case 771: // SIG_ASSIGN_PORT_CNF
					if (mCameramanInstanceManager == null) {
						Log.e(TAG, "> SIG_ASSIGN_PORT_CNF : mCameramanInstanceManager is null");
						break;
					}

					Log.d(TAG, "> SIG_ASSIGN_PORT_CNF : from Client IP = , port = ");

					// This port is checked later: 773 needs it to be non-zero, and
					// setCameramanSurface needs it to be one of mClientPorts.
					mCameramanInstanceManager.setPort(ip, (Integer) msg.getData());
					Log.d(TAG, "> SIG_GET_DSI_INFO_REQ : to Client IP = ");
					sendData(new ChatMessage(ip, 772, null));
					break;
				case 773: { // SIG_GET_DSI_INFO_CNF
					if (mCameramanInstanceManager == null) {
						Log.e(TAG, "> SIG_GET_DSI_INFO_CNF : mCameramanInstanceManager is null");
						break;
					}

					// DSI info marks the handshake as answered, so the slot's timeout is removed.
					idx = mCameramanInstanceManager.indexOf(ip);
					if (idx >= 0) {
						mConnectionTimeoutHandler.removeMessages(idx + PORT_BASE);
					}
					Log.d(TAG, "> SIG_GET_DSI_INFO_CNF : from Client IP = ");
					// Missing DSI data removes the cameraman without telling the listener.
					if (msg.getData() == null) {
						Log.d(TAG, "Data is null");
						mCameramanInstanceManager.remove(ip);
						break;
					}

					byte[] dsiData = (byte[]) msg.getData();

					boolean isSuccess = true;
					// A port still 0 means 771 never arrived, so the cameraman is sent 789 instead
					// of being reported connected. With no engine, nothing is stored, yet the
					// listener is still told it connected.
					if (mEngineManager != null && mCameramanInstanceManager != null) {
						int cameramanPort = mCameramanInstanceManager.getPort(ip);

						if(cameramanPort == 0) {
							Log.e(TAG, "setCameramanInfo : port is 0");
							isSuccess = false;
						} else {
							mCameramanInstanceManager.setDsi(ip, dsiData);
						}
					}

					if (isSuccess) {
						if (mOnDirectorListener != null) {
							mOnDirectorListener.onConnectedCameraman(ip);
						}
					} else {
						sendData(new ChatMessage(ip, 789, null));
					}
				}
				break;
				case 801: // SIG_NTP_CLIENT_TIME
					if (mCameramanInstanceManager == null) {
						Log.e(TAG, "> SIG_NTP_CLIENT_TIME : mCameramanInstanceManager is null");
						break;
					}

					Log.d(TAG, "> SIG_NTP_CLIENT_TIME : from Client " + "client time= " + msg.getData());

					int slotIdx = mCameramanInstanceManager.indexOf(ip);
					if (slotIdx >= 0) {
						mConnectionTimeoutHandler.removeMessages(slotIdx + PORT_BASE);
					}

					long ntpServerTime = System.currentTimeMillis();
					// Keeps only the low 31 bits of the epoch milliseconds, so the value lies in
					// 0..2147483647 and wraps about every 24.8 days.
					ntpServerTime = ntpServerTime & 0x0000000007FFFFFFFL;

					sendData(new ChatMessage(ip, 802, ntpServerTime));
					Log.d(TAG, " > SIG_NTP_SERVER_TIME : " + "from Server server time= " + ntpServerTime);

					break;
				case 803: // ntp time response
					if (mCameramanInstanceManager == null) {
						Log.e(TAG, "> SIG_NTP_CNF : mCameramanInstanceManager is null");
						break;
					}

					Log.d(TAG, "> SIG_NTP_CNF : from Client " + "cnf");
					// The confirm ends the handshake's use of the slot's executor, so it is
					// stopped and cleared. An address with no slot gets the connection-limit
					// signal instead.
					idx = mCameramanInstanceManager.indexOf(ip);
					if (idx != -1) {
						if (mExecutor[idx] != null && !mExecutor[idx].isShutdown()) {
							mExecutor[idx].shutdownNow();
						}
						mExecutor[idx] = null;
					} else {
						Log.d(TAG, ">>> send SIG_CAMERA_CONNECTION_LIMIT:cid = " + ip);
						// send limit msg
						sendData(new ChatMessage(ip, 799, null));
						break;
					}

					Log.d(TAG, "> SIG_ASSIGN_PORT_REQ : to Client IP = ");
					// 770 repeats the slot's client port as a port-assign request; the cameraman
					// answers with 771.
					sendData(new ChatMessage(ip, 770, mClientPorts[idx]));

					break;
				// All three remove a cameraman. 798 clears every pending timeout, 791 clears only
				// its own slot's, and 790 clears none (when synthesized, the timeout has already
				// fired).
				case 798: // SIG_DISCONNECT_AP_CLIENT
				case 790: // SIG_TEAR_DOWN_CNF
				case 791: { // SIG_EXIT_CAMERAMAN_REQ
					if (mCameramanInstanceManager == null) {
						Log.e(TAG, "> SIG_EXIT_CAMERAMAN_REQ : mCameramanInstanceManager is null");
						break;
					}

					if (msg.getSignal() == 798) {
						Log.d(TAG, "> SIG_DISCONNECT_AP_CLIENT : " + ip);

						mConnectionTimeoutHandler.removeCallbacksAndMessages(null);
					} else if (msg.getSignal() == 790) {
						Log.d(TAG, "> SIG_TEAR_DOWN_CNF ");
					} else if (msg.getSignal() == 791) {
						Log.d(TAG, "> SIG_EXIT_CAMERAMAN_REQ ");
						slotIdx = mCameramanInstanceManager.indexOf(ip);
						if (slotIdx != -1) {
							mConnectionTimeoutHandler.removeMessages(slotIdx + PORT_BASE);
						}
					} else if (msg.getSignal() == 794) {
						Log.d(TAG, "> SIG_EXIT_DIRECTOR_CNF ");
						mConnectionTimeoutHandler.removeCallbacksAndMessages(null);
					}

					if (null != ip) {
						// When the engine accepts the removal, the entry is marked REMOVING and
						// kept until onCameramanDisconnected. Otherwise the entry is removed right
						// away at the status check below.
						int instanceIndex = mCameramanInstanceManager.indexOf(ip);

						if (instanceIndex != -1 && mEngineManager != null) {
							if (!mEngineManager.removeSession(instanceIndex)) {
								Log.d(TAG, "> removeCameraman failed ");
							} else {
								mCameramanInstanceManager.setStatus(ip, CameramanManager.CameramanStatus.REMOVING);
							}
						}

						// Only an exit request from the cameraman (791) is acknowledged, with 792.
						if (msg.getSignal() == 791) {
							sendData(new ChatMessage(ip, 792, null));
						}

						// A disconnect or exit request is reported as disconnected; a teardown
						// confirm or timeout (790) is reported as removed.
						if (msg.getSignal() == 798 || msg.getSignal() == 791) {
							if (mOnDirectorListener != null) {
								mOnDirectorListener.onDisconnectedCameraman(ip);
							}
						} else if (msg.getSignal() == 790) {
							if (mOnDirectorListener != null) {
								mOnDirectorListener.onRemovedCameraman(ip);
							}
						}

						if (mCameramanInstanceManager.getStatus(ip) != CameramanManager.CameramanStatus.REMOVING) {
							mCameramanInstanceManager.remove(ip);
						}
					}
					break;
				}
				// Cameraman reports are forwarded to the listener under the sender's address.
				case 777: // zoom data of a cameraman
					if (mOnDirectorListener != null) {
						ZoomData data = (ZoomData)msg.getData();

						mOnDirectorListener.onZoomDataOfCameraman(ip, data);
					}
					break;
				case 805: // touch focus result of a cameraman
					if (null != mOnDirectorListener) {
						Boolean result = (Boolean)msg.getData();

						mOnDirectorListener.onTouchFocusResultOfCameraman(ip, result);
					}
					break;
				default:
					break;
			}

		}
	}

	private boolean checkCameraman(String ip) {
		boolean result = false;
		if (ip != null && mCameramanInstanceManager != null && mEngineManager != null) {
			if (ip.equalsIgnoreCase("127.0.0.1")) {
				mEngineManager.cancelAutoFocus();
			} else {
				if (mCameramanInstanceManager.indexOf(ip) == -1) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Detaches the engine listener, drops the engine and reports onExitedGroup. The hotspot and
	 * server are left as they are.
	 */
	final void leaveGroup() {
		if (mEngineManager != null) {
			mEngineManager.setRecordingListener(null);
			mEngineManager = null;
		}

		if (null != mOnDirectorListener) {
			mOnDirectorListener.onExitedGroup();
		}
	}

	final void sendData(ChatMessage msg) {
		String remoteIp = msg.getCid();

		if (mCameramanInstanceManager == null) {
			Log.e(TAG, "sendData : mCameramanInstanceManager is null");
			return;
		}

		if(!msg.getCid().equalsIgnoreCase("127.0.0.1")) {
			int instanceIndex = -1;

			boolean result = mCameramanInstanceManager.sendMessage(remoteIp, msg);
			// 799 means no slot for this client, so its entry is removed whether or not the send
			// worked.
			if (799 == msg.getSignal()) {
				mCameramanInstanceManager.remove(msg.getCid());
			} else if (!result) {
				instanceIndex = mCameramanInstanceManager.indexOf(remoteIp);

				if(instanceIndex != -1 && mEngineManager != null) {
					if (mEngineManager.removeSession(instanceIndex)) {
						mCameramanInstanceManager.setStatus(remoteIp, CameramanManager.CameramanStatus.REMOVING);
					}
				}

				if (mCameramanInstanceManager.getStatus(msg.getCid()) != CameramanManager.CameramanStatus.REMOVING) {
					mCameramanInstanceManager.remove(msg.getCid());
				}
			}
		}
	}

	/**
	 * Builds a ';'-separated list of model prefixes by adding 23 to each byte value, then checks
	 * the device model against it with isDeviceEnabled.
	 */
	public static boolean isDirectorMode() {
		byte[] encoded = {54, 26, 25, 25, 22, 36, 49, 62, 42, 64, 46, 50, 9, 48, 59, 42, 22, 36, 54, 27, 25, 25, 22, 36, 49,
				62, 42, 64, 46, 50, 9, 44, 59, 59, 22, 36, 44, 34, 32, 30, 25, 36, 49, 94, 74, 96, 78, 82, 9, 57, 33,
				86, 74, 97};
		String enabledModel;
		if (encoded != null) {
			byte[] decoded = new byte[encoded.length];
			for (int i = 0; i < encoded.length; i++) {
				decoded[i] = (byte) (encoded[i] + 23);
			}
			enabledModel = new String(decoded);
		} else {
			enabledModel = null;
		}
		return isDeviceEnabled(enabledModel);
	}

	/**
	 * Matches Build.MODEL against ';'-separated prefixes, ignoring case. For example, with the
	 * list "ABC;XY", a device "xy-12" becomes "XY-12", which starts with "XY", so the result is
	 * true.
	 */
	private static boolean isDeviceEnabled(String enabledModel) {
		// the enabled models are separated by ';'
		ArrayList<String> modelList = new ArrayList<String>();
		if (enabledModel != null) {
			if (enabledModel.contains(";")) {
				TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
				splitter.setString(enabledModel);
				for (String model : splitter) {
					modelList.add(model);
				}
			} else {
				modelList.add(enabledModel);
			}
		}
		// An empty or null list becomes one null entry, and a null entry matches any device.
		if (modelList.size() == 0) {
			modelList.add(null);
		}
		String[] models = modelList.toArray(new String[modelList.size()]);
		String deviceModel = Build.MODEL.trim();

		Log.e("", "Model Name = " + deviceModel);
		if (deviceModel != null) {
			deviceModel = deviceModel.toUpperCase(Locale.ENGLISH);
		}

		if (models != null) {
			for (String model : models) {
				if (model != null) {
					model = model.toUpperCase(Locale.ENGLISH);
				}

				if (model == null || (deviceModel != null && deviceModel.startsWith(model))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The local camera zooms straight to ratio; a remote one is sent 785 with the ratio. It
	 * returns false for an unknown address or when the slot table or engine is missing.
	 */
	public boolean changeZoom(String ip, int ratio) {
		boolean result = false;

		if (ip != null && mCameramanInstanceManager != null && mEngineManager != null) {
			if(ip.equalsIgnoreCase("127.0.0.1")) {
				mEngineManager.setZoom(ratio);
			} else {
				int idx = mCameramanInstanceManager.indexOf(ip);
				if(idx != -1) {
					sendData(new ChatMessage(ip, 785, ratio));
				} else {
					return result;
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Replaces any existing engine. When a director name has been set, it also saves the current
	 * hotspot configuration and channel and brings up a hotspot named with the SSID prefix. If the
	 * engine fails to prepare, the group is exited and no hotspot is brought up.
	 */
	public void createGroup(Surface previewSurface, VideoResolution resolution) {
		if (null == previewSurface) {
			throw new IllegalArgumentException("previewSurface is null");
		}
		if (null == resolution) {
			throw new IllegalArgumentException("videoResolution is null");
		}

		// Any earlier engine is stopped and replaced, so a second createGroup starts fresh.
		if (mEngineManager != null) {
			mEngineManager.stopGroupRecorder();
			mEngineManager = null;
		}

		mEngineManager = new GroupRecorderManager(mContext, 1, mCameramanCount);

		if (mEngineManager != null) {
			mEngineManager.setRecordingListener(new GroupRecorderManager.RecordingListener() {

				@Override
				public void onCameramanConnected(int index) {
					if(mCameramanInstanceManager == null) {
						return;
					}

					int total = mCameramanInstanceManager.size() - 1;
					if(index >= 0 && index <= total) {
						String cid = mCameramanInstanceManager.cidAt(index);
						if(cid == null) {
							Log.e(Director.TAG, "CID is NULL");
						} else {
							mCameramanInstanceManager.setStatus(cid, CameramanManager.CameramanStatus.ADDED);
							// A cameraman that joins while recording is starting or running is
							// sent 780 with time 0, so it starts recording too. If the preview is
							// paused, it is sent 806.
							if (mRecordingState == Cameraman.RECORDING_STAT_RECORDING ||
								mRecordingState == Cameraman.RECORDING_STAT_STARTING) {
								sendData(new ChatMessage(cid, 780, 0L));
							} else if (mIsFPPause) {
								sendData(new ChatMessage(cid, 806, null));
							}

							if(null != mOnDirectorListener) {
								mOnDirectorListener.onAddedCameraman(cid);
							}
						}
					}
				}

				@Override
				public void onCameramanDisconnected(int index) {
					if(null != mOnDirectorListener && mCameramanInstanceManager != null) {
						String cid = mCameramanInstanceManager.cidAt(index);
						mCameramanInstanceManager.setStatus(cid, CameramanManager.CameramanStatus.REMOVED);
						mCameramanInstanceManager.remove(cid);

						mOnDirectorListener.onRemovedCameraman(cid);
					}
				}

				@Override
				public void onPrepareDone() {
					// Moves only from 16 to 32, so a prepare-done outside createGroup is ignored.
					if(16 == mGroupState) {
						mGroupState = 32;
						if (null != mOnDirectorListener) {
							mOnDirectorListener.onCreatedGroup("127.0.0.1");
						}
					}
				}

				@Override
				public void onScreenSwitched(boolean isTemp) {
				}

				@Override
				public void onErrorStatus(int status) {
					Log.e(TAG, "onErrorStatus = " + status);
					// Engine statuses 2 to 4 map to slots 0 to 2; status 3, for example, becomes
					// slot 1. The cameraman there gets a synthesized 798, as if it had left the
					// access point.
					if (status >= 2 && status <= 4) {
						int index = status - 2;

						if (null == mCameramanInstanceManager) {
							Log.e(TAG, "onErrorStatus : mCameramanInstanceManager is null");
							return;
						}
						String ip = mCameramanInstanceManager.cidAt(index);

						if (ip != null && !ip.isEmpty()) {
							ChatMessage msg = new ChatMessage(ip, 798, null);
							handleData(msg);
						}
					}

					// Status 100 is an unrecoverable recording error: the listener is told,
					// recording is stopped, and the group is exited.
					if (status == 100) {
						if (null != mOnDirectorListener) {
							mOnDirectorListener.onError(ErrorStatus.ERROR_RECORD_UNKNOWN);
						}

						stopRecording();
						exitGroup();
					}
				}

				@Override
				public void onExitDone() {
					// Last step of the exit chain. The hotspot is reset only when the server was
					// running (state 2); otherwise the group is just left.
					mGroupState = 128;

					if(2 == mEngineState) {
						resetHotspot();
					} else {
						leaveGroup();
					}
				}

				@Override
				public void onJoinGroupDone() {
				}

				@Override
				public void onFrameRate(int index, int fp) {
					if(mCameramanInstanceManager != null) {
						String cid = null;

						// Index -1 is the local camera, matching the -1 that
						// setDisplayFrameRateEnable passes for 127.0.0.1.
						if(-1 == index) {
							cid = "127.0.0.1";
						} else {
							cid = mCameramanInstanceManager.cidAt(index);
						}

						if(cid != null) {
							if(null != mOnDirectorListener) {
								mOnDirectorListener.onFrameRate(cid, fp);
							}
						}
					}
				}

				@Override
				public void onRecordingStatus(int state) {
					if (null != mOnVideoRecordingListener) {
						// When free space was below Integer.MAX_VALUE, startRecording derived the
						// size cap from the free space, so hitting the cap means storage is full.
						// Only with more free space is it reported as the file-size limit.
						if (state == Cameraman.RECORD_STATUS_MAX_FILE_SIZE) {
							if (mFreeSize < Integer.MAX_VALUE) {
								mOnVideoRecordingListener.onFailed(ErrorStatus.ERROR_RECORD_STORAGE_FULL);
							} else {
								mOnVideoRecordingListener.onFailed(ErrorStatus.ERROR_RECORD_MAX_FILE_SIZE);
							}
						} else if (state == Cameraman.RECORD_STATUS_STORAGE_FULL) {
							mOnVideoRecordingListener.onFailed(ErrorStatus.ERROR_RECORD_STORAGE_FULL);
						}
					}

					// Any recording status report ends the recording.
					stopRecording();
				}

				@Override
				public void onStartRecordingDone() {
					// Only a recording that is starting moves to recording, so a late callback
					// after stopRecording has no effect.
					if (mRecordingState == Cameraman.RECORDING_STAT_STARTING) {
						mRecordingState = Cameraman.RECORDING_STAT_RECORDING;

						if (null != mOnVideoRecordingListener) {
							mOnVideoRecordingListener.onStarted();
						}
					}
				}
			});

			mEngineManager.setEngineOptions(this.mHiddenCameraPreview, 0L, 0, this.mHiddenRecEnable);

			// Resolution type passed to the engine: VGA and any other value give VGA, HD gives HD.
			int resolutionType = resolution == VideoResolution.VGA ?
						LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA : resolution == VideoResolution.HD ?
						LVGREngine.VideoFrameResolution.NXPSWLVIPIL_HD : LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA;

			try {
				// The state is set before prepare so onPrepareDone can move it from 16 to 32.
				mGroupState = 16;
				mEngineManager.prepareGroupRecorder(previewSurface, resolutionType);
			} catch(IllegalStateException e) {
				e.printStackTrace();
				if (null != mOnDirectorListener) {
					mOnDirectorListener.onError(ErrorStatus.ERROR_EXPIRED_PERIOD);
				}
				exitGroup();
				return;
			} catch(IOException e) {
				e.printStackTrace();

				if (null != mOnDirectorListener) {
					mOnDirectorListener.onError(ErrorStatus.ERROR_CAMERA_IS_NOT_READY);
				}
				resetHotspot();
				exitGroup();
				return;
			}
		}


		if (mDirectorName != null) {
			String deviceName = mDirectorName;
			boolean securityMode = mIsSecuredNetwork;
			String key = mPreSharedKey;
			int channel = mNetworkChannel;

			if(deviceName != null) {
				if (mWifiHotspot == null) {
					mWifiHotspot = new WifiHotspot(mContext, new EngineEventListener(this));
				}

				// The current hotspot configuration and channel are saved here so resetHotspot can
				// restore them.
				mWifiConfig = mWifiHotspot.getConfiguration();

				mSavedHotspotChannel = mWifiHotspot.getChannel();

				String ssid = Reflect.withPrefix(mSsidPrefix, deviceName);
				// prepare a new configuration for our hotspot network
				WifiConfiguration wifiConfig = new WifiConfiguration();
				boolean hasSsid = true;

				// With no SSID from the prefix, the hotspot's existing configuration is used. If
				// it also lacks an SSID, wifiConfig becomes null and no hotspot is started.
				if(ssid != null && !ssid.isEmpty()) {
					wifiConfig.SSID = new String(ssid.getBytes(Charset.forName("UTF-8")));
				} else {
					wifiConfig = mWifiHotspot.getConfiguration();
					if(wifiConfig == null || wifiConfig.SSID == null || wifiConfig.SSID.isEmpty()) {
						wifiConfig = null;
						hasSsid = false;
					}
				}

				if(hasSsid) {
					// An open network when security is off. Otherwise WPA-PSK with the key from
					// setNetwork, which is set only when non-null.
					if(!securityMode) {
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					} else {
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						if(key != null) {
							wifiConfig.preSharedKey = key;
						}
					}

					mWifiHotspot.setChannel(channel);
				}

				if (null != wifiConfig) {
					mIsWifiChangeChecked = false;

					// disable wifi, if enabled
					if(mWifiHotspot.isEnabled()) {
						mWifiHotspot.setEnabled(false);
						Reflect.setApFlag(1);
					} else {
						if (mWifiHotspot.isHotspotActive()) {
							Reflect.setTetherFlag(1);

							mIsWifiChangeChecked = true;

						}
					}

					// update SSID and enable the network
					mWifiHotspot.start();
					// State 1 lasts until the hotspot-started event (17) sets 2 and starts the
					// server.
					mEngineState = 1;
					mWifiHotspot.applyConfiguration(wifiConfig, true);
				}
			}

		}
	}

	/**
	 * The local camera needs no end step and returns true. A remote one is sent 786. It returns
	 * false for an unknown address or a missing slot table or engine.
	 */
	public boolean endZoom(String ip) {
		boolean result = true;

		if (ip != null && mCameramanInstanceManager != null && mEngineManager != null) {
			if(!ip.equalsIgnoreCase("127.0.0.1")) {
				int idx = mCameramanInstanceManager.indexOf(ip);
				if(idx != -1) {
					sendData(new ChatMessage(ip, 786, null));
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Later calls return true at once, because nothing in this class clears mIsExiting. A
	 * preparing or prepared group goes through the stop-engine chain. Otherwise the hotspot is
	 * reset directly, or the group is left.
	 */
	public boolean exitGroup() {
		if (!mIsExiting) {
			mIsExiting = true;
		} else {
			return true;
		}

		if (32 == mGroupState
				|| 16 == mGroupState) {
			mGroupState = 64;
			mStopEngineHandler.sendEmptyMessage(MSG_CHECK_CAM_STATUS_ADDED);
		} else {
			if (2 == mEngineState
					|| 1 == mEngineState) {
				resetHotspot();
			} else {
				leaveGroup();
			}
		}

		return true;
	}

	/**
	 * Returns the CachedName value stored at login, or null for an unknown address.
	 */
	public String getCameramanName(String ip) {
		String cameramanName = null;
		if(mCameramanInstanceManager != null) {
			CachedName cn = mCameramanInstanceManager.getCachedName(ip);

			if(cn != null) {
				cameramanName = cn.getValue();
			}
		}
		return cameramanName;
	}

	/**
	 * Returns null until a WifiHotspot exists. It then fills mDirectorName from the SSID when
	 * unset and returns it with the prefix stripped.
	 */
	public String getDirectorName() {
		String directorName = null;

		if(mWifiHotspot != null) {
			if(mDirectorName == null) {
				mDirectorName = mWifiHotspot.getSsid();
			}

			directorName = Reflect.stripPrefix(mSsidPrefix, mDirectorName);
		}
		return directorName;
	}

	/**
	 * Long side over short side of the cameraman's DSI frame size, so 1280x720 gives about 1.78.
	 * It returns 0 when no DSI has been stored.
	 */
	public float getVideoRatio(String ip) {
		float videoRatio = 0;

		if (mEngineManager != null && mCameramanInstanceManager != null) {
			byte[] dsiArray = mCameramanInstanceManager.getDsi(ip);

			if (null != dsiArray) {
				DsiParser dsi = new DsiParser(dsiArray);
				int width = dsi.getWidth();
				int height = dsi.getHeight();
				videoRatio = width > height ? (float) width / height :
					(float) height / width;
			}
		}

		return videoRatio;
	}

	/**
	 * The minimum is always 0; the current zoom, maximum and ratio list come from the engine. It
	 * returns null without an engine.
	 */
	public ZoomData getZoomData() {
		ZoomData data = null;
		if (null != mEngineManager) {
			int currentRatio = mEngineManager.getZoom();
			int maxZoom = mEngineManager.getMaxZoom();
			int minZoom = 0;
			List<Integer> zoomRatios = mEngineManager.getZoomRatios();

			data = new ZoomData(currentRatio, minZoom, maxZoom,
					zoomRatios);
		}
		return data;
	}

	/**
	 * True in any state other than waiting, including while recording is still starting.
	 */
	public boolean isRecording() {
		boolean result = false;

		if (null != mEngineManager && mRecordingState != Cameraman.RECORDING_STAT_WAITING) {
			result = true;
		}

		return result;
	}

	public boolean isZoomSupported() {
		if (null != mEngineManager) {
			return mEngineManager.isZoomSupported();
		}

		return false;
	}

	/**
	 * Pauses only once. The local preview is paused and every cameraman is sent 806;
	 * resumeCameraPreview undoes this with 807.
	 */
	public void pauseCameraPreview() {
		String ip;

		if (mCameramanInstanceManager == null) {
			Log.e(TAG, "pauseCameraPreview : mCameramanInstanceManager is null");
			return;
		}

		if (mEngineManager != null && !mIsFPPause) {
			mEngineManager.pausePreview();
			for (int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
				ip = mCameramanInstanceManager.cidAt(idx);

				if(ip != null) {
					sendData(new ChatMessage(ip, 806, null));
				}
			}
			mIsFPPause = true;
		}
	}

	public void resumeCameraPreview() {
		String ip;

		if (mCameramanInstanceManager == null) {
			Log.e(TAG, "resumeCameraPreview : mCameramanInstanceManager is null");
			return;
		}

		if (mEngineManager != null && mIsFPPause) {
			mEngineManager.resumePreview();
			for (int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
				ip = mCameramanInstanceManager.cidAt(idx);

				if(ip != null) {
					sendData(new ChatMessage(ip, 807, null));
				}
			}
			mIsFPPause = false;
		}
	}

	/**
	 * Application keys must be in 0..767. An unknown address returns false before the key is
	 * checked, so a bad key throws only for a known cameraman.
	 */
	public boolean sendCustomCommand(String ip, int keyCode, Object data) {
		boolean result = false;

		if (ip != null && mCameramanInstanceManager != null && mCameramanInstanceManager.indexOf(ip) != -1) {
			// application keys must stay below the library's own signals
			if (keyCode < 0
					|| 768 <= keyCode) {
				throw new IllegalArgumentException("Unknown key");
			}

			sendData(new ChatMessage(ip, keyCode, data));
			result = true;
		}
		return result;
	}

	/**
	 * Attaches a cameraman's stream to a surface. It needs a slot, stored DSI bytes and a port
	 * that is one of mClientPorts; when the port does not match, it returns false without changes.
	 * A failed add removes the cameraman.
	 */
	public boolean setCameramanSurface(String ip, Surface surface) {
		boolean result = false;
		byte[] dsiArray = null;

		if(mIsExiting) {
			Log.e(TAG, "setCameramanSurface : mIsExiting is true");
			return false;
		}

		if (null == ip || surface == null) {
			Log.e(TAG, "Parameter is null");
			return false;
		}

		if (null != mCameramanInstanceManager) {
			int idx = mCameramanInstanceManager.indexOf(ip);
			if (idx < 0) {
				Log.e(TAG, "setCameramanSurface : getInstanceIndex is below zero, cid :" + ip);
				return false;
			}

			dsiArray = mCameramanInstanceManager.getDsi(ip);
			if(dsiArray == null || dsiArray.length <= 0) {
				Log.e(TAG, "setCameramanSurface : dsi is null or length is null");
				return false;
			}

			int port = mCameramanInstanceManager.getPort(ip);
			boolean isPortMatched = false;
			for(int clientPort : mClientPorts) {
				if(port == clientPort) {
					isPortMatched = true;
					break;
				}
			}

			if(isPortMatched) {
				// ADDING holds the exit chain back until the engine's onCameramanConnected marks
				// the cameraman ADDED.
				mCameramanInstanceManager.setStatus(ip, CameramanManager.CameramanStatus.ADDING);
				result = mEngineManager.addDirectorSession(mCameramanInstanceManager.indexOf(ip), surface, port, dsiArray);
				if(!result) {
					Log.e(TAG, "setCameramanSurface : addCameraman() return false");
					mCameramanInstanceManager.setStatus(ip, CameramanManager.CameramanStatus.REMOVED);
					mCameramanInstanceManager.remove(ip);
				}
			}
		}

		return result;
	}

	/**
	 * idx stays -1 for the local camera. Unknown remote addresses are ignored.
	 */
	public void setDisplayFrameRateEnable(boolean enable, String ip) {

		if(ip != null && mEngineManager != null && mCameramanInstanceManager != null) {
			int idx = -1;

			if(!ip.equalsIgnoreCase("127.0.0.1")) {
				idx = mCameramanInstanceManager.indexOf(ip);
				if(idx == -1) {
					return;
				}
			}

			if(enable) {
				mEngineManager.startFrameRateMonitor(idx);
			} else {
				mEngineManager.stopFrameRateMonitor(idx);
			}
		}
	}

	public void setHiddenSetting(boolean recEnable, boolean cameraPreview) {
		this.mHiddenCameraPreview = cameraPreview;
		this.mHiddenState = 0;
		this.mHiddenRecEnable = recEnable;
	}

	/**
	 * Index -1 selects the local camera. Every cameraman is then sent 779 with true only for the
	 * selected slot, so choosing the local camera sends false to all of them.
	 */
	public boolean setMainPreview(String optIP, boolean isMainScreen) {
		boolean result = false;

		if (optIP == null || mEngineManager == null || mCameramanInstanceManager == null) {
			return result;
		}

		int instanceIdx = -1;
		if(!optIP.equalsIgnoreCase("127.0.0.1")) {
			instanceIdx = mCameramanInstanceManager.indexOf(optIP);
			if(instanceIdx == -1) {
				return result;
			}
		}

		result = mEngineManager.switchScreen(instanceIdx, isMainScreen);

		String cid = null;
		for(int idx = 0; idx < mCameramanInstanceManager.size(); idx++) {
			cid = mCameramanInstanceManager.cidAt(idx);

			boolean isMain = idx == instanceIdx ? true : false;

			if (cid != null) {
				sendData(new ChatMessage(cid, 779, isMain));
			}
		}

		return result;
	}

	/**
	 * Values are only stored; they take effect at the next createGroup.
	 */
	public void setNetwork(String networkName, boolean security, String securityKey, int channel) {

		this.mDirectorName = networkName;
		this.mIsSecuredNetwork = security;
		this.mPreSharedKey = securityKey;
		this.mNetworkChannel = channel;
	}

	public void setOnDirectorListener(OnDirectorListener l) {
		this.mOnDirectorListener = l;
	}

	public void setOnTouchFocusListener(OnTouchFocusListener l) {
		this.mOnTouchFocusListener = l;
	}

	public void setOnVideoRecordingListener(OnVideoRecordingListener l) {
		this.mOnVideoRecordingListener = l;
	}

	/**
	 * Every port must lie in 1..65535. The server port is stored before the client array is
	 * checked, so a bad array still leaves the new server port. Each call replaces the slot table,
	 * which drops any tracked cameramen.
	 */
	public void setPortInfo(int serverPort, int[] clientPorts) {
		if (0 >= serverPort || serverPort > 65535) {
			throw new IllegalArgumentException(String.format("serverPort (%d) is not available.", serverPort));
		}

		this.mServerPort = serverPort;

		if (clientPorts == null || clientPorts.length == 0) {
			throw new IllegalArgumentException("clientPorts is wrong arguments");
		}

		for (int port : clientPorts) {
			if (0 >= port || port > 65535) {
				throw new IllegalArgumentException("clientPorts has available port number: " + port);
			}
		}
		this.mClientPorts = clientPorts;
		this.mCameramanCount = clientPorts.length;
		mCameramanInstanceManager = new CameramanManager(mCameramanCount);
	}

	/**
	 * Set by createGroup when a hotspot was already active, so that the hotspot-disabled event
	 * caused by the switch is consumed once instead of being reported.
	 */
	private boolean mIsWifiChangeChecked;
	public void setPrefixSSID(String prefix) { this.mSsidPrefix = prefix; }

	/**
	 * For the local camera, this cancels any running autofocus, sets the focus area and, if
	 * autofocus starts, registers a callback for its result. A remote camera is sent 804 with the
	 * point and preview size. Both report onTouchFocus. It returns false while exiting or for an
	 * unknown address.
	 */
	public boolean setTouchFocusArea(String cid, boolean autoFocus, int x, int y, int meteringMode, int afMode,
										int previewWidth, int previewHeight) {
		boolean result = false;

		if (cid != null && mCameramanInstanceManager != null && mEngineManager != null) {
			if (!mIsExiting) {
				if (cid.equalsIgnoreCase("127.0.0.1")) {
					checkCameraman(cid);
					boolean isAF = mEngineManager.setFocusArea(x, y, autoFocus, meteringMode, afMode, previewWidth, previewHeight);
					if (isAF) {
						GroupRecorderManager.AutoFocusCallback callback = new GroupRecorderManager.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success) {
								checkCameraman(cid);
								if (null != mOnTouchFocusListener) {
									mOnTouchFocusListener.onAutoFocusResult(cid, success);
								}
								if (null != mEngineManager) {
                                    // After a focus result, the mode goes back to auto focus while
                                    // recording and to continuous video otherwise, the same modes
                                    // startRecording and stopRecording set.
                                    String mode = isRecording() ?
                                            Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                                    mEngineManager.setFocusMode(mode);
								}
							}
						};

						if (cid != null && mCameramanInstanceManager != null && mEngineManager != null) {
							if (cid.equalsIgnoreCase("127.0.0.1")) {
								mEngineManager.setAutoFocusCallback(callback);
							} else {
								int index = mCameramanInstanceManager.indexOf(cid);
								if(index == -1) {

								}
							}
						}
					}
				} else {
					int idx = mCameramanInstanceManager.indexOf(cid);
					if(idx != -1) {
						sendData(new ChatMessage(cid, 804, new Dimensions(x, y, previewWidth, previewHeight)));
					} else {
						return result;
					}
				}

				if(null != mOnTouchFocusListener) {
					mOnTouchFocusListener.onTouchFocus(cid, x, y);
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * From the waiting state it starts a new recording; from state 20 it resumes. Cameramen are
	 * told with 780, and the focus mode is set to auto. Errors return before any cameraman is
	 * signalled.
	 */
	public Director.ErrorResult startRecording(long time) {
		if (mIsExiting) {
			Log.e(TAG, "startRecording while exit group recorder");
			return ErrorResult.RESULT_NOT_ALLOWED_OPERATION;
		}

		//time : playTime at this moment
		if(time < 0) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		if (null == mEngineManager) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		if(mCameramanInstanceManager == null) {
			Log.e(TAG, "startRecording mCameramanInstanceManager is null");
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		String ip = null;
		int maxCount = mCameramanInstanceManager.size();

		if (Cameraman.RECORDING_STAT_WAITING == mRecordingState) {
			long sendTime = 0;

			// A time of 0 leaves sendTime at 0 without asking the engine.
			if(0 < time) {
				sendTime = mEngineManager.getRecordingStartTime(time);
			}

			mEngineManager.setOutputDir(LVStorage.recordingDir);
			String directorName = getDirectorName();
			mFreeSize = LVStorage.getFreeBytes();
			if (null == directorName || directorName.isEmpty()) {
				return ErrorResult.RESULT_ERR_PARAMETER;
			}
			if (mFreeSize <= STORAGE_CHECK) {
				return ErrorResult.RESULT_RECORD_STORAGE_FULL;
			}

			// The cap is Integer.MAX_VALUE when free space exceeds it. Otherwise it is free space
			// minus the reserve: 104,857,600 free bytes give 83,886,080.
			int size = mFreeSize > Integer.MAX_VALUE ?
					Integer.MAX_VALUE : (int) (mFreeSize - STORAGE_CHECK);

			int result = mEngineManager.startRecording(-2, directorName, sendTime, size);

			// Integer.MIN_VALUE means success. -2147483646 is reported as storage full, and any
			// other value as a parameter error.
			if (Integer.MIN_VALUE != result) {
				if (-2147483646 == result) {
					return ErrorResult.RESULT_RECORD_STORAGE_FULL;
				}
				return ErrorResult.RESULT_ERR_PARAMETER;
			}

			for(int i = 0; i < maxCount; i++) {
				ip = mCameramanInstanceManager.cidAt(i);

				if(ip != null) {
					sendData(new ChatMessage(ip, 780, sendTime));
				}
			}

			if (null != mOnVideoRecordingListener) {
				mOnVideoRecordingListener.onStarting(sendTime);
			}

			// The state stays starting until the engine's onStartRecordingDone moves it to
			// recording.
			mRecordingState = Cameraman.RECORDING_STAT_STARTING;
		} else if (20 == mRecordingState) {
			// Resuming sends 780 with time 0 rather than a start time.
			mEngineManager.resumeRecording(-2);

			for(int i = 0; i < maxCount; i++) {
				ip = mCameramanInstanceManager.cidAt(i);

				if(ip != null) {
					sendData(new ChatMessage(ip, 780, 0L));
				}
			}

			if (null != mOnVideoRecordingListener) {
				mOnVideoRecordingListener.onPaused();
			}

			mRecordingState = Cameraman.RECORDING_STAT_RECORDING;
		} else {
			Log.e(TAG, "Current recording status is " + mRecordingState);
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		mEngineManager.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		return ErrorResult.RESULT_NO_ERROR;
	}

	public boolean startZoom(String ip, int direction) {
		boolean result = false;

		if (ip != null && mCameramanInstanceManager != null && mEngineManager != null) {
			if(ip.equalsIgnoreCase("127.0.0.1")) {
				mEngineManager.setZoom(direction);
			} else {
				int idx = mCameramanInstanceManager.indexOf(ip);
				if(idx != -1) {
					sendData(new ChatMessage(ip, 784, direction));
				} else {
					return result;
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Stops the engine, decides whether the file is kept or discarded, and signals every cameraman
	 * with 782 (stopped) or 783 (canceled). Past the first three checks it always returns
	 * RESULT_NO_ERROR.
	 */
	public Director.ErrorResult stopRecording() {
		boolean cancel = false;
		Director.ErrorResult retValue = ErrorResult.RESULT_NO_ERROR;

		if(mRecordingState == Cameraman.RECORDING_STAT_WAITING) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		if (null == mEngineManager) {
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		if(mCameramanInstanceManager == null) {
			Log.e(TAG, "stopRecording mCameramanInstanceManager is null");
			return ErrorResult.RESULT_ERR_PARAMETER;
		}

		String ip;
		int maxCount = mCameramanInstanceManager.size();

		int result = mEngineManager.stopRecording(-2);
		// An engine failure is only logged; the file handling and signals below still run.
		if (result != Integer.MIN_VALUE) {
			Log.d(TAG, "mEngineManager.stopRecording failed switcher");
		}

		String filePath = null;

		// A file without a video track is deleted and the recording treated as canceled.
		if(mRecordingState == Cameraman.RECORDING_STAT_RECORDING || mRecordingState == 20) {
			filePath = mEngineManager.getRecordingPath(-2);

			if (!LVStorage.hasVideoTrack(filePath)) {
				LVStorage.deleteFile(filePath);
				cancel = true;

				if (null != mOnVideoRecordingListener) {
					mOnVideoRecordingListener.onCanceled();
				}
			} else {
				if (null != mOnVideoRecordingListener) {
					mOnVideoRecordingListener.onStopped(filePath);
				}
			}
		} else if(mRecordingState == Cameraman.RECORDING_STAT_STARTING) {
			cancel = true;
			filePath = mEngineManager.getRecordingPath(-2);
			LVStorage.deleteFile(filePath);
			if (null != mOnVideoRecordingListener) {
				mOnVideoRecordingListener.onCanceled();
			}
		}

		mRecordingState = Cameraman.RECORDING_STAT_WAITING;
		for(int idx = 0; idx < maxCount; idx++) {
			ip = mCameramanInstanceManager.cidAt(idx);

			if(ip != null) {
				ChatMessage msg;
				if(cancel) {
					msg = new ChatMessage(ip, 783, null);
				} else {
					msg = new ChatMessage(ip, 782, null);
				}
				sendData(msg);
			}
		}

        mEngineManager.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		return retValue;
	}

	/**
	 * Asks the cameraman to tear down with 789. Nothing is sent when the slot table is null.
	 */
	public void teardownCameraman(String cid) {
		Log.e(TAG, "teardownCameraman cid : " + cid);
		sendData(new ChatMessage(cid, 789, null));
	}

	public interface OnDirectorListener {
		void onCreatedGroup(String optIP);

		void onConnectingCameraman(String cid);

		void onConnectedCameraman(String cid);

		void onAddedCameraman(String cid);

		void onDisconnectedCameraman(String cid);

		void onRemovedCameraman(String cid);

		void onExitedGroup();

		void onReceivedCommand(String cid, int keyCode, Object value);

		void onTouchFocusResultOfCameraman(String optIP, boolean success);

		void onFrameRate(String cid, int fps);

		void onZoomDataOfCameraman(String optIP, ZoomData data);

		void onError(ErrorStatus result);
	}

	public interface OnTouchFocusListener {

		void onTouchFocus(String ip, int x, int y);

		void onAutoFocusResult(String optIP, boolean success);
	}

	public interface OnVideoRecordingListener {
		void onStarting(long time);

		void onStarted();

		void onPaused();

		void onCanceled();

		void onStopped(String savedPath);

		void onFailed(ErrorStatus retValue);
	}

	public interface ErrorCallback {
		void onFailure(int state);
	}

	/**
	 * Passed to OnDirectorListener.onError and OnVideoRecordingListener.onFailed.
	 */
	public enum ErrorStatus {
		ERROR_EXPIRED_PERIOD,
		ERROR_RECORD_MAX_FILE_SIZE,
		ERROR_RECORD_STORAGE_FULL,
		ERROR_RECORD_UNKNOWN,
		ERROR_CAMERA_IS_NOT_READY,
		ERROR_NETWORK_ERROR,
		ERROR_DISABLED_HOTSPOT,
	}

	/**
	 * Returned by startRecording and stopRecording.
	 */
	public enum ErrorResult {
		RESULT_NO_ERROR,
		RESULT_ERR_PARAMETER,
		RESULT_RECORD_STORAGE_FULL,
		RESULT_NOT_ALLOWED_OPERATION
	}

	/**
	 * A single-thread pool that runs one CameramanWorker on a slot's client port. Core and maximum
	 * size are both 1, so the worker has the pool to itself.
	 */
	final class CameramanExecutor extends ThreadPoolExecutor {

		private final CameramanWorker worker;

		public CameramanExecutor(int port, ErrorCallback callback) {
			super(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			worker = new CameramanWorker(port, callback);
		}

		public void startWorker() {
			if (null != worker) {
				super.execute(worker);
			}
		}

		@Override
		public List<Runnable> shutdownNow() {
			if (null != worker && !worker.isCancelled()) {
				worker.cancel();
			}
			return super.shutdownNow();
		}
	}

	/**
	 * Receives hotspot events from the WifiHotspot that createGroup creates, and updates the
	 * Director's engine state and server.
	 */
	static class EngineEventListener {

		final Director director;

		EngineEventListener(Director director) {
			this.director = director;
		}

		public void onEngineEvent(int state) {
			switch (state) {
				// Hotspot up: the state becomes 2, and the server thread is started once unless an
				// exit has begun. A failure to open the server reports a network error and exits
				// the group.
				case 17: // hotspot started

					director.mEngineState = 2;

					if (director.mWifiHotspot != null && !director.mIsExiting) {
						// start the server
						if (director.mServerThread == null) {
							try {
								director.mServerThread = new ServerThread(
										director.mChatMessageHandler,
										director.mServerPort);
								director.mServerThread.start();

							} catch (IOException e) {
								Log.d(TAG, "Failed to create a server thread - " + e.getMessage());
								if (null != director.mOnDirectorListener) {
									director.mOnDirectorListener.onError(ErrorStatus.ERROR_NETWORK_ERROR);
								}
								director.exitGroup();
								break;
							}
						}

						if(128 == director.mGroupState) {
						}
					}

					break;
				// Hotspot down: a change that createGroup caused itself is skipped once. While the
				// server runs (state 2), the tether flag is cleared and the listener told the
				// hotspot was disabled.
				case 19: // hotspot disabled
					if (director.mIsWifiChangeChecked) {
						director.mIsWifiChangeChecked = false;
					} else {
						if (2 == director.mEngineState) {
							Reflect.setTetherFlag(0);

							if (null != director.mOnDirectorListener) {
								director.mOnDirectorListener.onError(ErrorStatus.ERROR_DISABLED_HOTSPOT);
							}
						}
					}
					break;
				default:
					break;
			} //end of switch
		}
	}
}
