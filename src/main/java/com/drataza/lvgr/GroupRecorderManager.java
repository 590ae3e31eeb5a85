/*
 * Wraps an LVGREngine for group recording in director or cameraman mode. Engine status callbacks
 * become Messages on mainHandler, which calls the RecordingListener on the looper of the thread
 * that built the manager. Camera parameter reads and writes, and auto-focus start and stop, run on
 * a HandlerThread through workerHandler. Each caller closes commandReady, posts the action and
 * blocks until the worker opens it, and parameter reads return through the cameraParams field.
 * prepareGroupRecorder creates the engine, and most other calls fail or do nothing until then.
 * Director mode keeps a ClientSession per cameraman id, and isValidClient checks that state before
 * recording calls.
 */
package com.drataza.lvgr;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.drataza.lvgr.LVCameraParameters.Area;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class GroupRecorderManager {
	private final static String TAG = "LVEngineManager";
	private final Context context;
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * the manager. Messages that arrive while no listener is set are dropped.
	 */
	private final Handler mainHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (recordingListener != null && msg != null) {
				int arg1 = msg.arg1;
				int arg2 = msg.arg2;
				switch (msg.what) {
					case MSG_PREPARE_GROUP_DONE:
						recordingListener.onPrepareDone();
						break;
					case MSG_EXIT_GROUP_DONE:
						// Detaching and dropping the engine here means the next
						// prepareGroupRecorder builds a fresh engine with the current split and GL
						// options.
						if (engine != null) {
							engine.setOnStatusChangeListener(null);
							engine = null;
						}
						recordingListener.onExitDone();
						break;
					case MSG_CAMERAMAN_CONNECTED:
						recordingListener.onCameramanConnected(arg1);
						break;
					case MSG_CAMERAMAN_DISCONNECTED:
						recordingListener.onCameramanDisconnected(arg1);
						break;
					case MSG_RECORDING_STATUS:
						// arg2 of 0 means the file reached its maximum size and 1 means the storage
						// is full; any other value is ignored.
						if (arg2 == 0) {
							recordingListener.onRecordingStatus(RECORD_STATUS_MAX_FILE_SIZE);
						} else if (arg2 == 1) {
							recordingListener.onRecordingStatus(RECORD_STATUS_STORAGE_FULL);
						}
						break;
					case MSG_START_RECORDING_DONE:
						recordingListener.onStartRecordingDone();
						break;
					case MSG_JOIN_GROUP_DONE:
						recordingListener.onJoinGroupDone();
						break;
					case MSG_SWITCH_SCREEN_DONE:
						boolean enable;
						// An arg2 of 2 reports the switch as enabled and 3 as disabled. Any other
						// value returns without calling the listener.
						switch (arg2) {
							case 2:
								enable = true;
								break;
							case 3:
								enable = false;
								break;
							default:
								return;
						}
						recordingListener.onScreenSwitched(enable);
						break;
					case MSG_ERROR_STATUS:
						recordingListener.onErrorStatus(arg2);
						break;
					case MSG_FRAME_RATE:
						if (recordingListener != null) {
							recordingListener.onFrameRate(arg1, arg2);
						}
						break;
					case MSG_CAMERA_ERROR:
						// Camera errors carry their code in arg1, while MSG_ERROR_STATUS passes
						// arg2.
						Log.i(TAG, "Camera Error status : " + arg1);
						recordingListener.onErrorStatus(arg1);
						break;
					case MSG_AUTO_FOCUS:
						AutoFocusCallback callback;
						// The worker thread writes autoFocusCallback, so it is read under the same
						// lock. A cancel that lands after this read can still let one result
						// through.
						synchronized (autoFocusLock) {
							callback = autoFocusCallback;
						}
						if (callback != null) {
							callback.onAutoFocus(arg1 != 0);
						}
						break;
				}
			}
		}
	};
	/**
	 * Either MODE_DIRECTOR or MODE_CAMERAMAN; the constructor rejects anything else.
	 */
	private final int mode;
	private final int cameramanCount;
	/**
	 * Slot 0 holds the name for ids -1 and -2, and slot n + 1 holds it for cameraman id n. A
	 * director with 3 cameramen therefore has 4 slots.
	 */
	private final String[] fileNames;
	/**
	 * Once getDsi fills this, later calls return it without asking the engine again.
	 */
	private byte[] dsiCache = null;
	private RecordingListener recordingListener = null;
	private String outputDir = null;
	private LVGREngine engine = null;
	/**
	 * Set by prepareGroupRecorder and reused by joinGroup for the session resolution.
	 */
	private int resolutionType = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA;
	private int zoom = 0;
	/**
	 * Zero means not yet read; getMaxZoom fills it lazily.
	 */
	private int maxZoom = 0;
	private boolean liveMode = false;
	/**
	 * liveMode and serverTimeDelta are passed on every prepareGroupRecorder. glMode and splitMode
	 * only matter when that call creates a new engine.
	 */
	private long serverTimeDelta = 0;
	private int glMode = 0;
	private boolean splitMode = false;
	/**
	 * prepareGroupRecorder refills this with ids 0, 1 and 2 in director mode and leaves it empty
	 * in cameraman mode. In cameraman mode, only ids -1 and -2 pass isValidClient.
	 */
	private final ArrayList<ClientSession> sessions = new ArrayList<ClientSession>();
	private AutoFocusCallback autoFocusCallback = null;
	private final Object autoFocusLock = new Object();
	/**
	 * One entry per camera id 0 to 2. Only addDirectorSession reads it, and only when glMode is
	 * nonzero.
	 */
	private final LVSurfaceView[] glSurfaces = new LVSurfaceView[3];
	/**
	 * Events that arrive after the engine reference is cleared are logged and dropped. Connect and
	 * disconnect events update the matching session before the status is forwarded.
	 */
	private final LVGREngine.OnStatusChangeListener engineListener = new LVGREngine.OnStatusChangeListener() {

		@Override
		public final void OnStatusCallback(int msg, int arg1, int arg2, Object obj) {

			if (engine == null) {
				Log.d(TAG, "Engine is null!!!");
				return;
			} else {
				Log.i(TAG, " OnStatusCallback" + msg);
			}

			switch (msg) {
				case LVGREngine.EV_GR_PREPARE_GROUP_DONE:
					Log.i(TAG, "********************** App CB: EV_GR_PREPARE_GROUP_DONE *********************");
					postStatus(MSG_PREPARE_GROUP_DONE, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_CONNECT_CAMERAMAN_DONE:
					Log.i(TAG, "********************** App CB: EV_GR_CONNECT_CAMERAMAN_DONE *********************");
					for (ClientSession session : sessions) {
						if (session != null && session.getClientId() == arg1) {
							// Marking the session connected is what lets isValidClient accept this
							// id for recording, screen switching and path lookups.
							session.setState(CAMERAMAN_CONNECTED);
							break;
						}
					}
					postStatus(MSG_CAMERAMAN_CONNECTED, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_DISCONNECT_CAMERAMAN_DONE:
					Log.i(TAG, "********************** App CB: EV_GR_DISCONNECT_CAMERAMAN_DONE *********************");
					for (ClientSession session : sessions) {
						if (session != null && session.getClientId() == arg1) {
							session.setState(CAMERAMAN_DISCONNECTED);
							break;
						}
					}
					postStatus(MSG_CAMERAMAN_DISCONNECTED, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_RECORDING_STATUS_IND:
					Log.i(TAG, "********************** App CB: EV_GR_RECORDING_STATUS_IND *********************");
					postStatus(MSG_RECORDING_STATUS, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_START_RECORDING_DONE:
					Log.i(TAG, "********************** App CB: EV_GR_START_RECORDING_DONE *********************");
					postStatus(MSG_START_RECORDING_DONE, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_JOIN_GROUP_DONE:
					Log.i(TAG, "********************** App CB: EV_GR_JOIN_GROUP_DONE *********************");
					postStatus(MSG_JOIN_GROUP_DONE, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_NETWORK_STATUS_IND:
					// Network status is logged only and never reaches the listener.
					Log.i(TAG, "********************** App CB: EV_GR_NETWORK_STATUS_IND *********************");
					break;
				case LVGREngine.EV_GR_ERROR_STATUS_IND:
					Log.i(TAG, "********************** App CB: EV_GR_ERROR_STATUS_IND *********************");
					postStatus(MSG_ERROR_STATUS, arg1, arg2, obj);
					break;
				case LVGREngine.EV_GR_EXIT_GROUP_DONE:
					Log.i(TAG, "********************** App CB: EV_GR_EXIT_GROUP_DONE *********************");
					// Cleanup runs here, before the exit message is posted, so the main handler
					// drops the engine only after it has been cleaned up.
					engine.cleanupGroupRecorder();
					Log.i(TAG, " Cleanup GR done");
					postStatus(MSG_EXIT_GROUP_DONE, arg1, arg2, obj);
					break;
				// Camera errors and auto-focus results arrive on the same callback as group events
				// and are forwarded with no object.
				case NXPCAM_MSG_ERROR:
					postStatus(MSG_CAMERA_ERROR, arg1, arg2, null);
					break;
				case NXPCAM_MSG_AUTO_FOCUS:
					postStatus(MSG_AUTO_FOCUS, arg1, arg2, null);
					break;
			}
		}
	};

	/**
	 * In director mode cameramanCount must be positive, otherwise an IllegalArgumentException is
	 * thrown. The worker HandlerThread started here serves every blocking camera command for the
	 * manager's lifetime.
	 */
	GroupRecorderManager(Context context, int mode, int cameramanCount) {
		this.context = context;
		this.mode = mode;
		if (this.mode == MODE_DIRECTOR) {
			if (cameramanCount <= 0) {
				throw new IllegalArgumentException("Cameraman counts failed");
			} else {
				this.cameramanCount = cameramanCount;
				fileNames = new String[this.cameramanCount + 1];
			}
		} else if (this.mode == MODE_CAMERAMAN) {
			this.cameramanCount = 0;
			fileNames = new String[1];
		} else {
			throw new IllegalArgumentException("Unknown mode");
		}

		glSurfaces[0] = null;
		glSurfaces[1] = null;
		glSurfaces[2] = null;

		HandlerThread thread = new HandlerThread("Camera Handler Thread");
		thread.start();

		workerHandler = new CameraHandler(thread.getLooper());
	}

	/**
	 * Copies the values into a new Message so that listener calls run on mainHandler's thread, in
	 * posting order.
	 */
	private void postStatus(int msg, int arg1, int arg2, Object obj) {

		Message m = new Message();

		m.what = msg;
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.obj = obj;

		mainHandler.sendMessage(m);
	}

	/**
	 * Maps a touch point into the camera focus space of -1000..1000 on each axis. With mirror set
	 * the point is turned by 90 degrees, so width and height swap. For example, unmirrored, a
	 * touch at 540 on a 1080 wide view lands at 0, and with x of 100 and sizeFactor 1.0 the
	 * left edge is -100 and the right edge is 0.
	 */
	private static Rect computeFocusArea(boolean mirror, int x, int y,
			float sizeFactor, int pointX, int pointY, int viewWidth, int viewHeight) {
		// The area size is scaled by sizeFactor and used to offset the left and top edges. For
		// example, x of 100 and sizeFactor 1.5 shift the edges by 150.
		int areaWidth = (int) (x * sizeFactor);
		int areaHeight = (int) (y * sizeFactor);
		int touchX, touchY, halfWidth, halfHeight;
		if (!mirror) {
			touchX = pointX;
			touchY = pointY;
			halfWidth = viewWidth >> 1;
			halfHeight = viewHeight >> 1;
		} else {
			// the touch point is rotated by 90 degrees
			touchX = pointY;
			// For example, on a 1080 by 1920 view a touch at (100, 200) gives touchX 200, touchY
			// 980, halfWidth 960 and halfHeight 540.
			touchY = viewWidth - pointX;
			halfWidth = viewHeight >> 1;
			halfHeight = viewWidth >> 1;
		}

		// To convert from view coordinate to focus coordinate (-1000..1000).
		float left = (int) ((touchX - halfWidth) * (1000.0f / halfWidth) - areaWidth);
		int top = (int) ((touchY - halfHeight) * (1000.0f / halfHeight) - areaHeight);

		// The width and height stay x and y whatever the sizeFactor. A centred touch with x of 100
		// and factor 1.5 gives left -150 and right -50.
		float right = left + x;
		int bottom = top + y;
		// Each edge is clamped on its own, so a rectangle near a border shrinks instead of moving
		// inward.
		if (left < -1000) {
			left = -1000;
		}
		if (top < -1000) {
			top = -1000;
		}
		if (right > 1000) {
			right = 1000;
		}
		if (bottom > 1000) {
			bottom = 1000;
		}

		return new Rect((int) left, top, (int) right, bottom);
	}

	/**
	 * Reports for one camera id: the id travels as arg1 and the rate as arg2 to
	 * RecordingListener.onFrameRate.
	 */
	final class FrameRateListener {
		private final int cameraId;

		FrameRateListener(int cameraId) {
			this.cameraId = cameraId;
		}

		public void onFrameRate(int frameRate) {
			postStatus(MSG_FRAME_RATE, cameraId, frameRate, null);
		}
	}

	/**
	 * A one-thread executor whose single task loops until stopped, sampling the engine frame rate
	 * once a second.
	 */
	final class FrameRatePoller extends ThreadPoolExecutor {
		private LVGREngine engine;
		private final FrameRateListener callback;
		private final int cameraId;
		private boolean stopped = false;

		public FrameRatePoller(int cameraId, LVGREngine engine, FrameRateListener callback) {
			super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			this.cameraId = cameraId;
			this.engine = engine;
			this.callback = callback;
		}

		/**
		 * shutdownNow interrupts the sleeping task, which makes it break out. Clearing engine also
		 * ends a loop that wakes after the flag check.
		 */
		public final void stop() {
			stopped = true;
			if (!this.isShutdown()) {
				this.shutdownNow();
			}
			engine = null;
		}

		public final int getCameraId() {
			return this.cameraId;
		}

		public final void startPolling() {
			final FrameRatePoller poller = this;
			this.execute(new Runnable() {
				@Override
				public final void run() {

					// With no callback, or a camera id outside -1 to 2, the task ends at once
					// without polling.
					if (poller.callback == null || poller.cameraId < -1 || poller.cameraId > 2)
						return;

					while (!poller.stopped) {
						try {
							Thread.sleep(1000); // 1000 millisecond = 1 sec
						} catch (InterruptedException e) {
							break;
						}
						if (poller.engine == null || poller.stopped) {
							break;
						}
						int frameRate = poller.engine.getFrameRate(poller.cameraId);
						// Rates of zero or below are not reported.
						if (frameRate > 0) {
							poller.callback.onFrameRate(frameRate);
						}
					}
				}
			});
		}
	}

	/**
	 * Reads the flattened parameter string, changes the areas and the focus mode, and writes it
	 * back. That is two blocking round trips to the worker. Returns false without an engine or
	 * when either string is null.
	 */
	private boolean applyFocusAreas(List<Area> focusAreas, List<Area> meteringAreas) {
		if (engine != null) {
			String params = getParameters();
			if (params != null) {
				LVCameraParameters LVCameraParams = new LVCameraParameters();
				LVCameraParams.unflatten(params);
				LVCameraParams.setFocusAreas(focusAreas);
				LVCameraParams.setMeteringAreas(meteringAreas);
				// Focus mode is forced to auto whenever areas are applied, including when both
				// lists are null.
				LVCameraParams.setFocusMode("auto");
				String paramsToSend = LVCameraParams.flatten();
				if (paramsToSend != null) {
					setParameters(paramsToSend);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tracks one cameraman id. It starts disconnected and changes only through setState.
	 */
	final class ClientSession {
		private final int clientId;
		private int state;

		public ClientSession(int clientId) {
			this.state = CAMERAMAN_DISCONNECTED;
			this.clientId = clientId;
		}

		public final int getClientId() {
			return this.clientId;
		}

		public final void setState(int state) {
			this.state = state;
		}

		public final int getState() {
			return this.state;
		}
	}

	public final int getMaxZoom() {
		// A read of zero is not cached, so the next call queries the camera again.
		if (maxZoom == 0 && engine != null) {
			String params = getParameters();
			if (params != null) {
				LVCameraParameters LVCameraParams = new LVCameraParameters();
				LVCameraParams.unflatten(params);
				maxZoom = LVCameraParams.getMaxZoom();
			}
		}
		return maxZoom;
	}

	/**
	 * Returns the mapped engine result or the generic error code. Ids -1 and -2 are always
	 * accepted; other ids need a connected session.
	 */
	public final int startRecording(int id, String fileName, long recordingStartTime, int maxFileSize) {
		int sessionId;

		if (!isValidClient(id)) {
			return NXPCAM_ERROR_GENERIC;
		}

		if (fileName == null || fileName.trim().isEmpty()) {
			return NXPCAM_ERROR_GENERIC;
		}

		long timestamp = System.currentTimeMillis();
		// The timestamp uses the pattern yyyyMMdd_HHmmss in the default locale, so names stay
		// unique to the second.
		String sTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(timestamp));

		sessionId = 0;

		if (id != -2 && id != -1) {
			sessionId = id + 1;
		}

		if (fileNames[sessionId] != null) {
			fileNames[sessionId] = null;
		}

		// The name is stored before the engine and directory checks, so it stays recorded even
		// when the call then fails.
		fileNames[sessionId] = fileName.trim() + "_" + sTimeStamp + ".mp4";

		if (engine == null || outputDir == null) {
			return NXPCAM_ERROR_GENERIC;
		}

		try {
			String path = outputDir + "/" + fileNames[sessionId];
			// The recording path is the output directory, a slash and the stored name. An
			// IOException from the engine becomes the generic error code.
			return mapError(engine.startRecording(id, path, recordingStartTime, maxFileSize));
		} catch (IOException e) {
			return NXPCAM_ERROR_GENERIC;
		}
	}

	public final long getRecordingStartTime(long offset) {
		// Returns -1 when there is no engine.
		if (engine != null)
			return engine.getRecordingStartTime(offset);
		else
			return -1;
	}

	/**
	 * The engine is created only if none exists, so it survives repeated prepares until an exit
	 * completes. Sessions are reset each call, and director mode always gets ids 0, 1 and 2,
	 * whatever cameramanCount is.
	 */
	public final void prepareGroupRecorder(Surface previewSurface, int outtype)
			throws IllegalStateException, IOException {

		if (this.engine == null) {
			this.engine = new LVGREngine(splitMode, glMode, context.getFilesDir().getPath());
			this.engine.setOnStatusChangeListener(engineListener);
		}
		sessions.clear();
		if (mode == MODE_DIRECTOR) {
			sessions.add(new ClientSession(0));
			sessions.add(new ClientSession(1));
			sessions.add(new ClientSession(2));
		}
		engine.enableHwDecoder(true);
		engine.enableHwEncoder(true);

		Log.i(TAG, " App Calling .. prepareGroupRecorder");
		resolutionType = outtype;
		engine.prepareGroupRecorder(previewSurface, 1, outtype,
				mode == MODE_DIRECTOR, liveMode, serverTimeDelta, context.getPackageName());
		Log.i(TAG, " App Returned from .. prepareGroupRecorder");
	}

	public final void setAutoFocusCallback(AutoFocusCallback callback) {
		// The variable is closed before posting so that block waits for this command's open and
		// not a stale one. Calling this from the worker thread itself would block forever.
		commandReady.close();
		workerHandler.obtainMessage(NXPCAM_ACTION_START_AUTOFOCUS, callback).sendToTarget();
		commandReady.block();
	}

	public final void setRecordingListener(RecordingListener listener) {
		recordingListener = listener;
	}

	/**
	 * mkdir creates only the last path segment and its result is ignored, so a missing parent
	 * leaves the directory uncreated.
	 */
	public final void setOutputDir(String outDirName) {
		this.outputDir = outDirName;
		if (outputDir != null) {
			File file = new File(outputDir);
			if (!file.exists()) {
				file.mkdir();
			}
		}
	}

	public final void setFrameRateType(boolean isLow) {
		if (engine != null) {
			if (isLow) {
				engine.setFrameRateType(LVGREngine.FrameRateType.LOW);
			} else {
				engine.setFrameRateType(LVGREngine.FrameRateType.NORMAL);
			}
		}
	}

	/**
	 * Call before prepareGroupRecorder: split and GL settings are only read when the engine is
	 * created.
	 */
	public final void setEngineOptions(boolean liveMode, long serverTimeDelta, int glMode, boolean splitMode) {
		this.liveMode = liveMode;
		this.serverTimeDelta = serverTimeDelta;
		this.splitMode = splitMode;
		// the GL mode is only used in split mode
		if (!this.splitMode) {
			this.glMode = 0;
		} else {
			this.glMode = glMode;
		}
	}

	/**
	 * Runs the action codes on the worker looper. Every blocking action ends by opening
	 * commandReady to release the caller.
	 */
	final class CameraHandler extends Handler {
		private GroupRecorderManager outer;

		CameraHandler(Looper looper) {
			super(looper);
			this.outer = GroupRecorderManager.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case NXPCAM_ACTION_STOP_AUTOFOCUS:
						synchronized (outer.autoFocusLock) {
							outer.autoFocusCallback = null;
						}

						if (outer.engine != null) {
							outer.engine.setAutoFocus(false);
						}

						if (outer.mainHandler != null) {
							// Removing queued auto-focus results keeps results from before the
							// cancel from reaching a later callback.
							outer.mainHandler.removeMessages(MSG_AUTO_FOCUS);
						}

						break;

					case NXPCAM_ACTION_START_AUTOFOCUS:
						synchronized (outer.autoFocusLock) {
							outer.autoFocusCallback = (AutoFocusCallback) msg.obj;
						}

						if (outer.engine != null) {
							outer.engine.setAutoFocus(true);
						}

						break;

					case NXPCAM_ACTION_SETPARAMS:
						String params = (String) msg.obj;
						if (outer.engine != null && params != null && params.isEmpty() == false)
							outer.engine.setCameraParameters(params);
						break;

					case NXPCAM_ACTION_GETPARAMS:
						if (outer.engine != null) {
							// Left in cameraParams for getParameters to pick up once block
							// returns.
							outer.cameraParams = outer.engine.getCameraParameters();
						}
						break;

					case NXPCAM_ACTION_SETPARAMS_NOWAIT:
						String newParams = (String) msg.obj;
						if (outer.engine != null && newParams != null && !newParams.isEmpty())
							outer.engine.setCameraParameters(newParams);
						// no caller waits for this action
						return;

					default:
						throw new RuntimeException("Invalid CameraProxy message=" + msg.what);
				}
			} catch (RuntimeException e) {
				throw e;
			}
			outer.commandReady.open();
		}
	}

	/**
	 * Null or empty strings return at once without touching commandReady.
	 */
	private void setParameters(String params) {
		if (params != null && !params.isEmpty()) {
			commandReady.close();
			workerHandler.obtainMessage(NXPCAM_ACTION_SETPARAMS, params).sendToTarget();
			commandReady.block();
		}
	}

	/**
	 * Returns false below API level 14. A negative touch coordinate clears both area lists.
	 * Otherwise focus and metering areas are built only when the camera reports support for them.
	 */
	public final boolean setFocusArea(int touchX, int touchY, boolean mirror, int x, int y,
			int viewWidth, int viewHeight) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		}

		if (touchX < 0 || touchY < 0) {
			return applyFocusAreas(null, null);
		}

		int maxNumFocusAreas = 0;
		int maxNumMeteringAreas = 0;
		if (engine != null) {
			String params = getParameters();
			if (params != null) {
				LVCameraParameters LVCameraParams = new LVCameraParameters();
				LVCameraParams.unflatten(params);
				maxNumFocusAreas = LVCameraParams.getMaxNumFocusAreas();
				maxNumMeteringAreas = LVCameraParams.getMaxNumMeteringAreas();
			}
		}

		List<Area> focusAreas = null;
		List<Area> meteringAreas = null;

		// The focus area uses sizeFactor 1.0 and the metering area 1.5, each with weight 1.
		if (maxNumFocusAreas > 0) {
			Rect focusRect = computeFocusArea(mirror, x, y, 1.0f, touchX, touchY, viewWidth,
					viewHeight);
			focusAreas = new ArrayList<Area>();
			focusAreas.add(new Area(focusRect, 1));
		}

		if (maxNumMeteringAreas > 0) {
			Rect meteringRect = computeFocusArea(mirror, x, y, 1.5f, touchX, touchY, viewWidth,
					viewHeight);
			meteringAreas = new ArrayList<Area>();
			meteringAreas.add(new Area(meteringRect, 1));
		}

		return applyFocusAreas(focusAreas, meteringAreas);
	}

	/**
	 * The field is cleared after copying so that a later read with no engine returns null, not a
	 * stale string.
	 */
	private String getParameters() {
		commandReady.close();
		workerHandler.sendEmptyMessage(NXPCAM_ACTION_GETPARAMS);
		commandReady.block();
		String ret = cameraParams;
		cameraParams = null;
		return ret;
	}

	public final boolean setZoom(int zoom) {
		if (engine != null) {
			// An unchanged zoom returns true without a round trip. The cached zoom can go stale
			// unless getZoom refreshes it.
			if (zoom == this.zoom) {
				return true;
			} else {
				String params = getParameters();
				if (params != null) {
					LVCameraParameters LVCameraParams = new LVCameraParameters();
					LVCameraParams.unflatten(params);
					LVCameraParams.setZoom(zoom);
					// Changing the zoom also replaces the focus and metering areas with a single
					// empty rectangle of weight 0.
					List<Area> focusAreas = new ArrayList<Area>();
					focusAreas.add(new Area(new Rect(0, 0, 0, 0), 0));
					LVCameraParams.setFocusAreas(focusAreas);
					List<Area> meteringAreas = new ArrayList<LVCameraParameters.Area>();
					meteringAreas.add(new Area(new Rect(0, 0, 0, 0), 0));
					LVCameraParams.setMeteringAreas(meteringAreas);
					params = LVCameraParams.flatten();
					if (params != null) {
						setParameters(params);
						// The cached zoom is updated only after the parameters were sent.
						this.zoom = zoom;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns true only when the engine accepted the session. The DSI header sets the video
	 * resolution, and a port of -1 skips setup and returns false.
	 */
	public final boolean addDirectorSession(int id, Surface surface, int datapacket_portNo,
			byte[] dsiHeader) {
		boolean added = false;

		if (mode != MODE_DIRECTOR) {
			Log.e(TAG, "Current is not Director mode!");
		} else if (surface == null) {
			Log.e(TAG, "SurfaceView is null");
		} else if (engine == null) {
			Log.e(TAG, "You must start engine");
		} else {
			DsiParser parser = new DsiParser(dsiHeader);
			int w = parser.getWidth();
			int h = parser.getHeight();
			int type = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA;
			// Any size other than the three listed keeps VGA.
			if (w == 640 && h == 480) {
				type = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_VGA; // resolution for 640*480
			} else if (w == 1024 && h == 576) {
				type = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_1024X576; // resolution for 1024*576
			} else if (w == 1280 && h == 720) {
				type = LVGREngine.VideoFrameResolution.NXPSWLVIPIL_HD; // resolution for 1280*720
			}
			LVGREngine.GRSessionParams sessionParam = new LVGREngine.GRSessionParams();
			sessionParam.setVideoResolutionType(type);
			sessionParam.audioPort.ipaddr = "11.22.33.44.55.66";

			if (datapacket_portNo != -1) {
				sessionParam.videoPort.ipaddr = "127.0.0.1";
				sessionParam.videoPort.data_port = datapacket_portNo;
				sessionParam.audioPort.ipaddr = "127.0.0.1";
				// Audio uses the data port plus 5 on loopback; for example, video on 5000 puts
				// audio on 5005.
				sessionParam.audioPort.data_port = datapacket_portNo + 5;
				sessionParam.sessionPref.dsiBuffer = dsiHeader;
				sessionParam.sessionPref.dsiBufferSize = (dsiHeader != null ? dsiHeader.length : 0);

				// Ids outside 0..cameramanCount - 1 are refused, since id n records into slot n + 1
				// of fileNames. The GL surface switch covers only ids 0 to 2, the size of glSurfaces.
				if (id >= 0 && id < cameramanCount) {
					for (ClientSession session : sessions) {
						if (session != null && session.getClientId() == id) {
							session.setState(CAMERAMAN_CONNECTING);
							break;
						}
					}
					if (glMode != 0) {
						switch (id) {
							case 0:
								engine.setGLSurface(glSurfaces[id]);
								break;
							case 1:
								engine.setGLSurfaceCam2(glSurfaces[id]);
								break;
							case 2:
								engine.setGLSurfaceCam3(glSurfaces[id]);
								break;
						}

					}
					added = engine.groupRecorderAddSession(null, id, surface, sessionParam);
					// On failure the session goes back to disconnected and the engine is asked to
					// drop any partial session.
					if (!added) {
						for (ClientSession session : sessions) {
							if (session != null && session.getClientId() == id) {
								session.setState(CAMERAMAN_DISCONNECTED);
								engine.groupRecorderRemoveSession(null, id);
								break;
							}
						}
					}
				} else {

					Log.e(TAG, "Unknown Cam ID");

				}
			}
		}

		return (added);
	}

	/**
	 * Returns false for ids that fail isValidClient or when there is no engine.
	 */
	public final boolean switchScreen(int id, boolean isOnly) {

		if (!isValidClient(id)) {
			Log.e(TAG, "Invaild ID = " + id);
			return false;
		}

		boolean switched = false;
		if (engine != null)
			switched = engine.switchScreen(id, isOnly);

		return switched;
	}

	/**
	 * Cameraman mode only, and it needs a prepared engine. The resolution comes from the last
	 * prepareGroupRecorder.
	 */
	public final boolean joinGroup(String multicastIp, int datapacket_portNo) {
		boolean ret = false;

		if (mode != MODE_CAMERAMAN) {
			Log.e(TAG, "Current is not Cameraman mode!");
		} else if (engine == null) {
			Log.e(TAG, "You must start engine");
		} else {
			LVGREngine.GRSessionParams sessionParam = new LVGREngine.GRSessionParams();
			sessionParam.setVideoResolutionType(resolutionType);
			sessionParam.audioPort.ipaddr = "11.22.33.44.55.66";

			if (multicastIp != null && !multicastIp.isEmpty()) {
				sessionParam.videoPort.ipaddr = multicastIp;
				sessionParam.videoPort.data_port = datapacket_portNo;
				sessionParam.audioPort.ipaddr = multicastIp;
				// Audio goes to the same address on the port plus 5.
				sessionParam.audioPort.data_port = datapacket_portNo + 5;
			} else {
				// Without an address the streams go to dump files
				sessionParam.videoPort.ipaddr = "/mnt/sdcard/rtp_vga_stream0.dump";
				sessionParam.audioPort.ipaddr = "/mnt/sdcard/rtp_amr_stream0.dump";
			}
			ret = engine.groupRecorderJoinGroup(null, sessionParam);
		}
		return ret;

	}

	/**
	 * Uses the same slot mapping as startRecording. Returns null until a name was stored for that
	 * slot or while no output directory is set.
	 */
	public final String getRecordingPath(int id) {

		if (!isValidClient(id)) {
			return null;
		}

		int sessionId = 0;
		if (id != -2 && id != -1) {
			sessionId = id + 1;
		}

		if (fileNames[sessionId] == null || outputDir == null) {
			return null;
		}

		return outputDir + "/" + fileNames[sessionId];
	}

	/**
	 * Does nothing for a null mode or when there is no engine; the mode is written with a
	 * read-modify-write of the parameters.
	 */
	public final void setFocusMode(String focusMode) {

		if (focusMode == null || engine == null) {
			return;
		}

		String params = getParameters();
		if (params != null) {
			LVCameraParameters LVCameraParams = new LVCameraParameters();
			LVCameraParams.unflatten(params);
			LVCameraParams.setFocusMode(focusMode);
			String paramsToSend = LVCameraParams.flatten();
			if (paramsToSend != null) {
				setParameters(paramsToSend);
			}

		}
	}

	public final boolean isZoomSupported() {

		if (engine != null) {
			String params = getParameters();
			if (params != null) {
				LVCameraParameters LVCameraParams = new LVCameraParameters();
				LVCameraParams.unflatten(params);
				return LVCameraParams.isZoomSupported();
			}
		}
		return false;
	}

	/**
	 * Also refreshes the cached zoom, so setZoom compares against the camera's current value.
	 * Returns 0 when parameters can't be read.
	 */
	public final int getZoom() {

		if (engine != null) {
			String params = getParameters();
			if (params != null) {
				LVCameraParameters LVCameraParams = new LVCameraParameters();
				LVCameraParams.unflatten(params);
				zoom = LVCameraParams.getZoom();
				return zoom;
			}
		}
		return 0;
	}

	/**
	 * Returns the mapped engine result, or the generic error code for an invalid id or a missing
	 * engine.
	 */
	public final int stopRecording(int id) {
		if (!isValidClient(id)) {
			return NXPCAM_ERROR_GENERIC;
		}

		if (engine != null) {
			return mapError(engine.stopRecording(id));
		}
		return NXPCAM_ERROR_GENERIC;
	}

	public final int resumeRecording(int id) {
		if (!isValidClient(id)) {
			return NXPCAM_ERROR_GENERIC;
		}

		if (engine != null) {
			return mapError(engine.resumeRecording(id));
		}
		return NXPCAM_ERROR_GENERIC;
	}

	/**
	 * A connecting or disconnecting session is rejected; only the connected state counts.
	 */
	private boolean isValidClient(int id) {

		if (id == -2 || id == -1) {
			return true;
		} else {
			for (ClientSession session : sessions) {
				if (session != null && session.getClientId() == id
						&& session.getState() == CAMERAMAN_CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public final List<Integer> getZoomRatios() {

		if (engine != null) {
			String params = getParameters();
			if (params != null) {
				LVCameraParameters LVCameraParams = new LVCameraParameters();
				LVCameraParams.unflatten(params);
				return LVCameraParams.getZoomRatios();
			}
		}
		// Null means there is no engine or no parameters, which differs from an empty list.
		return null;
	}

	/**
	 * Acts only on a connected or connecting session with that id and returns after the first
	 * match. On success the listener gets a disconnect with arg2 of 0.
	 */
	public final boolean removeSession(int id) {
		boolean removed = false;
		if (engine != null) {
			for (ClientSession session : sessions) {
				if (session != null
						&& session.getClientId() == id
						&& (session.getState() == CAMERAMAN_CONNECTED || session
								.getState() == CAMERAMAN_CONNECTING)) {
					Log.i(TAG, "GR App : send REmove Session for clientId = " + id);
					removed = engine.groupRecorderRemoveSession(null, id);
					if (!removed) {
						Log.i(TAG, "GR App : Remove session failed for ClientId = " + id);
					} else {
						Log.i(TAG, "GR App : Remove session done for ClientId = " + id);
						session.setState(CAMERAMAN_DISCONNECTED);

						postStatus(MSG_CAMERAMAN_DISCONNECTED, id, 0, 0);
					}
					return removed;
				}
			}
		}
		return removed;
	}

	/**
	 * Returns null without an engine or when the engine reports a size of zero. The engine fills a
	 * 60-byte buffer, and its reported size decides how many bytes are copied into the cache.
	 */
	public final byte[] getDsi() {
		byte[] dsiByte = null;
		if (engine != null) {
			if (dsiCache != null) {
				dsiByte = dsiCache;
			} else {
				LVGREngine.NXPLVIP_DSISpecificParams dsiSpecificParams = new LVGREngine.NXPLVIP_DSISpecificParams();
				LVGREngine.NXPLVIP_mediaDSI dsimedia = new LVGREngine.NXPLVIP_mediaDSI();
				dsimedia.bufferDSI = new byte[60];
				Log.i(TAG, "getDSI eng start");
				engine.getDSI(dsiSpecificParams, dsimedia);
				Log.i(TAG, "DSI size = " + dsimedia.bufferSize);
				if (dsimedia.bufferSize > 0) {
					dsiCache = new byte[dsimedia.bufferSize];
					for (int i = 0; i < dsimedia.bufferSize; i++) {
						Log.i(TAG, "DSIbuf[" + i + "]=" + Integer.toHexString(dsimedia.bufferDSI[i] & 0xFF));
						dsiCache[i] = (byte) (dsimedia.bufferDSI[i] & 0xFF);
					}
					dsiByte = dsiCache;
				}
			}
		}
		return dsiByte;
	}

	public final int pausePreview() {
		if (engine != null) {
			return mapError(engine.pauseCameraPreview());
		}
		return NXPCAM_ERROR_GENERIC;
	}

	/**
	 * Stopping any existing poller first keeps at most one per camera id. The engine is captured
	 * now, so with no engine the task exits on its first check.
	 */
	public final void startFrameRateMonitor(int cameraId) {
		stopFrameRateMonitor(cameraId);
		FrameRatePoller poller = new FrameRatePoller(cameraId, engine, new FrameRateListener(cameraId));
		poller.startPolling();
		pollers.add(poller);
	}

	public final int resumePreview() {
		if (engine != null) {
			return mapError(engine.resumeCameraPreview());
		}
		return NXPCAM_ERROR_GENERIC;
	}

	public final void stopFrameRateMonitor(int cameraId) {
		for (FrameRatePoller poller : pollers) {
			if (poller != null && poller.getCameraId() == cameraId) {
				poller.stop();
				// The loop breaks right after removing, because going on with the for-each after
				// changing the list would throw ConcurrentModificationException.
				pollers.remove(poller);
				break;
			}
		}
	}

	public final void stopGroupRecorder() {
		Log.i(TAG, "GR : doStop -- ");

		// The iterator's remove is used so that pollers can be dropped while walking the list.
		Iterator<FrameRatePoller> iterator = pollers.iterator();
		while (iterator.hasNext()) {
			FrameRatePoller poller = iterator.next();
			if (poller != null) {
				poller.stop();
				iterator.remove();
			}
		}
		if (engine != null) {
			// Only connected sessions are removed; they are marked disconnecting, and no
			// disconnect is posted to the listener here.
			for (ClientSession session : sessions) {
				if (session != null
						&& session.getState() == CAMERAMAN_CONNECTED) {
					boolean removed;
					int id = session.getClientId();
					Log.i(TAG, "GR App : send REmove Session for clientId = " + id);
					removed = engine.groupRecorderRemoveSession(null, id);
					if (!removed) {
						Log.i(TAG, "GR App : Remove session failed for ClientId = " + id);
					} else {
						Log.i(TAG, "GR App : Remove session done for ClientId = " + id);
						session.setState(CAMERAMAN_DISCONNECTING);
					}
				}
			}
			try {
				// Exit completion arrives later as EV_GR_EXIT_GROUP_DONE, which cleans up and
				// clears the engine. Argument and state exceptions from this call are swallowed.
				engine.exitGroupRecorder();
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * Called on mainHandler's thread, with true when the engine reported a nonzero result.
	 */
	interface AutoFocusCallback {
		public void onAutoFocus(boolean success);
	}

	/**
	 * Every method is called from mainHandler. onScreenSwitched receives the enabled flag decoded
	 * from arg2.
	 */
	interface RecordingListener {

		void onPrepareDone();

		void onFrameRate(int cameraId, int frameRate);

		void onCameramanDisconnected(int id);

		void onCameramanConnected(int id);

		void onExitDone();

		void onJoinGroupDone();

		void onStartRecordingDone();

		void onScreenSwitched(boolean isOnly);

		void onErrorStatus(int status);

		void onRecordingStatus(int status);
	}

	/**
	 * Blocks until the worker has cleared the callback, turned engine auto-focus off and removed
	 * queued results.
	 */
	public final void cancelAutoFocus() {
		commandReady.close();
		workerHandler.sendEmptyMessage(NXPCAM_ACTION_STOP_AUTOFOCUS);
		commandReady.block();
	}

	/**
	 * An engine code of 0 maps to NXPCAM_ERROR_START and the one listed code maps to the IPC reply
	 * error. Everything else becomes the generic error.
	 */
	private static int mapError(int error) {
		switch (error) {
			case 0:
				return NXPCAM_ERROR_START;
			case 1091567618:
				return NXPCAM_ERROR_IPC_REPLY;
			default:
				return NXPCAM_ERROR_GENERIC;
		}
	}

	/**
	 * NXPCAM_ERROR_START equals Integer.MIN_VALUE, so all three error codes are negative.
	 */
	private static final int NXPCAM_ERROR_START = -0x80000000;
	private static final int NXPCAM_ERROR_GENERIC = NXPCAM_ERROR_START + 1;
	private final static int NXPCAM_ERROR_IPC_REPLY = NXPCAM_ERROR_START + 2;
	/**
	 * The what codes for workerHandler; CameraHandler throws on any other code.
	 */
	private final static int NXPCAM_ACTION_STOP_AUTOFOCUS = 11;
	private final static int NXPCAM_ACTION_START_AUTOFOCUS = 10;
	private final static int NXPCAM_ACTION_SETPARAMS = 19;
	private final static int NXPCAM_ACTION_GETPARAMS = 20;
	private final static int NXPCAM_ACTION_SETPARAMS_NOWAIT = 21;
	/**
	 * Camera event codes that arrive on the engine status callback next to the EV_GR_ events.
	 */
	private final static int NXPCAM_MSG_ERROR = 100;
	private final static int NXPCAM_MSG_AUTO_FOCUS = 102;

	private final static int MODE_DIRECTOR = 1;
	private final static int MODE_CAMERAMAN = 2;

	/**
	 * ClientSession states. isValidClient accepts only CAMERAMAN_CONNECTED, and removeSession also
	 * accepts CAMERAMAN_CONNECTING.
	 */
	private final static int CAMERAMAN_CONNECTING = 1;
	private final static int CAMERAMAN_CONNECTED = 2;
	private final static int CAMERAMAN_DISCONNECTING = 3;
	private final static int CAMERAMAN_DISCONNECTED = 4;

	/**
	 * Values passed to onRecordingStatus after decoding arg2 of MSG_RECORDING_STATUS.
	 */
	private final static int RECORD_STATUS_MAX_FILE_SIZE = 0x40000002;
	private final static int RECORD_STATUS_STORAGE_FULL = 0x40000003;

	/**
	 * The what codes handled by mainHandler.
	 */
	private final static int MSG_PREPARE_GROUP_DONE = 1793;
	private final static int MSG_EXIT_GROUP_DONE = 1794;
	private final static int MSG_CAMERAMAN_CONNECTED = 1795;
	private final static int MSG_CAMERAMAN_DISCONNECTED = 1796;
	private final static int MSG_RECORDING_STATUS = 1797;
	private final static int MSG_ERROR_STATUS = 1798;
	private final static int MSG_START_RECORDING_DONE = 1799;
	private final static int MSG_JOIN_GROUP_DONE = 1801;
	private final static int MSG_SWITCH_SCREEN_DONE = 1802;
	private final static int MSG_FRAME_RATE = 1803;
	private final static int MSG_CAMERA_ERROR = 1804;
	private final static int MSG_AUTO_FOCUS = 1806;

	/**
	 * A plain ArrayList changed by the monitor start and stop calls and by stopGroupRecorder, with
	 * no locking of its own.
	 */
	private final ArrayList<FrameRatePoller> pollers = new ArrayList<FrameRatePoller>();

	/**
	 * Shared by every blocking worker command. Callers close it, post the action and block, and
	 * the worker opens it when done.
	 */
	private final ConditionVariable commandReady = new ConditionVariable();
	private final Handler workerHandler;
	/**
	 * Set by the worker on a parameter read and cleared by getParameters after it copies the
	 * value.
	 */
	private String cameraParams = null;
}
