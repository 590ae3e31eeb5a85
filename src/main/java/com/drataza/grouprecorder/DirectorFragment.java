/*
 * Runs the director's screen of a group recording session. It shows a full-screen main preview and
 * three cameraman thumbnails, plus a navigator marking the main preview's own thumbnail slot, and
 * recording, directing-command, power-saving and help overlays. Startup runs through
 * mControlHandler: once all four TextureView surfaces exist it waits 500 ms, configures the
 * hotspot and calls createGroup on a Director, with a 5 s timeout that unlocks touch input even if
 * no group is reported. Director callbacks bind cameramen to free slots by CID, attach preview
 * surfaces, mirror zoom and focus, and drive recording state through updateRecordingDisplay.
 * Touches swap a thumbnail into the main view, focus, pinch-zoom or offer teardown. Exit goes
 * through pressedBackKey, exitGroupRecorder and exitDirector, which silences the handler and hands
 * control to the host listener or finishes the activity.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.grouprecorder.DirectingCommands.OnDirectingCommandListener;
import com.drataza.grouprecorder.util.DirectingCommand;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Utils;
import com.drataza.grouprecorder.util.ViewInfo;
import com.drataza.grouprecorder.widget.ChronometerView;
import com.drataza.grouprecorder.widget.CountDownAnimation;
import com.drataza.grouprecorder.widget.PinchZoomRenderer.OnZoomChangedListener;
import com.drataza.grouprecorder.widget.Viewfinder;
import com.drataza.grouprecorder.widget.Viewfinder.Mode;
import com.drataza.grouprecorder.widget.Viewfinder.Status;
import com.drataza.lvgr.Director;
import com.drataza.lvgr.Director.ErrorResult;
import com.drataza.lvgr.Director.ErrorStatus;
import com.drataza.lvgr.Director.OnDirectorListener;
import com.drataza.lvgr.Director.OnVideoRecordingListener;
import com.drataza.lvgr.VideoResolution;
import com.drataza.lvgr.ZoomData;
import com.drataza.videoedit.activities.MainActivity;

import java.io.File;
import java.util.List;

/**
 * Slot indices 0 to 3 follow PREVIEW_LAYOUT_RES_IDS, and nearly every callback finds its slot by
 * CID through indexOf, which returns the first match. onCameramanConnecting only claims a free
 * slot for a CID that no slot holds yet. The Director is built in onCreate, before any view
 * exists, while views, surfaces and touch listeners are wired in onCreateView.
 */
public class DirectorFragment extends Fragment {

	private final String TAG = "DirectorFragment";
	/**
	 * Ports handed to Director.setPortInfo in onCreate.
	 */
	private final int SERVER_PORT = 4545;
	private final int[] NATIVE_SOCKET_PORTS = { 8988, 8990, 8992 };
	
	/**
	 * Negative codes given to OnDirectorFragmentListener.onError, mapped from ErrorStatus in the
	 * Director's onError callback; ERROR_CAMERA_ERROR is what an ERROR_RECORD_UNKNOWN becomes.
	 */
	public static final int ERROR_CAMERA_IS_NOT_READY = -1;
	public static final int ERROR_NETWORK_ERROR = -2;
	public static final int ERROR_CAMERA_ERROR = -3;


	private Activity mParentActivity = null;
	private View mContentView = null;

	/**
	 * Slot indices into mScreen. MAIN_PREVIEW_SUB_LOCATION_SCREEN lies past the end of mScreen and
	 * indexes only the five-entry array from getViewInfos, where it holds the navigator's starting
	 * bounds.
	 */
	private final int DIRECTOR_SCREEN = 0;
	private final int CAMERAMAN_1_SCREEN = 1;
	private final int CAMERAMAN_2_SCREEN = 2;
	private final int CAMERAMAN_3_SCREEN = 3;
	private final int MAIN_PREVIEW_SUB_LOCATION_SCREEN = 4;

	/**
	 * The order here fixes the slot numbers: indexOf(int) maps a touched container's id back to
	 * its position, so entry 0 must stay the director's own camera.
	 */
	private final int[] PREVIEW_LAYOUT_RES_IDS = {
			R.id.cam_main_layout, R.id.cam_1st_layout,
			R.id.cam_2nd_layout, R.id.cam_3rd_layout };
	private Viewfinder[] mScreen = new Viewfinder[PREVIEW_LAYOUT_RES_IDS.length];
	/**
	 * The Viewfinder shown full screen. It starts as the director slot in initializeUIs,
	 * changeMainView replaces it, and it returns to the director slot whenever the cameraman on
	 * show leaves.
	 */
	private Viewfinder mCurrentMainPreviewScreen = null;
	/**
	 * Serialises slot changes made from the touch path: tap-to-swap, long-press teardown and touch
	 * focus all run inside it.
	 */
	private final Object mScreenToChangeLock = new Object();
	
	/**
	 * Marker in the thumbnail row at the slot the current main preview would occupy as a
	 * thumbnail; swapScreen moves it, and setMainViewSubViewFinderDeviceName writes the main
	 * view's name into it.
	 */
	private RelativeLayout mCurrentMainPreviewNavigator = null;
	
	/**
	 * Set in onCreateView when the platform enables translucent decor; initializeUIs then measures
	 * the real screen size instead of the display size.
	 */
	private boolean mIsTranslucentNavigation = false;

	/**
	 * Steps run by mControlHandler: CREATED_SURFACE counts surfaces, INIT_DIRECTOR schedules
	 * START_DIRECTOR 500 ms later, START_DIRECTOR calls start(), DIR_INIT_TIMEOUT unlocks input,
	 * CREATED_DIRECTOR polls until the group can be exited, and STOP_RECORDING ends a timed
	 * recording.
	 */
	private final int MSG_INIT_DIRECTOR = 2;
	private final int MSG_START_DIRECTOR = 3;
	private final int MSG_CREATED_SURFACE = 4;
	private final int MSG_DESTROY_SURFACE = 5;
	private final int MSG_STOP_RECORDING = 6;
	private final int MSG_CREATED_DIRECTOR = 7;
	private final int MSG_DIR_INIT_TIMEOUT = 8;
	

	private RelativeLayout mDirectorControlLayout;
	
	private ImageView mDirectingCommandButton = null;
	private ImageView mRecordingStartButton = null;
	
	private ChronometerView mRecordingChronometerView = null;
	private CountDownAnimation mCountDownAnimation = null;
	
	private RelativeLayout mPowerSavingScreen = null;
	/**
	 * True while the power-saving overlay is shown. showPowerSavingScreen stores it last, and
	 * onStart, the overlay's touch handler and pressedBackKey read it to bring the preview back.
	 */
	private boolean mIsPowerSavingPaused = false;
	
	/**
	 * Set once the back key asks the Director to leave the group. From then on touches are ignored
	 * and exitGroupRecorder no longer shows the power-saving screen.
	 */
	private boolean mIsPressedBackKey = false;
	private int mMainPreviewHeight = 720;
	
	
	/**
	 * Milliseconds after start() before input is unlocked even without onCreatedGroup;
	 * onGroupStarted and onError remove this message when they arrive first.
	 */
	private final int DIR_INIT_TIMEOUT_MS = 5000;
	/**
	 * Countdown in milliseconds passed to Director.startRecording. It is also added to the
	 * auto-stop delay, so the configured recording time counts from the end of the countdown.
	 */
	private final long RECORDING_COUNTDOWN_TIME = 3000;
	/**
	 * Both filled from ViewConfiguration in onCreateView. Movement of at least mTouchSlope pixels
	 * on either axis turns a touch into a drag, and mLongPressTimeout is how long a still touch
	 * must be held before teardown is offered.
	 */
	private int mTouchSlope = 0;
	private long mLongPressTimeout = 0;
	
	/**
	 * CID of the cameraman named in the open teardown dialog; the delete button reads it, and
	 * every way out of the dialog clears it.
	 */
	private String mTearDownCID = null;
	
	/**
	 * Records whether pauseCameraPreview was sent, so the preview is paused at most once and
	 * resumed only after a pause.
	 */
	private boolean mIsPreviewPaused = false;
	
	private DirectingCommands mDirectingCommands = null;
	
	private boolean mIsShowFrameRate = false;
	private boolean mSupportTouchFocus = false;
	
	/**
	 * Also gates pressedBackKey: until it is true, back shows an initializing toast and is
	 * consumed.
	 */
	private boolean mIsReady = false;
	
	/**
	 * Last battery level seen, from the battery broadcast or from Utils at recording start;
	 * onStopped reads it to warn that the file was saved on low battery.
	 */
	private int mBatteryLevel = 0;
	
	private RelativeLayout mHelpOverlayScreen = null;
	
	
	
	
	private OnDirectingCommandListener mOnDirectingCommandListener = null;
	
	/**
	 * Handles taps, long presses, drags and pinch zoom on every viewfinder container. Gestures are
	 * only acted on once mIsReady is true and the back key has not started exiting.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener mScreenTouchListener = new OnTouchListener() {
		// Gesture state of the current touch sequence. MODE_DONE, set after a long press or a
		// lift, makes every remaining event of that sequence do nothing.
		private int mode;
		private final int MODE_DONE = 0;
		private final int TOUCH_MODE = 1;
		private final int ZOOM_MODE = 2;
		private final int DRAG_MODE = 3;
		private final int LONG_TOUCH_MODE = 4;
		
		
		
		// Finger spacings recorded at pinch start and during the pinch; the zoom itself is applied
		// by the Viewfinder's scale methods.
		private float mStartDistanceForZoomDetection = 0f;
	    private float mEndDistanceForZoomDetection = 0f;
		private float mLastMotionX = 0;
		private float mLastMotionY = 0;
		
		
		
		private final int MSG_START_LONG_TOUCH = 1;
		// Bound to the Looper of the thread that builds the fragment. A queued
		// MSG_START_LONG_TOUCH fires after mLongPressTimeout unless a lift, a cancel, a second
		// finger or a drag removes it first.
		private Handler mTouchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_START_LONG_TOUCH:
					View touchView = (View)msg.obj;
					if (touchView != null) {
						// Marking the gesture done keeps the later lift from also counting as a
						// tap that would swap views.
						disconnectCameraman(touchView);
						mode = MODE_DONE;
					}
					break;
				}
			}
		};
		
		@Override
		protected void finalize() throws Throwable {
			if (mTouchHandler != null) {
				mTouchHandler.removeCallbacksAndMessages(null);
			}
			mTouchHandler = null;
			
			super.finalize();
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// mIsReady becomes true only when the group is created, the init timeout expires or
			// the director reports an error. Until then every touch is consumed and ignored.
			if (mIsReady && mCurrentMainPreviewScreen != null) {
				if (!mIsPressedBackKey) {
					// Any touch restarts the power-saving countdown when screen sleep is enabled.
					startTurnOffScreenTimeOut();

					// -1 when the view is not one of the four slot containers; the branches below
					// then only track the mode.
					int index = indexOf(v.getId());
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
			        case MotionEvent.ACTION_DOWN:
			        	mode = TOUCH_MODE;
			        	mStartDistanceForZoomDetection = 0f;
			    	    mEndDistanceForZoomDetection = 0f;
			        	
			        	mLastMotionX = event.getX();
			    		mLastMotionY = event.getY();
			        	
			        	// The touched view rides in msg.obj so the long-press handler knows which
			        	// slot to offer for teardown.
			        	Message msg = new Message();
						msg.what = MSG_START_LONG_TOUCH;
						msg.obj = v;
			        	mTouchHandler.sendMessageDelayed(msg, mLongPressTimeout);
			            break;

			        case MotionEvent.ACTION_UP:
			        	mTouchHandler.removeMessages(MSG_START_LONG_TOUCH);
			        	
			        	synchronized (mScreenToChangeLock) {
				        	if (index != -1) { 
				        		// Only a plain tap acts here. A thumbnail tap promotes that slot
				        		// to the main view; a tap on the main view focuses at the touch
				        		// point when touch focus is enabled. changeMainView leaves the
				        		// layout as it was when the slot has no CID or the Director
				        		// refuses it.
				        		if (mode == TOUCH_MODE) {
				        			if (mCurrentMainPreviewScreen.getContainer() != v) {
				        				if ( !changeMainView(index, false) ) {
				        				}
				        			} else {
				        				if (mSupportTouchFocus) {
				        					int focusX = (int)event.getX();
					        				int focusY = (int)event.getY();
					        				touchFocus(focusX, focusY);
				        				}
				        			}
				        		}
				        	}
			        	}
			        	mode = MODE_DONE;
			        	break;
			        // A second finger cancels any pending long press and starts pinch zoom, which
			        // reaches the Viewfinder only when the touched container is the main preview.
			        case MotionEvent.ACTION_POINTER_DOWN:
			        	mTouchHandler.removeMessages(MSG_START_LONG_TOUCH);
			        	
			        	mode = ZOOM_MODE;
			        	
			        	mStartDistanceForZoomDetection = spacing(event);
			        	
			        	if (index != -1) {
			        		if (mCurrentMainPreviewScreen.getContainer() == v) {
			        			mCurrentMainPreviewScreen.scaleBeginZoom(event);
			        		}
			        	}
			            break;
			        // Lifting one of two fingers ends the gesture, so the remaining finger cannot
			        // later count as a tap or start a drag.
			        case MotionEvent.ACTION_POINTER_UP:
			        	if (index != -1) {
			        		if (mCurrentMainPreviewScreen.getContainer() == v) {
			        			mCurrentMainPreviewScreen.scaleEndZoom(event);
			        		}
			        	}
			        	mode = MODE_DONE;
			            break;
			        case MotionEvent.ACTION_MOVE:
			        	if (mode == ZOOM_MODE) {
			        		mEndDistanceForZoomDetection = spacing(event);
			        		if (index != -1) {
			        			if (mCurrentMainPreviewScreen.getContainer() == v) {
			        				mCurrentMainPreviewScreen.scaleZoom(event);
			        			}
			        		}
			        	} else {
			        		// Only an undecided touch can turn into a drag. Example with a slop of
			        		// 16: moving 10 px across and 17 px down reaches the slop on y, so the
			        		// mode becomes DRAG_MODE and the long press is cancelled.
			        		if (mode != LONG_TOUCH_MODE && mode != DRAG_MODE && mode != MODE_DONE) {
			        			final float x = event.getX();
			    		        final float y = event.getY();
			    		        
			    		        final int xDiff = Math.abs((int)(mLastMotionX - x));
			    		        final int yDiff = Math.abs((int)(mLastMotionY - y));
			    		        
			    		        if (xDiff >= mTouchSlope || yDiff >= mTouchSlope) {
			    		        	mode = DRAG_MODE;
			    		        	mTouchHandler.removeMessages(MSG_START_LONG_TOUCH);
			    				}
			        		}
			        	}
			            break;
			        case MotionEvent.ACTION_CANCEL:
			        	mTouchHandler.removeMessages(MSG_START_LONG_TOUCH);
			        	mode = MODE_DONE;
			        	
			            break;
			        }
				}
			}
			
			return true;
		}
		
		
		// Euclidean distance between the first two pointers, or 0 with a single pointer; pointers
		// at (0, 0) and (30, 40) give 50.
		private float spacing(MotionEvent event) {
			float distance = 0;
			if (2 <= event.getPointerCount()) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				distance = (float) Math.sqrt(x * x + y * y);
			}
			return distance;
			}

		// Looks the slot up again from the view id. A connected cameraman slot gets a confirmation
		// dialog, the director slot only a toast, and a disconnected or unknown slot nothing.
		private void disconnectCameraman(View v) {
			synchronized (mScreenToChangeLock) {
				int index = indexOf(v.getId());
				
				switch (index) {
				case CAMERAMAN_1_SCREEN:
				case CAMERAMAN_2_SCREEN:
				case CAMERAMAN_3_SCREEN:
					if (mScreen[index] != null && mScreen[index].getStatus() == Status.CONNECTED) {
						showTearDownPopup(mScreen[index].getCID());
					}
					break;
				case DIRECTOR_SCREEN:
					showToast(R.string.msg_slotRemoveInvalid);
					break;
				case -1:
				default:
					break;
				}
			}
		}
		
		// Sends the touch point together with the focus box size and preview size, so the Director
		// can map it onto the camera behind the main preview's CID; portrait is taken as false
		// when the fragment is detached.
		private void touchFocus(int focusX, int focusY) {
			if (mCurrentMainPreviewScreen != null) {
				synchronized (mScreenToChangeLock) {
					if (mDirector != null) {
						String cid = mCurrentMainPreviewScreen.getCID();
						int previewWidth = mCurrentMainPreviewScreen.getWidth();
						int previewHeight = mCurrentMainPreviewScreen.getHeight();
						int focusWidth = mCurrentMainPreviewScreen.getFocusWidth();
						int focusHeight = mCurrentMainPreviewScreen.getFocusHeight();
						boolean isPortrait = false;
						if (getActivity() != null) {
							Resources res = getResources();
				            if (res != null) {
				                Configuration config = res.getConfiguration();
				                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				                    isPortrait = true;
				                } else {
				                	isPortrait = false;
				                }
				            }
						}
						
						mDirector.setTouchFocusArea(cid, isPortrait, focusX, focusY, focusWidth, focusHeight, previewWidth, previewHeight);
						
					}
				}
			}
		}
		
	};
	
	
	
	/**
	 * Last message code handled. exitDirector removes pending messages of that code and then sets
	 * mControlHandlerStop, after which every message is ignored.
	 */
	private int mControlHandlerWhat = 0;
	private boolean mControlHandlerStop = false;
	private Handler mControlHandler = new Handler() {
		// Number of surfaces reported available; startup continues only when it equals the four
		// slots.
		private int mCreatedSurfaceCounts = 0;
		
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			if (!mControlHandlerStop) {
				Log.d(TAG, " D>> MSG_xxx = " + msg.what);
				mControlHandlerWhat = msg.what;
				switch (msg.what) {
				case MSG_DESTROY_SURFACE:
					mCreatedSurfaceCounts--;
					break;
				case MSG_START_DIRECTOR:
					removeMessages(MSG_START_DIRECTOR);
					start();
					break;
				// arg1 carries the slot index set in initSurfaceTextureListener. Init is sent only
				// when the count equals mScreen.length exactly, so a fifth report pushes the count
				// past four and does not send it again.
				case MSG_CREATED_SURFACE:
					int viewfinderIndex = msg.arg1;
					SurfaceTexture surfaceTexture = (SurfaceTexture)msg.obj;
					if (surfaceTexture != null) {
						if (mScreen[viewfinderIndex] != null) {
							mScreen[viewfinderIndex].setSurfaceTexture(surfaceTexture);
						}
					}
					mCreatedSurfaceCounts++;
					if (mCreatedSurfaceCounts == mScreen.length) {
						sendEmptyMessage(MSG_INIT_DIRECTOR);
					}
					break;
					
				case MSG_INIT_DIRECTOR:
					initDirector();
					break;
				case MSG_DIR_INIT_TIMEOUT:
					mIsReady = true;
					break;
				// Exit poll started by exitGroupRecorder. Once the group exists, or if startup
				// never began, exitGroup is called; while createGroup is still pending
				// (INITIALIZED) the message is re-sent every 500 ms. Any other status ends the
				// poll without exiting.
				case MSG_CREATED_DIRECTOR:
					Log.d(TAG, "D>> MSG_CREATED_DIRECTOR mCurrentDirectorStatus = " + mCurrentDirectorStatus);
					if (mCurrentDirectorStatus == DIRECTOR_STATUS_CREATED
							|| mCurrentDirectorStatus == DIRECTOR_STATUS_NONE) {
						if (mDirector != null) {
							mDirector.exitGroup();
						}
					} else if (mCurrentDirectorStatus == DIRECTOR_STATUS_INITIALIZED) {
						sendEmptyMessageDelayed(MSG_CREATED_DIRECTOR, 500);
					}
					
					
					break;
				// Auto-stop scheduled by startRecording for the recording time plus the countdown.
				case MSG_STOP_RECORDING:
					stopRecording();
					break;
				}
			}
		}
	};
	
	/**
	 * Screen-sleep settings read in initializeUIs; mTurnOffScreenTimeOut defaults to 60 000 ms and
	 * is replaced only when screen sleep is enabled.
	 */
	private boolean mSupportScreenSleep = false;
	private int mTurnOffScreenTimeOut = (1000*60);
	private final int MSG_TURN_OFF_SCREEN = 1;
	/**
	 * Shows the power-saving screen when the inactivity timer posted by startTurnOffScreenTimeOut
	 * runs out.
	 */
	private Handler mTurnOffScreenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TURN_OFF_SCREEN:
				showPowerSavingScreen(true);
				break;
			}
		}
	};
	
	private OnDirectorFragmentListener mOnDirectorFragmentListener = null;

	/**
	 * Hotspot parameters taken from the newInstance arguments and passed to Director.setNetwork in
	 * start(); the SSID also supplies the director's displayed name.
	 */
	private String mMobileApSSID = null;
	private boolean mMobileApSecurity = true;
	private String mMobileApPassword = null;
	private int mMobileApChannel = 0;

	private Director mDirector = null;

	/**
	 * Director lifecycle as tracked here: start() sets INITIALIZED just before createGroup, and
	 * onCreatedGroup sets CREATED. MSG_CREATED_DIRECTOR reads it to choose between exiting and
	 * waiting.
	 */
	private final int DIRECTOR_STATUS_NONE = 0;
	private final int DIRECTOR_STATUS_INITIALIZED = 1;
	private final int DIRECTOR_STATUS_CREATED = 2;
	private final int DIRECTOR_STATUS_STARTED = 3;
	private final int DIRECTOR_STATUS_PAUSED = 4;
	private final int DIRECTOR_STATUS_STOPPED = 5;
	private final int DIRECTOR_STATUS_DESTROYED = 6;
	private int mCurrentDirectorStatus = DIRECTOR_STATUS_NONE;

	
	/**
	 * The battery broadcast carries the charge under the level extra. At 15 or below a recording
	 * in the STARTED state is stopped; other states are left as they are.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mBatteryLevel = intent.getIntExtra("level", 0);
			if (mBatteryLevel <= 15) {
				
				if (mRecordingStatus == RecordingStatus.RECORDING_STATUS_STARTED) {
					stopRecording();
				}
				
			}
			
		}
	};
	/**
	 * Becomes true on the first window focus; onPause leaves the group only after that.
	 */
	private boolean mIsWindowReady = false;
	/**
	 * Makes exitGroupRecorder run once, whichever of onPause, onStop or the hotspot error arrives
	 * first.
	 */
	private boolean mIsExitedGroupRecorder = false;
	
	
	/**
	 * UI-side recording states; updateRecordingDisplay stores every one of them except PAUSED.
	 */
	private enum RecordingStatus {
		RECORDING_STATUS_INITIALIZED,
		RECORDING_STATUS_STOPED,
		RECORDING_STATUS_STARTED,
		RECORDING_STATUS_STARTING,
		RECORDING_STATUS_PAUSED
	}
	
	
	private RecordingStatus mRecordingStatus = RecordingStatus.RECORDING_STATUS_INITIALIZED;
	/**
	 * Auto-stop length in milliseconds, set in onCreate from the recording-time setting scaled by
	 * 60 000, so a setting of 5 gives 300 000.
	 */
	private long mRecordingTimeOut;
	

	/**
	 * Thumbnail size and positions in dp. The x positions 12, 132, 252 and 372 step by 120 while
	 * each thumbnail is 112 wide, leaving 8 dp between neighbours, all on one row at 285 dp.
	 */
	private final int VIEW_FINDER_WIDTH_DP = 112;
	private final int VIEW_FINDER_HEIGHT_DP = 63;
	
	
	
	private final int VIEW_FINDER_DIRECTOR_X_DP = 12;
	private final int VIEW_FINDER_DIRECTOR_Y_DP = 285;
	private final int VIEW_FINDER_1_X_DP = 132;
	private final int VIEW_FINDER_1_Y_DP = 285;
	private final int VIEW_FINDER_2_X_DP = 252;
	private final int VIEW_FINDER_2_Y_DP = 285;
	private final int VIEW_FINDER_3_X_DP = 372;
	private final int VIEW_FINDER_3_Y_DP = 285;
	
	/**
	 * Offset and size in dp of the icon inside the navigator, applied in initializeUIs.
	 */
	private final int VIEW_FINDER_VIEWING_MARGIN_TOP_DP = 2;
	private final int VIEW_FINDER_VIEWING_MARGIN_RIGHT_DP = 2;
	private final int VIEW_FINDER_VIEWING_WIDTH_DP = 27;
	private final int VIEW_FINDER_VIEWING_HEIGHT_DP = 22;

	private final int DIRECTING_CMD_LEFT_DP = 6;
	private final int DIRECTING_CMD_TOP_DP = 15;
	private final int DIRECTING_CMD_WIDTH_DP = 32;
	private final int DIRECTING_CMD_HEIGHT_DP = 32;
	
	private final int INDICATOR_LAYOUT_MARGIN_TOP_DP = 27;
	private final int INDICATOR_LAYOUT_HEIGHT_DP = 14;
	private final int RECORDING_BUTTON_MARGIN_RIGHT_DP = 51;
	private final int RECORDING_BUTTON_WIDTH_DP = 82;
	private final int RECORDING_BUTTON_HEIGHT_DP = 82;
	private final int PREVIEW_PADDING = 1;
	
	
	
	
	
	/**
	 * Help overlay arrows and captions in dp, converted with getCalculatedDpToPx in initializeUIs.
	 * Items 1 and 4 are placed by left margins, 2 and 3 by right margins, 1 and 2 by top margins
	 * and 3 and 4 by bottom margins.
	 */
	private final int DIRECTOR_OVERLAY_ARROW1_WIDTH = 31;
	private final int DIRECTOR_OVERLAY_ARROW1_HEIGHT = 26;
	private final int DIRECTOR_OVERLAY_ARROW1_MARGIN_LEFT = 38;
	private final int DIRECTOR_OVERLAY_ARROW1_MARGIN_TOP = 30;
	
	private final int DIRECTOR_OVERLAY_TEXT_SIZE = 14;
	private final int DIRECTOR_OVERLAY_TEXT1_MARGIN_LEFT = 15;
	private final int DIRECTOR_OVERLAY_TEXT1_MARGIN_TOP = 60;
	private final int DIRECTOR_OVERLAY_TEXT1_WIDTH = 100;
	private final int DIRECTOR_OVERLAY_TEXT1_HEIGHT = 50;
	
	
	private final int DIRECTOR_OVERLAY_ARROW2_WIDTH = 15;
	private final int DIRECTOR_OVERLAY_ARROW2_HEIGHT = 24;
	private final int DIRECTOR_OVERLAY_ARROW2_MARGIN_RIGHT = 107;
	private final int DIRECTOR_OVERLAY_ARROW2_MARGIN_TOP = 124;
	private final int DIRECTOR_OVERLAY_TEXT2_MARGIN_RIGHT = 46;
	private final int DIRECTOR_OVERLAY_TEXT2_MARGIN_TOP = 69;
	private final int DIRECTOR_OVERLAY_TEXT2_WIDTH = 137;
	private final int DIRECTOR_OVERLAY_TEXT2_HEIGHT = 50;
	
	
	private final int DIRECTOR_OVERLAY_ARROW3_WIDTH = 26;
	private final int DIRECTOR_OVERLAY_ARROW3_HEIGHT = 50;
	private final int DIRECTOR_OVERLAY_ARROW3_MARGIN_RIGHT = 257;
	private final int DIRECTOR_OVERLAY_ARROW3_MARGIN_BOTTOM = 62;
	private final int DIRECTOR_OVERLAY_TEXT3_MARGIN_RIGHT = 166;
	private final int DIRECTOR_OVERLAY_TEXT3_MARGIN_BOTTOM = 114;
	private final int DIRECTOR_OVERLAY_TEXT3_WIDTH = 197;
	private final int DIRECTOR_OVERLAY_TEXT3_HEIGHT = 50;
	
	
	
	private final int DIRECTOR_OVERLAY_ARROW4_WIDTH = 13;
	private final int DIRECTOR_OVERLAY_ARROW4_HEIGHT = 25;
	private final int DIRECTOR_OVERLAY_ARROW4_MARGIN_LEFT = 68;
	private final int DIRECTOR_OVERLAY_ARROW4_MARGIN_BOTTOM = 67;
	private final int DIRECTOR_OVERLAY_TEXT4_MARGIN_LEFT = 16;
	private final int DIRECTOR_OVERLAY_TEXT4_MARGIN_BOTTOM = 97;
	private final int DIRECTOR_OVERLAY_TEXT4_WIDTH = 128;
	private final int DIRECTOR_OVERLAY_TEXT4_HEIGHT = 50;
	
	
	
	private final int DIRECTOR_REC_TIMER_MARGIN_TOP_DP = 27;
	private final int DIRECTOR_REC_TIMER_BLINK_SIZE_DP = 9;
	private final int DIRECTOR_REC_TIMER_TEXT_SIZE_DP = 11;
	
	private final int DIRECTOR_NAME_TEXT_SIZE_DP = 10;
	

	
	/**
	 * If the lost cameraman was on the main view, the command menu is closed and the director slot
	 * is brought back without forcing, all before the slot's CID is cleared. The name is read
	 * before clearing so the toast can name the device, and clearing the CID frees the slot for
	 * onCameramanConnecting.
	 */
	private void onCameramanDisconnected(String cid) {
		
		if (mCurrentMainPreviewScreen != null) {
			String mainViewScreenCID = mCurrentMainPreviewScreen.getCID();
			if (mainViewScreenCID != null) {
				if (mainViewScreenCID.equalsIgnoreCase(cid)) {
					if (mDirectingCommands != null) {
						mDirectingCommands.hideDirectingCommands();
					}
					
					hideDirectingCommandButton();
					
					changeMainView(DIRECTOR_SCREEN,	false);
				}
			}
		}
		
		int viewFinderIndex = indexOf(cid);

		if (viewFinderIndex >= 0 && viewFinderIndex < mScreen.length) {
			updateScreenStatus(viewFinderIndex, Viewfinder.Status.DISCONNECTED);
			String deviceName = mScreen[viewFinderIndex].getDeviceName();
			mScreen[viewFinderIndex].setCID(null);
			mScreen[viewFinderIndex].setDeviceName(null);
			showToast(String.format(getResources().getString(R.string.msg_slotRemoved), deviceName));
		}
	}

	/**
	 * Replaces the director slot's initial CID with the id the group reports and makes it the main
	 * preview. When zoom is supported, the range becomes 0 to zoomMax and pinch changes are
	 * mirrored into the Viewfinder and sent to the Director. Enabling the record button, setting
	 * mIsReady and cancelling the init timeout come last.
	 */
	private void onGroupStarted(String directorId) {
		if (mScreen[DIRECTOR_SCREEN] != null) {
			mScreen[DIRECTOR_SCREEN].setCID(directorId);

			mDirector.setMainPreview(directorId, false);
			
			if(mDirector.isZoomSupported()) {
				ZoomData directorZoomData = mDirector.getZoomData();
				if(directorZoomData!=null) {
					
					final int zoomValue = directorZoomData.getZoom();
					final int zoomMax = directorZoomData.getZoomMax();
					final List<Integer> zoomRatios = directorZoomData.getZoomRatios();
					
					setZoomRange(DIRECTOR_SCREEN,0, zoomMax);
					
					
					mScreen[DIRECTOR_SCREEN].setZoomRatios(zoomRatios);
					// The ratio list is indexed by zoom step: at step 2 the renderer shows
					// zoomRatios.get(2).
					mScreen[DIRECTOR_SCREEN].setZoomRendererValue(zoomRatios.get(zoomValue));
					
					mScreen[DIRECTOR_SCREEN].setZoom(zoomValue);
					
					
					mScreen[DIRECTOR_SCREEN]
							.setOnZoomRendererChangeListener(new OnZoomChangedListener() {
								@Override
								public void onZoomValueChanged(int value) {
									if (mScreen[DIRECTOR_SCREEN] != null) {
										mScreen[DIRECTOR_SCREEN].setZoom(value);										
										List<Integer> zoomRatios = mScreen[DIRECTOR_SCREEN].getZoomRatios();
										if(zoomRatios != null) {
											mScreen[DIRECTOR_SCREEN].setZoomRendererValue(zoomRatios.get(value));
										}
										
										
										mDirector.changeZoom(
												mScreen[DIRECTOR_SCREEN]
														.getCID(), value);
									}
								}

								@Override
								public void onZoomStart() {
								}

								@Override
								public void onZoomEnd() {
								}
							});
				}
			}
			
			updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_STOPED);
			
			mIsReady = true;
			mControlHandler.removeMessages(MSG_DIR_INIT_TIMEOUT);	
		}
		
	}

	/**
	 * Only marks a slot that onCameramanConnecting already bound to this CID; an unknown CID is
	 * ignored.
	 */
	private void onCameramanAdded(String cid) {
		Log.d(TAG, "onCameramanAdded = ");
		
		int  viewfinderIndex = indexOf(cid);

		if ( viewfinderIndex != -1) {
			updateScreenStatus(viewfinderIndex, Viewfinder.Status.CONNECTED);
		}
	}
	
	
	/**
	 * Unlike a disconnect, the slot keeps its CID and only its name is blanked, and the switch
	 * back to the director view is forced.
	 */
	private void onCameramanRemoved(String cid) {
		Log.d(TAG, "onCameramanRemoved = ");
		
		if (mCurrentMainPreviewScreen != null) {
			String mainViewScreenCID = mCurrentMainPreviewScreen.getCID();
			if (mainViewScreenCID != null) {
				if (mainViewScreenCID.equalsIgnoreCase(cid)) {
					if (mDirectingCommands != null) {
						mDirectingCommands.hideDirectingCommands();
					}
					
					hideDirectingCommandButton();
					
					changeMainView(DIRECTOR_SCREEN,	true);
					
				}
			}
		}

		int viewfinderIndex = indexOf(cid);

		if ( viewfinderIndex != -1) {
			mScreen[viewfinderIndex].setDeviceName("");
			updateScreenStatus(viewfinderIndex, Viewfinder.Status.DISCONNECTED);
			
		}
		
	}
	
	/**
	 * Copies the cameraman's zoom range, current step and ratio list into its slot and attaches a
	 * renderer listener. Pinch start, each step and pinch end are forwarded to the Director with
	 * the CID the slot holds at that moment, and only for cameraman slots, never for index 0.
	 */
	private void onCameramanZoomData(String cid, ZoomData data) {
		final int viewfinderIndex = indexOf(cid);
		Log.d(TAG, "> SIG_ZOOM_MAX_VALUE_CNF : from Client IP = ");

		if ( viewfinderIndex != -1) {
			if (data != null) {	
				if (mScreen[viewfinderIndex] != null) {		
					if(data!=null) {
						mScreen[viewfinderIndex].setZoom(data.getZoom());
						mScreen[viewfinderIndex].setZoomMin(data.getZoomMin());
						mScreen[viewfinderIndex].setZoomMax(data.getZoomMax());
						mScreen[viewfinderIndex].setZoomRatios(data.getZoomRatios());
						if(data!=null && data.getZoomRatios()!=null) {
							mScreen[viewfinderIndex].setZoomRendererValue(data.getZoomRatios().get(data.getZoom()));
						}
						
					}
					
					mScreen[viewfinderIndex].setOnZoomRendererChangeListener(new OnZoomChangedListener() {
						@Override
						public void onZoomValueChanged(int value) {
							if (mScreen[viewfinderIndex] != null) {
								mScreen[viewfinderIndex].setZoom(value);
								List<Integer> zoomRatios = mScreen[viewfinderIndex].getZoomRatios();
								if(zoomRatios != null) {
									mScreen[viewfinderIndex].setZoomRendererValue(zoomRatios.get(value));
								}
								
								if (viewfinderIndex > DIRECTOR_SCREEN && viewfinderIndex < mScreen.length) {
									String cid = mScreen[viewfinderIndex].getCID();
									mDirector.changeZoom(cid, value);
			
								}
									
							}
						}
						@Override
						public void onZoomStart() {
							if (viewfinderIndex > DIRECTOR_SCREEN && viewfinderIndex < mScreen.length) {
								
								int value = mScreen[viewfinderIndex].getZoom();
								String cid = mScreen[viewfinderIndex].getCID();
								mDirector.startZoom(cid, value);
							}
						}
						@Override
						public void onZoomEnd() {
							if (viewfinderIndex > DIRECTOR_SCREEN && viewfinderIndex < mScreen.length) {
								String cid = mScreen[viewfinderIndex].getCID();
								mDirector.endZoom(cid);
			
							}					
						}
					});
					
				}
			}
		}
	}

	
	
	/**
	 * Packs the hotspot settings under SSID, IS_OPEN, PASSWORD and CHANNEL; onCreate reads them
	 * back by the same keys.
	 */
	public static final DirectorFragment newInstance(String ssid, boolean isOpen, String password, int channel) {
		DirectorFragment f = new DirectorFragment();
		Bundle bdl = new Bundle();
		bdl.putString("SSID", ssid);
		bdl.putBoolean("IS_OPEN", isOpen);
		bdl.putString("PASSWORD", password);
		bdl.putInt("CHANNEL", channel);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mParentActivity = getActivity();
		
		Context context = mParentActivity.getApplicationContext();

		if (getArguments() != null) {
			mMobileApSSID = getArguments().getString("SSID");
			// setNetwork takes whether the hotspot is secured, the inverse of "IS_OPEN".
			mMobileApSecurity = !getArguments().getBoolean("IS_OPEN");
			mMobileApPassword = getArguments().getString("PASSWORD");
			mMobileApChannel = getArguments().getInt("CHANNEL");
			
		}
		
		// Sends the chosen command to the cameraman on the main view and confirms it with a toast;
		// values outside DirectingCommand's range are only logged. The button and hidden views are
		// restored first, whatever the outcome.
		mOnDirectingCommandListener = new OnDirectingCommandListener() {
			@Override
			public void onSelected(final int command) {
				hideDirectingCommandButton();
				
				DirectingCommand directingCommand = new DirectingCommand();
				if (directingCommand.getCount() > command && command >= 0) {
					String format = mParentActivity.getResources().getString(R.string.cmd_sent);
					String commandString = mParentActivity.getResources().getString(directingCommand.getStringId(command));
					showToast(String.format(format, commandString));
					String clientID = mCurrentMainPreviewScreen.getCID();
					if (mDirector != null) {
						mDirector.sendCustomCommand(clientID, CustomSignal.SIG_DIRECTING_COMMAND, command);
					}
				} else {
					Log.e(TAG, "Unknown command = " + command);
				}
			}
			@Override
			public void onCanceled() {
				hideDirectingCommandButton();
			}
		};
		
		// Created before any view exists, so Director callbacks can arrive only after onCreateView
		// has built the slots they update.
		mDirector = new Director(getActivity().getApplicationContext());
		// When setPortInfo throws, onCreate returns here, so the hidden settings, the recording
		// time and setDirectorListeners are all skipped.
		try {
			mDirector.setPortInfo(SERVER_PORT, NATIVE_SOCKET_PORTS);
		} catch (IllegalArgumentException iaex) {
			Log.e(TAG, "Cannot set ports: " + iaex.getMessage());
			return;
		}
		boolean isLogToFile = GRSettings.isLogToFile(context);
		mDirector.setHiddenSetting(false, isLogToFile);
		
		
		mRecordingTimeOut = GRSettings.getRecordingTime(context) * 60 * 1000;

		setDirectorListeners();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Full screen is requested before inflation. Where the platform's translucent-decor flag
		// is set, the navigation bar is also made translucent, and that choice decides which
		// screen size initializeUIs measures.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
		if (id != 0) {
		    boolean enabled = getResources().getBoolean(id);
		    if (enabled) {
			    mIsTranslucentNavigation = enabled;
			    getActivity().getWindow().setFlags(
		    		    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, 
		    		    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		    }
		}
		
		
		try {
			mContentView = inflater.inflate(R.layout.director_fragment, container, false);
		} catch (InflateException ife) {
			ife.printStackTrace();
			mContentView = null;
		}
		if (mContentView != null) {
			initializeUIs();
		}
		
		// initializeUIs leaves the help overlay hidden; it is shown here only while the setting
		// says it has not been dismissed, and the overlay's touch handler flips that setting.
		if (!GRSettings.getOnScreenHelpAgain(getActivity())) {
			if (mHelpOverlayScreen != null) {
				mHelpOverlayScreen.setVisibility(View.VISIBLE);
			}
		}
		
		// Read after initializeUIs; the touch listener needs these values only once touches
		// arrive.
		mTouchSlope = ViewConfiguration.get(mParentActivity).getScaledTouchSlop();
		
		ViewConfiguration.get(mParentActivity);
		mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		
		
		return mContentView;
	}
	
	
	
	/**
	 * Stops any recording; a countdown is cancelled first and then falls through into the stop.
	 * With screen sleep on and back not pressed, the power-saving screen pauses the preview and
	 * the group stays up; without screen sleep, MSG_CREATED_DIRECTOR leads to exitGroup.
	 */
	private void exitGroupRecorder() {
		if (!mIsExitedGroupRecorder) {
			Log.e(TAG, "exitGroupRecorder()");
			switch (mRecordingStatus) {
			case RECORDING_STATUS_STARTING:
				cancelCountDownAnimation();
			case RECORDING_STATUS_STARTED:
			case RECORDING_STATUS_PAUSED:
				stopRecording();
				break;
			default:
				break;
			}
			
			if (mSupportScreenSleep) {
				if (!mIsPressedBackKey) {
					showPowerSavingScreen(true);
				}
			} else {
				mControlHandler.sendEmptyMessage(MSG_CREATED_DIRECTOR);
			}
			
			mIsExitedGroupRecorder = true;
			
		}
	}
	
	@Override
	public void onResume() {
		Log.e(TAG, "onResume()");
		
		super.onResume();
	}
	

	@Override
	public void onPause() {
		Log.e(TAG, "onPause() window ready = " + mIsWindowReady);
		if (mIsWindowReady) {
			exitGroupRecorder();
		}
		super.onPause();
	}
	
	
	// Forwarded by the hosting activity; fragments get no window focus callback of their own.
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.e(TAG, "onWindowFocusChanged() hasFocus = " + hasFocus);
		if (!mIsWindowReady) {
			if (hasFocus) {
				mIsWindowReady = true;
			}
		}
	}
	
	

	@Override
	public void onStop() {
		Log.e(TAG, "onStop()");
		
		// onStop always tries to exit; the once-only flag keeps an exit already done in onPause
		// from repeating.
		exitGroupRecorder();
		
		getActivity().getApplicationContext().unregisterReceiver(mBatteryReceiver);
		
		super.onStop();
	}

	
	@Override
	public void onStart() {
		Log.e(TAG, "onStart()");
		
		if (mIsPowerSavingPaused) {
			showPowerSavingScreen(false);
		}
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering; onStop unregisters it from the same application context.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		getActivity().getApplicationContext().registerReceiver(mBatteryReceiver, intentFilter);
		
		super.onStart();
	}

	@Override
	public void onDestroy() {
		
		// With screen sleep on, exitGroupRecorder only paused the preview, so the group is left
		// here.
		if (mSupportScreenSleep) {
			if (mDirector != null) {
				mDirector.exitGroup();
				mDirector = null;
			}
		}
		
		
		
		mDirector = null;
		
		mOnDirectorFragmentListener = null;
		mOnDirectingCommandListener = null;
		mScreenTouchListener = null;
		mControlHandler = null;
		mTurnOffScreenHandler = null;
		mBatteryReceiver = null;
		mRecordingStatus = null;
	
		mParentActivity = null;
		
		mMobileApSSID = null;
		mMobileApPassword = null;
		
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
			
		// Releases every Viewfinder and nulls mScreen, after which indexOf(String) returns -1 for
		// any CID.
		if (mScreen != null) {
			
			for (int index = 0; index < mScreen.length; index++) {
				if (mScreen[index] != null) {
					mScreen[index].getContainer().setOnTouchListener(null);
					mScreen[index].destroy();
					mScreen[index] = null;
				}
			}
			mScreen = null;
			mCurrentMainPreviewScreen = null;
		}

		Utils.unbindDrawables(mContentView);
		
		mCurrentMainPreviewNavigator = null;
		mCurrentMainPreviewScreen = null;
		mRecordingChronometerView = null;
		mCountDownAnimation = null;
		mDirectingCommandButton = null;
		mRecordingStartButton = null;
		
		if (mHelpOverlayScreen != null) {
			mHelpOverlayScreen.setOnTouchListener(null);
			mHelpOverlayScreen = null;
		}
		
		mPowerSavingScreen = null;
		
		if (mDirectingCommands != null) {
			mDirectingCommands.setOnDirectingCommandListener(null);
			mDirectingCommands = null;
		}
		
		// mDirectingCommands was set to null just above, so this block never runs.
		if (mDirectingCommands != null) {
			mDirectingCommands.destroy();
			mDirectingCommands = null;
		}
		
		mContentView = null;
		
		super.onDestroyView();
	}


	/**
	 * Edit now finishes the host activity and opens the editor with the saved file's path under
	 * the FILE_PATH extra; Edit later only closes the dialog.
	 */
	private void showEditDialog(final String filePath) {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
				getActivity());
		alert_confirm.setTitle(R.string.title_note);
		alert_confirm.setMessage(R.string.msg_editConfirm);
		alert_confirm.setPositiveButton(R.string.btn_editNow,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mParentActivity != null) {
							mParentActivity.finish();
						}

						String EXTRA_FILE_PATH = "com.drataza.videoedit.FILE_PATH";
						Intent intent = new Intent(getActivity()
								.getApplicationContext(), MainActivity.class);
						intent.putExtra(EXTRA_FILE_PATH, filePath);
						startActivity(intent);

						dialog.dismiss();

					}
				});
		alert_confirm.setNegativeButton(R.string.btn_editLater,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert_confirm.create().show();
	}

	/**
	 * Routes Director events to the fragment: cameraman events to the onCameraman methods,
	 * recording events to updateRecordingDisplay and its dialogs, and focus results to the slot
	 * found by CID.
	 */
	private void setDirectorListeners() {
		if (mDirector != null) {
			mDirector.setOnDirectorListener(new OnDirectorListener() {
				@Override
				public void onConnectingCameraman(String cid) {
					DirectorFragment.this.onCameramanConnecting(cid);
				}

				@Override
				public void onConnectedCameraman(String cid){
					DirectorFragment.this.onCameramanConnected(cid);			
				}
				
				@Override
				public void onAddedCameraman(String cid) {
					DirectorFragment.this.onCameramanAdded(cid);

				}
			
				@Override
				public void onRemovedCameraman(String cid) {
					DirectorFragment.this.onCameramanRemoved(cid);					
				}

				@Override
				public void onDisconnectedCameraman(String cid) {
					DirectorFragment.this.onCameramanDisconnected(cid);
				}

				@Override
				public void onZoomDataOfCameraman(String cid, ZoomData data) {
					DirectorFragment.this.onCameramanZoomData(cid, data);
				}

				@Override
				public void onCreatedGroup(String directorId) {
					// CREATED is recorded before onGroupStarted, so an exit poll already running
					// sees it on its next pass.
					mCurrentDirectorStatus = DIRECTOR_STATUS_CREATED;
					DirectorFragment.this.onGroupStarted(directorId);
				}

				@Override
				public void onExitedGroup() {
					exitDirector();
				}

				@Override
				public void onError(ErrorStatus error) {
					
					// Every error unlocks input and cancels the init timeout, so pressedBackKey
					// can exit instead of showing the initializing toast. Camera, network and
					// unknown recording errors go to the host listener when one is set, otherwise
					// to a toast; a disabled hotspot starts the exit.
					mIsReady = true;
					mControlHandler.removeMessages(MSG_DIR_INIT_TIMEOUT);
					
					if (ErrorStatus.ERROR_EXPIRED_PERIOD == error) {
						showToast(R.string.msg_expiredPeriod);
					} else if (ErrorStatus.ERROR_CAMERA_IS_NOT_READY == error) {
						if (mOnDirectorFragmentListener != null) {
							mOnDirectorFragmentListener
									.onError(ERROR_CAMERA_IS_NOT_READY);
						} else {
							showToast(R.string.msg_cameraIsNotReady);
						}
					} else if (ErrorStatus.ERROR_NETWORK_ERROR == error) {
						if (mOnDirectorFragmentListener != null) {
							mOnDirectorFragmentListener
									.onError(ERROR_NETWORK_ERROR);
						} else {
							showToast(R.string.msg_wifiConnectionFailed);
						}
					} else if (ErrorStatus.ERROR_RECORD_UNKNOWN == error) {
						if (mOnDirectorFragmentListener != null) {
							mOnDirectorFragmentListener
									.onError(ERROR_CAMERA_ERROR);
						} else {
							showToast(R.string.msg_unknownCamera);
						}
					} else if (ErrorStatus.ERROR_DISABLED_HOTSPOT == error) {
						exitGroupRecorder();
					}
						
				}

				@Override
				public void onReceivedCommand(String cid,
						int key, Object value) {
				}

				@Override
				public void onFrameRate(String cid, final int frameRate) {
					DirectorFragment.this.updateFrameRate(cid, frameRate);
				}
				
				@Override
				public void onTouchFocusResultOfCameraman(String cid,
						boolean result) {
					int index = indexOf(cid);
					
					if ( index != -1) {
						if (mScreen[index] != null) {
							mScreen[index].setAutoFocusResult(result);
						}
					}
				}
			});

			mDirector
					.setOnVideoRecordingListener(new OnVideoRecordingListener() {
						@Override
						public void onStopped(String saveFilePath) {
							// The file goes to the media scanner before the edit dialog offers it;
							// the low-battery toast uses the level last stored in mBatteryLevel.
							rescanMediaFile(saveFilePath);

							updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_STOPED);
							
							showEditDialog(saveFilePath);

							if (mBatteryLevel <= 15) {
								showToast(R.string.msg_saveOnLowBattery);
							}

						}

						@Override
						public void onStarting(long startTime) {
							// A positive start time plays the countdown animation; the button
							// stays disabled until onStarted.
							if (startTime > 0) {
								startCountDownAnimation();
							}
							
							updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_STARTING);
							
						}

						@Override
						public void onStarted() {
							// The countdown is cancelled in case it is still running when
							// recording begins.
							cancelCountDownAnimation();
							updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_STARTED);
						}

						@Override
						public void onPaused() {
							updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_PAUSED);
						}

						@Override
						public void onFailed(ErrorStatus error) {
							// Ignored once already stopped. Size and storage limits get a dialog,
							// anything else a toast, and any countdown is cancelled before the
							// button returns to start.
							if(mRecordingStatus!=RecordingStatus.RECORDING_STATUS_STOPED)
							{
								if (error == ErrorStatus.ERROR_RECORD_MAX_FILE_SIZE){
									showAlertDialog(getString(R.string.msg_maxFileSize));
								}
								else if(error == ErrorStatus.ERROR_RECORD_STORAGE_FULL)
								{
									showAlertDialog(getString(R.string.msg_storageFull));
								}								
								else 
								{
									showToast(R.string.msg_recordFailed);
								}
								cancelCountDownAnimation();
								updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_STOPED);
							}	
						}

						@Override
						public void onCanceled() {
							showToast(R.string.msg_recordCanceled);
							cancelCountDownAnimation();
							updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_STOPED);
						}
					});

			// Focus feedback is drawn on whichever slot holds the CID; unknown CIDs are ignored.
			mDirector.setOnTouchFocusListener(new Director.OnTouchFocusListener() {
				@Override
				public void onTouchFocus(String cid, int x, int y) {
					int screenIndex = indexOf(cid);
					if (-1 != screenIndex) {
						mScreen[screenIndex].setTouchFocus(x, y);
					}
				}
				@Override
				public void onAutoFocusResult(String cid, boolean result) {
					int screenIndex = indexOf(cid);
					if (-1 != screenIndex) {
						mScreen[screenIndex].setAutoFocusResult(result);
					}
				}
			});
		}
	}

	/**
	 * Three-way move: the main preview takes the navigator's current bounds, the navigator jumps
	 * to the selected thumbnail's slot, and the selected slot takes the full-screen bounds.
	 * Example: with the director full screen and the navigator at (12, 285) dp, tapping the slot
	 * at (132, 285) dp puts the director back at (12, 285), the navigator at (132, 285) and that
	 * cameraman full screen.
	 */
	private void swapScreen(final Viewfinder selectedCamPreview, Viewfinder currentMainPreview) {
		if (selectedCamPreview != null) {
			if (currentMainPreview != null) {
				ViewInfo currentMainPreviewInfo = currentMainPreview.getViewInfo();
				ViewInfo currentMainPreviewNavigatorInfo = getCurrentMainPreviewNavigatorViewInfo();

				currentMainPreview.setViewInfo(currentMainPreviewNavigatorInfo);
				setCurrentMainPreviewNavigatorLocation(selectedCamPreview.getViewInfo());

				selectedCamPreview.setViewInfo(currentMainPreviewInfo);

				selectedCamPreview.resizeScreen(true);
				currentMainPreview.resizeScreen(false);
			}
		}
	}

	/**
	 * Each available surface is posted to mControlHandler with its slot index, and startup waits
	 * until all four have arrived. Returning false from onSurfaceTextureDestroyed tells the
	 * TextureView not to release the SurfaceTexture itself.
	 */
	private void initSurfaceTextureListener(final int index) {
		if (index >= 0 && index < mScreen.length) {
			if (mScreen[index] == null) {
				Log.e(TAG, "Screen[" + index + "] is null");
			} else if (mScreen[index].getTextureView() != null) {
				mScreen[index].setPreviewSurfaceListener(new SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface) {
					}
					
					@Override
					public void onSurfaceTextureSizeChanged(
							SurfaceTexture surface, int width, int height) {
					}
					
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						return false;
					}
					
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture surface,
							int width, int height) {
						
						Message msg = mControlHandler.obtainMessage();
						msg.what = MSG_CREATED_SURFACE;
						msg.arg1 = index;
						msg.obj = surface;
						mControlHandler.sendMessage(msg);
					}
				});
			}
		} else {
			Log.e(TAG, "Unknown index for screen : " + index);
		}
	}

	/**
	 * Builds the four Viewfinders and lays out every control from the dp constants. A slot whose
	 * container is missing gets no surface listener, and since MSG_INIT_DIRECTOR waits for four
	 * surfaces, the director would then never start.
	 */
	private void initializeUIs() {
		Mode mode = Mode.TEXTURE_VIEW_ONLY;

		for (int index = 0; index < PREVIEW_LAYOUT_RES_IDS.length; index++) {
			mode = Mode.TEXTURE_VIEW_ONLY;
			// mode is always TEXTURE_VIEW_ONLY here, so each slot with a container registers a
			// surface listener as well as the shared touch listener.
			mScreen[index] = new Viewfinder(mParentActivity,
					(RelativeLayout) mContentView.findViewById(PREVIEW_LAYOUT_RES_IDS[index]), 
					mode, true);
			if (mScreen[index].getContainer() != null) {
				if (mode != Mode.LVSURFACE_VIEW_ONLY) {
					initSurfaceTextureListener(index);
				}
				mScreen[index].getContainer().setOnTouchListener(mScreenTouchListener);
			}
		}

		int screenHeight = 0;
		int screenWidth = 0;
		Point screenSize = null;
		// The real size includes the area under a translucent navigation bar. The director slot's
		// full-screen bounds come from whichever size is chosen, or 0 by 0 if neither is
		// available.
		if (mIsTranslucentNavigation) {
			screenSize = Utils.getRealScreenSize(mParentActivity);
		} else {
			screenSize = Utils.getDisplayScreenSize(mParentActivity);
		}
		
		if (screenSize != null) {
			screenHeight = screenSize.y;
			screenWidth = screenSize.x;
		}
		
		ViewInfo[] viewInfos = getViewInfos(screenWidth, screenHeight);
		
		mIsShowFrameRate = GRSettings.isDisplayFrameRate(mParentActivity);
		mSupportTouchFocus = GRSettings.isTouchAutoFocus(mParentActivity);
		mSupportScreenSleep = GRSettings.isScreenSleepMode(mParentActivity);
		
		if (mSupportScreenSleep) {			
			int sleepTime = GRSettings.getScreenSleepTime(mParentActivity.getApplicationContext());
			// minutes are packed in the high 16 bits, seconds in the low 16 bits
			int minute = (sleepTime & (0xFFFF << 16)) >> 16;
			int sec = sleepTime & 0xFFFF;
			// Example: a stored value of (2 << 16) | 30 gives 2 minutes and 30 seconds, so the
			// timeout becomes 150 000 ms.
			setTurnOffScreenTimeOut((minute * 60 + sec) * 1000);
		}
		
		
		// The director slot starts as the main preview with an initial CID that onGroupStarted
		// overwrites; the cameraman slots start disconnected and sized as thumbnails.
		if (mScreen[DIRECTOR_SCREEN] != null) {
			mScreen[DIRECTOR_SCREEN].updateStatus(Viewfinder.Status.INITIALIZED);
			mScreen[DIRECTOR_SCREEN].setViewInfo(viewInfos[DIRECTOR_SCREEN]);
			mScreen[DIRECTOR_SCREEN].setDeviceNameSize(getCalculatedDpToSp(DIRECTOR_NAME_TEXT_SIZE_DP));
			mScreen[DIRECTOR_SCREEN].resizeScreen(true);
			mScreen[DIRECTOR_SCREEN].setCID("127.0.0.1");
			mCurrentMainPreviewScreen = mScreen[DIRECTOR_SCREEN];
		}
		if (mScreen[CAMERAMAN_1_SCREEN] != null) {
			mScreen[CAMERAMAN_1_SCREEN].updateStatus(Viewfinder.Status.DISCONNECTED);
			mScreen[CAMERAMAN_1_SCREEN].setViewInfo(viewInfos[CAMERAMAN_1_SCREEN]);
			mScreen[CAMERAMAN_1_SCREEN].setDeviceNameSize(getCalculatedDpToSp(DIRECTOR_NAME_TEXT_SIZE_DP));
			mScreen[CAMERAMAN_1_SCREEN].resizeScreen(false);
		}
		if (mScreen[CAMERAMAN_2_SCREEN] != null) {
			mScreen[CAMERAMAN_2_SCREEN].updateStatus(Viewfinder.Status.DISCONNECTED);
			mScreen[CAMERAMAN_2_SCREEN].setViewInfo(viewInfos[CAMERAMAN_2_SCREEN]);
			mScreen[CAMERAMAN_2_SCREEN].setDeviceNameSize(getCalculatedDpToSp(DIRECTOR_NAME_TEXT_SIZE_DP));
			mScreen[CAMERAMAN_2_SCREEN].resizeScreen(false);
		}
		if (mScreen[CAMERAMAN_3_SCREEN] != null) {
			mScreen[CAMERAMAN_3_SCREEN].updateStatus(Viewfinder.Status.DISCONNECTED);
			mScreen[CAMERAMAN_3_SCREEN].setViewInfo(viewInfos[CAMERAMAN_3_SCREEN]);
			mScreen[CAMERAMAN_3_SCREEN].setDeviceNameSize(getCalculatedDpToSp(DIRECTOR_NAME_TEXT_SIZE_DP));
			mScreen[CAMERAMAN_3_SCREEN].resizeScreen(false);
		}
		
		
		if (mCurrentMainPreviewNavigator == null) {
			mCurrentMainPreviewNavigator = (RelativeLayout) mContentView.findViewById(R.id.main_preview_sub_location_layout);
		}
		if (mCurrentMainPreviewNavigator != null) {
			// The navigator starts on the director's thumbnail position, because the director is
			// the one shown full screen.
			setCurrentMainPreviewNavigatorLocation(viewInfos[MAIN_PREVIEW_SUB_LOCATION_SCREEN]);
			
			ImageView viewing = (ImageView)mCurrentMainPreviewNavigator.findViewById(R.id.viewing_imageview);
			if (viewing != null) {
				Utils.setViewMargins(viewing, 0, getCalculatedDpToPx(VIEW_FINDER_VIEWING_MARGIN_TOP_DP), getCalculatedDpToPx(VIEW_FINDER_VIEWING_MARGIN_RIGHT_DP), 0);
				Utils.setViewSize(viewing, getCalculatedDpToPx(VIEW_FINDER_VIEWING_WIDTH_DP), getCalculatedDpToPx(VIEW_FINDER_VIEWING_HEIGHT_DP));
			}
		}
		
		
		
		
		
		if (mDirectorControlLayout == null) {
			mDirectorControlLayout = (RelativeLayout) mContentView.findViewById(R.id.director_layouts);
		}
		if (mDirectorControlLayout != null) {
			if (mRecordingChronometerView == null) {
				mRecordingChronometerView = (ChronometerView) mDirectorControlLayout
						.findViewById(R.id.rec_chronometerView);
			}
			
			// The timer stays hidden until updateRecordingDisplay reports STARTED.
			if (mRecordingChronometerView != null) {
				if (mRecordingChronometerView != null) {
					mRecordingChronometerView.setVisibility(View.GONE);
					
					Utils.setViewMargins(mRecordingChronometerView, 0,
							getCalculatedDpToPx(DIRECTOR_REC_TIMER_MARGIN_TOP_DP), 0, 0);
					
					
					
					mRecordingChronometerView.setBlinkSize(getCalculatedDpToPx(DIRECTOR_REC_TIMER_BLINK_SIZE_DP), getCalculatedDpToPx(DIRECTOR_REC_TIMER_BLINK_SIZE_DP));
					mRecordingChronometerView.setTextSize(getCalculatedDpToSp(DIRECTOR_REC_TIMER_TEXT_SIZE_DP));
					mRecordingChronometerView.setTextColor(getResources().getColor(R.color.alpha70_white));
				}
			}
			

			if (mDirectingCommandButton == null) {
				mDirectingCommandButton = (ImageView) mDirectorControlLayout
						.findViewById(R.id.director_command_button);
			}
			
			if (mDirectingCommandButton != null) {
				mDirectingCommandButton
						.setImageResource(R.drawable.recording_btn_command_icon_selector);
				mDirectingCommandButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Opening the menu marks the button selected and hides everything but the
						// main preview; hideDirectingCommandButton undoes both when a command is
						// chosen, cancelled or back is pressed.
						if (mDirectingCommands != null) {
							mDirectingCommandButton.setSelected(true);
							
							mDirectingCommands.showDirectingCommands();
							setInvisibleNoneDirectingCommandViews(true);
						}
					}
				});

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDirectingCommandButton.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.setMargins(getCalculatedDpToPx(DIRECTING_CMD_LEFT_DP), getCalculatedDpToPx(DIRECTING_CMD_TOP_DP), 0, 0);
					layoutParams.width = getCalculatedDpToPx(DIRECTING_CMD_WIDTH_DP);
					layoutParams.height = getCalculatedDpToPx(DIRECTING_CMD_HEIGHT_DP);
					
					
					mDirectingCommandButton.setLayoutParams(layoutParams);
				}
				
			}
			
			
			if (mRecordingStartButton == null) {
				mRecordingStartButton = (ImageView) mDirectorControlLayout.findViewById(R.id.recording_start_button);
			}
			
			if (mRecordingStartButton != null) {
				// The button is squared to the smaller of the two converted sides.
				int recordingButtonW = getCalculatedDpToPx(RECORDING_BUTTON_WIDTH_DP);
				int recordingButtonH = getCalculatedDpToPx(RECORDING_BUTTON_HEIGHT_DP);
				if (recordingButtonW > recordingButtonH) {
					recordingButtonW = recordingButtonH;
				} else {
					recordingButtonH = recordingButtonW;
				}
				
				int recordingMarginRight = getCalculatedDpToPx(RECORDING_BUTTON_MARGIN_RIGHT_DP);
				
				Utils.setViewSize(mRecordingStartButton, recordingButtonW, recordingButtonH);
				Utils.setViewMargins(mRecordingStartButton, 0, 0, recordingMarginRight, 0);
				
				
				
				mRecordingStartButton.setImageResource(R.drawable.recording_btn_start_icon_selector);
				mRecordingStartButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Recording is refused during a phone call; otherwise the tap starts or
						// stops according to mRecordingStatus.
						if (Utils.isInCallingState(getActivity().getApplicationContext())) {
							showToast(R.string.toast_calling_no_recording);
						} else {
							toggleRecording();
						}
					}
				});
			}
			
			// INITIALIZED keeps the button disabled until onGroupStarted switches it to STOPED.
			updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_INITIALIZED);
		}
		
		
		TextView countDownTextView = (TextView)mContentView.findViewById(R.id.countdown);
		if (countDownTextView != null) {
			if (mCountDownAnimation == null) {
				// Three-step countdown with a timer sound, started from the onStarting callback.
				mCountDownAnimation = new CountDownAnimation(getActivity(), countDownTextView, 3);
			}
			if (mCountDownAnimation != null) {
				mCountDownAnimation.setSoundEffectEnable(true);
				mCountDownAnimation.setSoundEffectResID(R.raw.timer);
			}
			
		}
		
		
		if (mDirectingCommands == null) {
			mDirectingCommands = new DirectingCommands(getActivity());
			mDirectingCommands.createView(mContentView);
		}
		if (mDirectingCommands != null) {
			if (mOnDirectingCommandListener != null) {
				mDirectingCommands.setOnDirectingCommandListener(mOnDirectingCommandListener);
			}
			// The menu starts hidden and its button disabled, because the main preview is the
			// director's own camera and commands go only to cameramen.
			mDirectingCommands.hideDirectingCommands();
			if (mDirectingCommandButton != null) {
				mDirectingCommandButton.setEnabled(false);
			}
		}
		
		
		
		
		if (mSupportScreenSleep) {
			if (mPowerSavingScreen == null) {
				mPowerSavingScreen = (RelativeLayout)mContentView.findViewById(R.id.paused_sceen);
			}
			if (mPowerSavingScreen != null) {
				// Any touch on the power-saving screen hides it, resumes the preview and restarts
				// the inactivity timer.
				mPowerSavingScreen.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mIsPowerSavingPaused) {
							mPowerSavingScreen.setVisibility(View.GONE);
							showPowerSavingScreen(false);
						} 
						return true;
					}
				});
				startTurnOffScreenTimeOut();
			}
		}
		
		if (mHelpOverlayScreen == null) {
			mHelpOverlayScreen = (RelativeLayout)mContentView.findViewById(R.id.overlay_layout);
		}
		if (mHelpOverlayScreen != null) {
			ImageView arrow1 = (ImageView)mHelpOverlayScreen.findViewById(R.id.arrow1);
			if (arrow1 != null) {
				Utils.setViewMargins(arrow1, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW1_MARGIN_LEFT), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW1_MARGIN_TOP), 0, 0);
				Utils.setViewSize(arrow1, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW1_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW1_HEIGHT));
			}
			
			TextView text1 = (TextView)mHelpOverlayScreen.findViewById(R.id.text1);
			if (text1 != null) {
				Utils.setViewMargins(text1, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT1_MARGIN_LEFT), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT1_MARGIN_TOP), 0, 0);
				Utils.setViewSize(text1, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT1_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT1_HEIGHT));
				text1.setTextSize(getCalculatedDpToSp(DIRECTOR_OVERLAY_TEXT_SIZE));
			}
			
			ImageView arrow2 = (ImageView)mHelpOverlayScreen.findViewById(R.id.arrow2);
			if (arrow2 != null) {
				Utils.setViewMargins(arrow2, 0, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW2_MARGIN_TOP), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW2_MARGIN_RIGHT), 0);
				Utils.setViewSize(arrow2, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW2_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW2_HEIGHT));
			}
			
			TextView text2 = (TextView)mHelpOverlayScreen.findViewById(R.id.text2);
			if (text2 != null) {
				Utils.setViewMargins(text2, 0, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT2_MARGIN_TOP), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT2_MARGIN_RIGHT), 0);
				Utils.setViewSize(text2, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT2_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT2_HEIGHT));
				text2.setTextSize(getCalculatedDpToSp(DIRECTOR_OVERLAY_TEXT_SIZE));
			}
			
			ImageView arrow3 = (ImageView)mHelpOverlayScreen.findViewById(R.id.arrow3);
			if (arrow3 != null) {
				Utils.setViewMargins(arrow3, 0, 0, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW3_MARGIN_RIGHT), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW3_MARGIN_BOTTOM));
				Utils.setViewSize(arrow3, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW3_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW3_HEIGHT));
			}
			
			TextView text3 = (TextView)mHelpOverlayScreen.findViewById(R.id.text3);
			if (text3 != null) {
				Utils.setViewMargins(text3, 0, 0, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT3_MARGIN_RIGHT), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT3_MARGIN_BOTTOM));
				Utils.setViewSize(text3, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT3_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT3_HEIGHT));
				text3.setTextSize(getCalculatedDpToSp(DIRECTOR_OVERLAY_TEXT_SIZE));
			}
			
			
			ImageView arrow4 = (ImageView)mHelpOverlayScreen.findViewById(R.id.arrow4);
			if (arrow4 != null) {
				Utils.setViewMargins(arrow4, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW4_MARGIN_LEFT), 0, 0, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW4_MARGIN_BOTTOM));
				Utils.setViewSize(arrow4, getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW4_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_ARROW4_HEIGHT));
			}
			
			TextView text4 = (TextView)mHelpOverlayScreen.findViewById(R.id.text4);
			if (text4 != null) {
				Utils.setViewMargins(text4, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT4_MARGIN_LEFT), 0, 0, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT4_MARGIN_BOTTOM));
				Utils.setViewSize(text4, getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT4_WIDTH), getCalculatedDpToPx(DIRECTOR_OVERLAY_TEXT4_HEIGHT));
				text4.setTextSize(getCalculatedDpToSp(DIRECTOR_OVERLAY_TEXT_SIZE));
			}
			
			mHelpOverlayScreen.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Dismissing the overlay records that it was seen, so onCreateView will not
					// show it again.
					GRSettings.setOnScreenHelpAgain(getActivity(), true);
					mHelpOverlayScreen.setVisibility(View.GONE);
					return true;
				}
			});
			
			mHelpOverlayScreen.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Returns five bounds: the full screen for the director slot, the three thumbnail slots, and
	 * at index 4 the navigator on the director's thumbnail position, the only entry without
	 * padding.
	 */
	private ViewInfo[] getViewInfos(int screenWidth, int screenHeight) {
		
		ViewInfo[] viewInfos = new ViewInfo[5];

		int viewfinderW  = getCalculatedDpToPx(VIEW_FINDER_WIDTH_DP);
		int viewfinderH  = getCalculatedDpToPx(VIEW_FINDER_HEIGHT_DP);
		int viewfinderX = 0;
		int viewfinderY = 0;
		// Numerator and denominator come from the same dp conversion, so each padding works out to
		// PREVIEW_PADDING pixels: a 336-pixel width gives 336 × 1 / 336 = 1.
		int previewPaddingLeft = viewfinderW * PREVIEW_PADDING / getCalculatedDpToPx(VIEW_FINDER_WIDTH_DP);
		int previewPaddingRight = viewfinderW * PREVIEW_PADDING / getCalculatedDpToPx(VIEW_FINDER_WIDTH_DP);
		int previewPaddingTop = viewfinderH * PREVIEW_PADDING / getCalculatedDpToPx(VIEW_FINDER_HEIGHT_DP);
		int previewPaddingBottom = viewfinderH * PREVIEW_PADDING /  getCalculatedDpToPx(VIEW_FINDER_HEIGHT_DP);
		
		viewInfos[DIRECTOR_SCREEN] = new ViewInfo(viewfinderX, viewfinderY, screenWidth, screenHeight);
		viewInfos[DIRECTOR_SCREEN].setPadding(previewPaddingLeft, previewPaddingRight, previewPaddingTop, previewPaddingBottom);
		
		viewfinderX = getCalculatedDpToPx(VIEW_FINDER_DIRECTOR_X_DP);
		viewfinderY = getCalculatedDpToPx(VIEW_FINDER_DIRECTOR_Y_DP);
		viewInfos[MAIN_PREVIEW_SUB_LOCATION_SCREEN] = new ViewInfo(viewfinderX, viewfinderY, viewfinderW, viewfinderH);
		
		viewfinderX = getCalculatedDpToPx(VIEW_FINDER_1_X_DP);
		viewfinderY = getCalculatedDpToPx(VIEW_FINDER_1_Y_DP);
		viewInfos[CAMERAMAN_1_SCREEN] = new ViewInfo(viewfinderX, viewfinderY, viewfinderW, viewfinderH);
		viewInfos[CAMERAMAN_1_SCREEN].setPadding(previewPaddingLeft, previewPaddingRight, previewPaddingTop, previewPaddingBottom);
		
		viewfinderX = getCalculatedDpToPx(VIEW_FINDER_2_X_DP);
		viewfinderY = getCalculatedDpToPx(VIEW_FINDER_2_Y_DP);
		viewInfos[CAMERAMAN_2_SCREEN] = new ViewInfo(viewfinderX, viewfinderY, viewfinderW, viewfinderH);
		viewInfos[CAMERAMAN_2_SCREEN].setPadding(previewPaddingLeft, previewPaddingRight, previewPaddingTop, previewPaddingBottom);
		
		
		viewfinderX = getCalculatedDpToPx(VIEW_FINDER_3_X_DP);
		viewfinderY = getCalculatedDpToPx(VIEW_FINDER_3_Y_DP);
		viewInfos[CAMERAMAN_3_SCREEN] = new ViewInfo(viewfinderX, viewfinderY, viewfinderW, viewfinderH);
		viewInfos[CAMERAMAN_3_SCREEN].setPadding(previewPaddingLeft, previewPaddingRight, previewPaddingTop, previewPaddingBottom);
		
		
		
		
		mMainPreviewHeight = viewInfos[DIRECTOR_SCREEN].getHeight();
		
		return viewInfos;
	}
	

	private void setCurrentMainPreviewNavigatorLocation(ViewInfo viewInfo) {
		if (mCurrentMainPreviewNavigator != null) {
			if (viewInfo != null) {
				Utils.setViewBounds(mCurrentMainPreviewNavigator, 
						viewInfo.getX(), viewInfo.getY(), 
						viewInfo.getWidth(), viewInfo.getHeight());
			}
		}
	}
	
	/**
	 * Reads the navigator's live position and size, or returns null when the navigator is missing.
	 */
	private ViewInfo getCurrentMainPreviewNavigatorViewInfo() {
		ViewInfo viewInfo = null;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		
		if (mCurrentMainPreviewNavigator != null) {
			x = (int)mCurrentMainPreviewNavigator.getX();
			y = (int)mCurrentMainPreviewNavigator.getY();
			w = mCurrentMainPreviewNavigator.getWidth();
			h = mCurrentMainPreviewNavigator.getHeight();
			viewInfo = new ViewInfo(x, y, w, h);
		}
			
		return viewInfo;
	}

	/**
	 * Defers start() by 500 ms through the handler rather than calling it directly.
	 */
	private void initDirector() {
		mControlHandler.sendEmptyMessageDelayed(MSG_START_DIRECTOR, 500);
	}

	/**
	 * Arms the 5 s ready timeout before talking to the Director, so input unlocks even if
	 * createGroup never reports back. The director's name is the SSID with its prefix removed, and
	 * any resolution setting other than the two known values stays VGA. createGroup runs only when
	 * the director slot already has a preview surface.
	 */
	private void start() {
		Log.d(TAG, "start GroupRecorder to Director");
		
		Message msg = new Message();
		msg.what = MSG_DIR_INIT_TIMEOUT;
		mControlHandler.sendMessageDelayed(msg, DIR_INIT_TIMEOUT_MS);

		if (mDirector != null) {
			if (mScreen[DIRECTOR_SCREEN] != null) {
				
				String name = Utils.removePrefixSSID(mMobileApSSID);
				if (name == null) {
					name = "";
				}
				mScreen[DIRECTOR_SCREEN].setDeviceName(name);
				setMainViewSubViewFinderDeviceName(name);
			}

			int resolution = GRSettings.getResolution(mParentActivity);
			
			VideoResolution res = VideoResolution.VGA;
			switch (resolution) {
			case GRSettings.RESOULTION_640X480:
				res = VideoResolution.VGA;
				break;
			case GRSettings.RESOULTION_1280X720:
				res = VideoResolution.HD;
				break;
			}

			mDirector.setNetwork(mMobileApSSID, mMobileApSecurity, mMobileApPassword, mMobileApChannel);
			mCurrentDirectorStatus = DIRECTOR_STATUS_INITIALIZED;
			
			
			Surface surface = mScreen[DIRECTOR_SCREEN].getPreviewSurface();
			if (surface != null) {
				mDirector.createGroup(surface, res);
			}
			
			if (mContentView != null) {
				mContentView.setBackground(null);
			}
		}
	}
	
	/**
	 * Indices out of range, including the -1 from indexOf, are ignored.
	 */
	private void updateScreenStatus(final int index, Status status) {
		if (index >= 0 && index < mScreen.length) {
			mScreen[index].updateStatus(status);
		}
	}
	
	
	private void setZoomRange(int index, int min, int max) {
		if (index >= 0 && index < mScreen.length) {
			mScreen[index].setZoomMax(max);
			mScreen[index].setZoomMin(min);

		}
	}
	
	/**
	 * Silences the control handler and detaches all three Director listeners before handing off,
	 * so no later callback reaches the fragment; the host listener decides what happens next,
	 * otherwise the activity finishes.
	 */
	private void exitDirector() {
		if (mControlHandler != null) {
			mControlHandler.removeMessages(mControlHandlerWhat);
			mControlHandlerStop = true;
		}

		if (mDirector != null) {
			mDirector.setOnDirectorListener(null);
			mDirector.setOnVideoRecordingListener(null);
			mDirector.setOnTouchFocusListener(null);
		}
		
		if (mOnDirectorFragmentListener != null) {
			mOnDirectorFragmentListener.onExit();
		} else {
			if (mParentActivity != null) {
				mParentActivity.finish();
			}
		}
	}


	
	/**
	 * The button's image and enabled state are set first. PAUSED hits the default branch and
	 * returns before mRecordingStatus is stored, so the stored status and chronometer keep their
	 * previous values. The chronometer starts on STARTED and stops and hides on STOPED.
	 */
	private void updateRecordingDisplay(RecordingStatus status) {
		switch (status) {
		case RECORDING_STATUS_INITIALIZED:
			mRecordingStartButton.setImageResource(R.drawable.recording_btn_start_icon_selector);
			mRecordingStartButton.setEnabled(false);
			break;
		case RECORDING_STATUS_STARTING:	
			mRecordingStartButton.setEnabled(false);
			break;
		case RECORDING_STATUS_STARTED:
			mRecordingStartButton.setEnabled(true);
			mRecordingStartButton.setImageResource(R.drawable.recording_btn_stop_icon_selector);
			break;
		case RECORDING_STATUS_STOPED:
			mRecordingStartButton.setImageResource(R.drawable.recording_btn_start_icon_selector);
			mRecordingStartButton.setEnabled(true);
			break;
		default:
			return;
		}
		mRecordingStatus = status;
		
		
		if (mRecordingChronometerView != null) {
			switch (status) {
			case RECORDING_STATUS_STARTED: 
				mRecordingChronometerView.setVisibility(View.VISIBLE);
				mRecordingChronometerView.start();
				break;
			case RECORDING_STATUS_STOPED:
				mRecordingChronometerView.setVisibility(View.GONE);
				mRecordingChronometerView.stop();
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Every state other than STARTED starts a recording.
	 */
	private void toggleRecording() {
		if (mRecordingStatus != RecordingStatus.RECORDING_STATUS_STARTED) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	/**
	 * Refuses at or below the configured low-battery level. On success the inactivity timer stops
	 * and an auto-stop is scheduled for the recording time plus the countdown: with 5 minutes, 300
	 * 000 + 3 000 = 303 000 ms. Results other than those listed return false without a message.
	 */
	private boolean startRecording() {
		boolean started = false;
		mBatteryLevel = Utils.getBatteryLevel(getActivity().getApplicationContext());
		if (mBatteryLevel <= GRSettings.getLowBatteryLevel(getActivity().getApplicationContext())) {
			showAlertDialog(R.string.title_note, R.string.msg_lowBattery);
		} else if (mDirector != null) {
			ErrorResult result = mDirector.startRecording(RECORDING_COUNTDOWN_TIME);

			if (result == ErrorResult.RESULT_NO_ERROR) {
				stopTurnOffScreenTimeOut();
				
				Log.d(TAG, "Recording time" + mRecordingTimeOut);
				mControlHandler.removeMessages(MSG_STOP_RECORDING);
				mControlHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING,
						mRecordingTimeOut + RECORDING_COUNTDOWN_TIME);
				
				
				
				started = true;
			} else if (result == ErrorResult.RESULT_RECORD_STORAGE_FULL) {
				showToast(R.string.msg_storageFull);
			} else if (result == ErrorResult.RESULT_ERR_PARAMETER){
				showToast(R.string.msg_recordFailed);
			}
		}
		
		return started;
	}
	
	private void pauseRecording() {
		updateRecordingDisplay(RecordingStatus.RECORDING_STATUS_PAUSED);
	}
	
	private void rescanMediaFile(String filepath) {
		Log.d(TAG, "Saved file path = " + filepath);

		if (filepath != null) {
			File file = new File(filepath);
			if (file.exists()) {

				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(file));
				mParentActivity.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Only asks the Director to stop; the display changes when onStopped, onFailed or onCanceled
	 * arrives. A recording already marked stopped is left alone, and the command menu is closed as
	 * part of the stop.
	 */
	private void stopRecording() {
		if (mRecordingStatus != RecordingStatus.RECORDING_STATUS_STOPED) {
			mControlHandler.removeMessages(MSG_STOP_RECORDING);		
			if (mDirector != null) {
				mDirector.stopRecording();
			}
			
			if (mDirectingCommands != null) {
				mDirectingCommands.hideDirectingCommands();
			}
			
			hideDirectingCommandButton();
			
			startTurnOffScreenTimeOut();
		}
	}
	
	
	/**
	 * Restores the views hidden while the menu was open and enables the command button only when
	 * the main preview belongs to a cameraman.
	 */
	private void hideDirectingCommandButton() {
		setInvisibleNoneDirectingCommandViews(false);
		
		String currentMainScreenCID = mCurrentMainPreviewScreen.getCID();
		if (currentMainScreenCID != null) {
			if (currentMainScreenCID.equalsIgnoreCase(mScreen[DIRECTOR_SCREEN].getCID())) {
				if (mDirectingCommandButton != null) {
					mDirectingCommandButton.setSelected(false);
					mDirectingCommandButton.setEnabled(false);
				}
			} else {
				if (mDirectingCommandButton != null) {
					mDirectingCommandButton.setSelected(false);
					mDirectingCommandButton.setEnabled(true);
				}	
			}
		}
		
		if (mDirectingCommands != null) {
			mDirectingCommands.hideDirectingCommands();
		}
	}
	
	/**
	 * Back is handled in priority order: the power-saving screen, an open command menu, a running
	 * or starting recording, and only then leaving the group. The result tells the host whether
	 * the key was consumed; when leaving, it is whatever exitGroup returns.
	 */
	public boolean pressedBackKey() {
		boolean handled = false;
		
		if(mIsPowerSavingPaused) {
		
			showPowerSavingScreen(false);
			
			handled = true;
			
		} else if (mDirectingCommands != null && mDirectingCommands.isShowing()) {


			if (mDirectingCommands != null) {
				mDirectingCommands.hideDirectingCommands();
			}
			
			hideDirectingCommandButton();
			
			handled = true;
		} else {
			
			switch (mRecordingStatus) {
			case RECORDING_STATUS_STARTING:
				cancelCountDownAnimation();
			case RECORDING_STATUS_STARTED:
			case RECORDING_STATUS_PAUSED:
				stopRecording();
				
				handled = true;
				
				break;
			default:
				// Before mIsReady the key is consumed with a toast, and mIsPressedBackKey stays
				// false.
				if (!mIsReady) {
					showToast(R.string.msg_initializing);
					return true;
				} else {
					// The director view is brought back to the main position before the group is
					// left.
					if (mCurrentMainPreviewScreen != null && mScreen[DIRECTOR_SCREEN] != null) {
						String currentMainPreviewScreenCID = mCurrentMainPreviewScreen.getCID();
						String directorScreenCID = mScreen[DIRECTOR_SCREEN].getCID();
						if (currentMainPreviewScreenCID != null && directorScreenCID != null) {
							if (!currentMainPreviewScreenCID.equalsIgnoreCase(directorScreenCID)) {
								changeMainView(DIRECTOR_SCREEN, false);
							}
						}
					}
				}
				
				
				if (mDirector != null) {
					handled = mDirector.exitGroup();
				}
				
				// Set even when exitGroup returns false, so touches stay ignored from here on.
				mIsPressedBackKey = true;
				break;
			}
			
		}
		
		return handled;
	}
	/**
	 * Moves the frame-rate display and traffic light from the current main preview to the slot at
	 * index; for index 0 both are only switched off, because the director's own preview gets
	 * neither.
	 */
	private void changeTrafficLight(int index) {
		if (mDirector != null) {
			if (mCurrentMainPreviewScreen != null) {
				
				
				// Frame-rate reporting for the old main CID is switched off even when the
				// on-screen frame rate setting is disabled.
				mDirector.setDisplayFrameRateEnable(false,
						mCurrentMainPreviewScreen.getCID());
				if (mIsShowFrameRate) {
					mCurrentMainPreviewScreen.setFrameRateEnable(false);
					if (index > DIRECTOR_SCREEN) {
						mScreen[index].setFrameRateEnable(true);
					}
				}
				mCurrentMainPreviewScreen.setTrafficLightEnable(false);
				if (index > DIRECTOR_SCREEN) {
					mDirector.setDisplayFrameRateEnable(true, mScreen[index].getCID()); 
					mScreen[index].setTrafficLightEnable(true);
				}
			}
		}
	}
	
	/**
	 * Returns false and changes nothing when the slot has no CID or the Director refuses it as
	 * main preview; with no Director the swap still happens locally. forced is passed straight to
	 * setMainPreview.
	 */
	private boolean changeMainView(int index, boolean forced) {
		boolean changed = false;
		
		if (mScreen[index].getCID() == null) {
			return changed;
		}
		
		if (mDirector != null) {
			if (mDirector.setMainPreview(mScreen[index].getCID(), forced) != true) {
				return changed;
			}
			
			changeTrafficLight(index);
		}
		
		
		
		// The main preview's renderer overlay is hidden before the view shrinks to a thumbnail.
		mCurrentMainPreviewScreen.hideRenderer();
		swapScreen(mScreen[index], mCurrentMainPreviewScreen);
		
		mCurrentMainPreviewScreen = mScreen[index];
		
		// Commands are offered only while a cameraman is on the main view.
		if (mDirectingCommands != null) {
			String currentMainScreenCID = mCurrentMainPreviewScreen.getCID();
			if (currentMainScreenCID != null) {
				if (currentMainScreenCID.equalsIgnoreCase(mScreen[DIRECTOR_SCREEN].getCID())) {
					if (mDirectingCommandButton != null) {
						mDirectingCommandButton.setEnabled(false);
					}
				} else {
					if (mDirectingCommandButton != null) {
						mDirectingCommandButton.setEnabled(true);
					}	
				}
			}
			
		}
		
		setMainViewSubViewFinderDeviceName(mCurrentMainPreviewScreen.getDeviceName());
		
		// Every container except the new main one is raised in a fixed order ending with the
		// navigator, so the thumbnails and the navigator draw over the full-screen preview.
		RelativeLayout viewLayouts = (RelativeLayout) mContentView.findViewById(R.id.director_views_layout);
		if (viewLayouts != null) {

			
			


			View directorViewFinder = viewLayouts.findViewById(R.id.cam_main_layout);
			if (directorViewFinder != null) {
				
				if (directorViewFinder != mCurrentMainPreviewScreen.getContainer()) {
					viewLayouts.bringChildToFront(directorViewFinder);
				}
			}
			
			View cam1ViewFinder = viewLayouts.findViewById(R.id.cam_1st_layout);
			if (cam1ViewFinder != null) {
				if (cam1ViewFinder != mCurrentMainPreviewScreen.getContainer()) {
					viewLayouts.bringChildToFront(cam1ViewFinder);
				}
			}
			
			
			View cam2ViewFinder = viewLayouts.findViewById(R.id.cam_2nd_layout);
			if (cam2ViewFinder != null) {
				if (cam2ViewFinder != mCurrentMainPreviewScreen.getContainer()) {
					viewLayouts.bringChildToFront(cam2ViewFinder);
				}
			}
			
			
			View cam3ViewFinder = viewLayouts.findViewById(R.id.cam_3rd_layout);
			if (cam3ViewFinder != null) {
				if (cam3ViewFinder != mCurrentMainPreviewScreen.getContainer()) {
					viewLayouts.bringChildToFront(cam3ViewFinder);
				}
			}
			
			
			View mainPreviewSubViewFinder = viewLayouts.findViewById(R.id.main_preview_sub_location_layout);
			if (mainPreviewSubViewFinder != null) {
				if (mainPreviewSubViewFinder != mCurrentMainPreviewScreen.getContainer()) {
					viewLayouts.bringChildToFront(mainPreviewSubViewFinder);
				}
			}
		}
		
		changed = true;
	
		return changed;
	}

	/**
	 * Only one teardown can be pending at a time, since the CID is kept in mTearDownCID and every
	 * dialog path clears it.
	 */
	private void showTearDownPopup(final String cid) {
		
		final int index = indexOf(cid);

		if (index != -1) {
			mTearDownCID = cid;

			AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
			builder.setTitle(R.string.title_remove);
			
			String message = String.format(getResources().getString(R.string.msg_slotRemoveConfirm), 
					mScreen[index].getDeviceName());
			builder.setMessage(message);
			
			builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mDirector != null) {
						mDirector.teardownCameraman(mTearDownCID);
					}
					mTearDownCID = null;

				}
			});

			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTearDownCID = null;

					dialog.dismiss();
				}
			});

			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mTearDownCID = null;

					dialog.dismiss();
				}
			});

			builder.create().show();
		}
	}

	/**
	 * A CID already bound to a slot refreshes that slot; otherwise the first slot with no CID
	 * takes it, but only if no other slot holds it. Example: with slot 1 free and the CID in slot
	 * 3, slot 1 is skipped and slot 3 refreshed. With every slot taken, nothing happens.
	 */
	private void onCameramanConnecting(String cid) {

		final String deviceName = mDirector.getCameramanName(cid);

		for (final Viewfinder screen : mScreen) {
			if (screen != null) {
				String screenCID = screen.getCID();

				if (screenCID != null) {
					if (screenCID.equalsIgnoreCase(cid)) {

						screen.updateStatus(Status.CONNECTING);
						screen.setDeviceName(deviceName);

						return;
					}
				} else if (indexOf(cid) < 0) {
					screen.setCID(cid);

					// A newly claimed slot clears any preview left by an earlier occupant.
					screen.cleanupPreview();
					screen.updateStatus(Status.CONNECTING);
					screen.setDeviceName(deviceName);

					return;
				}
			}
		}
	}
	
	

	
	
	/**
	 * Only cameraman slots get a preview surface. A CID that maps to the director slot or to no
	 * slot, or whose surface the Director rejects, is torn down.
	 */
	private void onCameramanConnected(String cid) {
		boolean result = false;
		if (mDirector != null) {
			if (cid != null) {
				int viewfinderIndex = indexOf(cid);
				Log.e(TAG, "onCameramanConnected : viewfinderIndex = " + viewfinderIndex);
				
				if (viewfinderIndex > DIRECTOR_SCREEN) {
					Surface surface = mScreen[viewfinderIndex].getPreviewSurface();			
					result = mDirector.setCameramanSurface(cid, surface);
				}
				
				if (result == false) {
					Log.e(TAG, "onCameramanConnected : result is false");
					mDirector.teardownCameraman(cid);
				}
			}
		}
	}

	
	private void startCountDownAnimation() {
		if (mCountDownAnimation != null) {
			mCountDownAnimation.start();
		}
	}
	
	private void cancelCountDownAnimation() {
		if (mCountDownAnimation != null) {
			mCountDownAnimation.cancel();
		}
	}

	/**
	 * Implemented by the host: onExit replaces finishing the activity when leaving, and onError
	 * receives the negative codes above in place of a toast.
	 */
	public interface OnDirectorFragmentListener {
		void onExit();
		void onError(int error);
	}

	public void setOnDirectorFragmentListener(final OnDirectorFragmentListener listener) {
		mOnDirectorFragmentListener = listener;
	}
	
	/**
	 * Shows the name in the navigator; null becomes empty text.
	 */
	private void setMainViewSubViewFinderDeviceName(String name) {
		if (mCurrentMainPreviewNavigator != null) {
			
			TextView deviceNameTextView = (TextView)mCurrentMainPreviewNavigator.findViewById(R.id.viewer_device_name);
			
			if (name == null) {
				name = "";
			}
			
			if (deviceNameTextView != null) {
				deviceNameTextView.setTextSize(getCalculatedDpToSp(DIRECTOR_NAME_TEXT_SIZE_DP));
				deviceNameTextView.setText(name);
			}
		}
	}
	
	
	
	/**
	 * Toasts are posted to the UI thread, and the activity is checked again when the runnable
	 * runs, since the fragment may detach in between.
	 */
	private void showToast(final String message) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						Utils.getToastManager().showToast(
								getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}
	
	private void showToast(final int stringResId) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						Utils.getToastManager().showToast(
								getActivity().getApplicationContext(), stringResId, Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}
	

	/**
	 * The text is used as the dialog's title, and its button only closes it.
	 */
	private void showAlertDialog(String msg) {
		new AlertDialog.Builder(mParentActivity)
				.setTitle(msg)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	private void showAlertDialog(int titleResId, int msgResId) {
		new AlertDialog.Builder(mParentActivity)
				.setTitle(getString(titleResId)).setMessage(getString(msgResId))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	private int getCalculatedDpToPx(int dp) {
		return Utils.getCalculatedDpToPx(dp, getActivity());
	}
	
	private float getCalculatedDpToSp(int dp) {
		return Utils.getCalculatedDpToSp(dp, getActivity());
	}
	
	/**
	 * The slot is looked up on the UI thread when the runnable runs; unknown CIDs are skipped.
	 */
	private void updateFrameRate(final String cid, final int fps) {
		if (mParentActivity != null) {
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int viewfinderIndex = indexOf(cid);
					if (viewfinderIndex >= 0 && mScreen[viewfinderIndex] != null) {
						mScreen[viewfinderIndex].updateFrameRate(fps);
					}
				}
			});
		}
	}
	
	/**
	 * Removing first means each call restarts the full timeout instead of adding a second timer.
	 */
	private void startTurnOffScreenTimeOut() {
		if (mSupportScreenSleep) {
			stopTurnOffScreenTimeOut();
			mTurnOffScreenHandler.sendEmptyMessageDelayed(MSG_TURN_OFF_SCREEN, mTurnOffScreenTimeOut);
		}
	}
	
	private void stopTurnOffScreenTimeOut() {
		if (mSupportScreenSleep) {
			mTurnOffScreenHandler.removeMessages(MSG_TURN_OFF_SCREEN);
		}
	}
	
	private void setTurnOffScreenTimeOut(int timeout) {
		if (mSupportScreenSleep) {
			mTurnOffScreenTimeOut = timeout;
		}
	}
	
	/**
	 * Showing pauses the camera preview once and clears FLAG_KEEP_SCREEN_ON so the device can
	 * sleep; hiding reverses both and restarts the timer. While the overlay or activity is missing
	 * nothing changes, mIsPowerSavingPaused included, and repeating a show or a hide does nothing
	 * more.
	 */
	private void showPowerSavingScreen(boolean show) {
		if (mPowerSavingScreen != null) {
			if (mParentActivity != null) {
				if (show) {
					if (!mIsPowerSavingPaused) {
						mPowerSavingScreen.setVisibility(View.VISIBLE);
						
						if (mDirector != null && !mIsPreviewPaused) {
							mDirector.pauseCameraPreview();
							mIsPreviewPaused = true;
							
						}
						
						mParentActivity.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				} else {
					if (mIsPowerSavingPaused) {
						if (mDirector != null && mIsPreviewPaused) {
							mDirector.resumeCameraPreview();
							mIsPreviewPaused = false;
						}
						mPowerSavingScreen.setVisibility(View.GONE);
						mParentActivity
								.getWindow()
								.addFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						
						startTurnOffScreenTimeOut();
					}
				}
				
				mIsPowerSavingPaused = show;
			}
		}
	}
	
	/**
	 * While the command menu is open, the navigator, the control bar and every thumbnail except
	 * the main preview are made invisible; restoring makes all containers visible again.
	 */
	private void setInvisibleNoneDirectingCommandViews(boolean invisible) {
		int visibility = View.VISIBLE;
		if (invisible) {
			visibility = View.INVISIBLE;
		}
		
		if (mCurrentMainPreviewNavigator != null) {
			mCurrentMainPreviewNavigator.setVisibility(visibility);
		}
		
		if (mDirectorControlLayout != null) {
			mDirectorControlLayout.setVisibility(visibility);
		}
		if (mCurrentMainPreviewScreen != null) {
			if (mCurrentMainPreviewScreen.getContainer() != null) {
				for (Viewfinder viewfinder : mScreen) {
					if (viewfinder != null) {	
						if (viewfinder.getContainer() != null) {
							if (invisible) {
								if (mCurrentMainPreviewScreen.getContainer() != viewfinder.getContainer()) {
									viewfinder.getContainer().setVisibility(visibility);
								}
							} else {
								viewfinder.getContainer().setVisibility(visibility);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Case-insensitive lookup of a CID's slot. It returns the first match, or -1 for a null CID,
	 * after onDestroyView, or when no slot holds it.
	 */
	private int indexOf(String cid) {
		int index = -1;
		String screenCId;
		if (cid != null) {
			if (mScreen != null) {
				for (int i = 0; i < mScreen.length; i++) {
					if (mScreen[i] != null) {
						screenCId = mScreen[i].getCID();
						if (screenCId != null) {
							if (cid.equalsIgnoreCase(screenCId)) {
								index = i;
								break;
							}
						}
					}
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Maps a container's view id to its slot, or -1 for any other view.
	 */
	private int indexOf(int screenId) {
		int index = -1;
		for (int i = 0; i < PREVIEW_LAYOUT_RES_IDS.length; i++) {
			if (PREVIEW_LAYOUT_RES_IDS[i] == screenId) {
				index = i;
				break;
			}
		}
		return index;
	}
}
