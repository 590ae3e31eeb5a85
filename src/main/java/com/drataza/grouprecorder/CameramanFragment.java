/*
 * Runs the camera-operator screen of a group recording session: it builds a full-screen
 * viewfinder, joins a director's group through Cameraman, and mirrors that session's callbacks
 * onto the UI. Once the preview surface exists, a handler message starts joinGroup, while a
 * 10-second timer marks the join as timed out unless a join or exit callback cancels it first. The
 * join, exit, error, recording, zoom, focus, viewer and command callbacks update shared fields
 * such as mCurrentStatus and mCurrentRecordingStatus and post view changes to the UI thread. The
 * back key and onPause both lead to a single exitGroup call.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.grouprecorder.util.DirectingCommand;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Utils;
import com.drataza.grouprecorder.util.ViewInfo;
import com.drataza.grouprecorder.widget.ChronometerView;
import com.drataza.grouprecorder.widget.CountDownAnimation;
import com.drataza.grouprecorder.widget.Viewfinder;
import com.drataza.lvgr.Cameraman;
import com.drataza.lvgr.ZoomData;

import java.io.File;
import java.util.List;

public class CameramanFragment extends Fragment {
    private final String TAG = "CameramanFragment";

	/**
	 * Receives exit and camera-not-ready errors; when it is null, onExited finishes the activity
	 * itself and camera errors fall back to a toast.
	 */
	private OnCameramanFragmentListener mOnCameramanFragmentListener = null;

	public interface OnCameramanFragmentListener {
		void onExit();

		void onError(int error);
	}

	/**
	 * Copied from the arguments bundle in onCreate; mServerIpAddress is the join target and
	 * mServerName fills the connecting message.
	 */
	private String mDeviceName = null;
	private String mClientMacAddress = null;
	private String mServerIpAddress = null;
	private String mServerName = null;
	private boolean mIsTurnOnWifiAfterExit = false;

	private Cameraman mCameraman = null;

	private RelativeLayout mIndicatorLayout = null;
	private RelativeLayout mJoinProgressbarLayout = null;
	private RelativeLayout mDirectingCommandLayout = null;
	private ImageView mViewerImageView = null;
	private ChronometerView mRecordingChronometerView = null;
	private CountDownAnimation mCountDownAnimation = null;
	/**
	 * Set in onCreate when the platform enables translucent decor; it makes the viewfinder use the
	 * real screen size instead of the display size.
	 */
	private boolean mIsTranslucentNavigation = false;
	private Viewfinder mScreen = null;

	private enum RecordingStatus {
		STOPPED, STARTED, STARTING
	}

	/**
	 * Written by the recording callbacks and by exitGroup, and read only when
	 * updateRecordingIndicator's posted runnable runs, so the chronometer reflects the latest
	 * value.
	 */
	private RecordingStatus mCurrentRecordingStatus = RecordingStatus.STOPPED;

	private final int STATUS_INITIALIZING = 0;
	private final int STATUS_JOINED       = 1;
	private final int STATUS_EXITED       = 2;
	private final int STATUS_TIMEOUTED    = 3;

	/**
	 * Only INITIALIZING makes the back key show a message instead of exiting; JOINED, EXITED and
	 * TIMEOUTED all let it exit.
	 */
	private int mCurrentStatus = STATUS_INITIALIZING;

	// Handler messages
	private final int MSG_CAM_START = 1;
	private final int MSG_CAM_INIT  = 5;
	private final int MSG_CAM_INIT_TIMEOUT = 6;

	/**
	 * Delay after which MSG_CAM_INIT_TIMEOUT moves the status from initializing to timed out, so
	 * back can exit 10 s after onCreate even if no join callback came.
	 */
	private final int CAM_INIT_TIMEOUT_MS = 10000; // 10 seconds

	private Activity mParentActivity = null;
	private View mContentView = null;

	/**
	 * Countdown length handed to CountDownAnimation, played before a delayed recording start.
	 */
	private final int RECORDING_COUNTDOWN = 3;
	private boolean mIsShowFrameRate = false;

	/**
	 * Passed to the listener's onError when Cameraman reports that the camera is not ready.
	 */
	public static final int ERROR_CAMERA_IS_NOT_READY = -1;

	/**
	 * Stores the connection details in the arguments bundle, which Android keeps across fragment
	 * re-creation, so onCreate can always read them back.
	 */
	public static final CameramanFragment newInstance(String deviceName, String clientMacAddress, String serverIpAddress, String serverName, boolean isTurnOnWifiAfterExit) {
		final CameramanFragment fragment = new CameramanFragment();

		Bundle args = new Bundle();
		args.putString("DEVICE_NAME", deviceName);
		args.putString("CLIENT_MAC_ADDRESS", clientMacAddress);
		args.putString("SERVER_IP_ADDRESS", serverIpAddress);
		args.putString("SERVER_NAME", serverName);
		args.putBoolean("TURN_ON_WIFI_AFTER_EXIT", isTurnOnWifiAfterExit);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework re-creates fragments through this empty constructor, so all state must come
	 * from the arguments set by newInstance.
	 */
	public CameramanFragment() {
	}

	/**
	 * Runs before onCreateView, so mIsTranslucentNavigation and the connection fields are already
	 * set when initCameramanUIs sizes the viewfinder and builds the connecting message.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set flags for full-screen(no status-bar and no title-bar)
		getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Now set Translucent Flag
		int id = getResources().getIdentifier(
					"config_enableTranslucentDecor", "bool", "android");
		// getIdentifier returns 0 when the platform has no such resource, in which case
		// translucent navigation stays off.
		if (id != 0) {
			final boolean enable = getResources().getBoolean(id);
			if (enable) {
				mIsTranslucentNavigation = enable;
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}

		if (getArguments() != null) {
			mDeviceName = getArguments().getString("DEVICE_NAME");
			mClientMacAddress = getArguments().getString("CLIENT_MAC_ADDRESS");
			mServerIpAddress = getArguments().getString("SERVER_IP_ADDRESS");
			mServerName = getArguments().getString("SERVER_NAME");
			mIsTurnOnWifiAfterExit = getArguments().getBoolean("TURN_ON_WIFI_AFTER_EXIT");
		}

		// Cached because the Cameraman callbacks later use it to post to the UI thread and as the
		// context for the camera and settings.
		mParentActivity = getActivity();

		mCurrentStatus = STATUS_INITIALIZING;

		// setup timeout-timer
		Message msg = new Message();
		// The timeout only changes mCurrentStatus; onJoined, onExited and onDestroy remove it, so
		// it takes effect only if none of them ran within 10 s.
		Log.e(TAG, "!!soon!! set MSG_CAM_INIT_TIMEOUT");
		msg.what = MSG_CAM_INIT_TIMEOUT;
		mHandler.sendMessageDelayed(msg, CAM_INIT_TIMEOUT_MS);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Runs after onCreateView, so mScreen and the indicator views exist if inflation succeeded; it
	 * wires the back key and every Cameraman listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getView().setFocusableInTouchMode(true);
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key is handled on release (ACTION_UP) only and
				// the down event passes through.
				if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
					return pressedBackKey();
				}
				return false;
			}
		});

		// Created only once per fragment instance, with the device name given to newInstance.
		if (mCameraman == null) {
			mCameraman = new Cameraman(mParentActivity, mDeviceName);
		}

		if (mCameraman != null) {
			mCameraman.setOnCameramanListener(new Cameraman.OnCameramanListener() {
				// Only the view changes are posted to the UI thread; the status change and timeout
				// removal below take effect immediately on the calling thread.
				public void onJoined(final ZoomData zoomInfo) {
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (mJoinProgressbarLayout != null) {
								mJoinProgressbarLayout.setVisibility(View.GONE);
							}

							if (mIndicatorLayout != null) {
								mIndicatorLayout.setVisibility(View.VISIBLE);
							}

							// Removing the background and raising the preview alpha from 0 to 1
							// reveals the preview that initCameramanUIs kept hidden while
							// connecting.
							if (mContentView != null) {
								mContentView.setBackground(null);
							}

							if (mScreen != null) {
								mScreen.getPreview().setAlpha(1.0f);
								mScreen.updateStatus(Viewfinder.Status.CONNECTED);

								// Set zoom information to Viewfinder
								if (zoomInfo != null) {
									final List<Integer> zoomRatios = zoomInfo.getZoomRatios();
									final int min = zoomInfo.getZoomMin();
									final int max = zoomInfo.getZoomMax();
									mScreen.setZoomMin(min);
									mScreen.setZoomMax(max);
									mScreen.setZoomRatios(zoomRatios);
								}

								if (mCameraman != null) {
									// Frame-rate reports are always enabled in Cameraman once
									// joined, but the on-screen counter appears only when the
									// display-frame-rate setting was on.
									mCameraman.setDisplayFrameRateEnable(true);
									if (mIsShowFrameRate) {
										mScreen.setFrameRateEnable(true);
									}
									mScreen.setTrafficLightEnable(true);
								}
							}
						}
					});

					mCurrentStatus = STATUS_JOINED;
					mHandler.removeMessages(MSG_CAM_INIT_TIMEOUT);
				}

				public void onExited() {
					// Cancelling the timeout keeps the exited status from being replaced by timed
					// out.
					mCurrentStatus = STATUS_EXITED;
					mHandler.removeMessages(MSG_CAM_INIT_TIMEOUT);

					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mScreen.updateStatus(Viewfinder.Status.DISCONNECTED);

							// A host listener decides what exiting means; without one, the
							// activity is finished unless it is already finishing.
							if (mOnCameramanFragmentListener != null) {
								mOnCameramanFragmentListener.onExit();
							} else if (mParentActivity != null && !mParentActivity.isFinishing()) {
								mParentActivity.finish();
							}
						}
					});

				}

				public void onError(Cameraman.ErrorStatus error) {
					// Statuses not listed are ignored; only camera-not-ready can go to the
					// listener, and every other listed case becomes a toast.
					switch(error) {
						case ERROR_LOST_DIRECTOR:
							showToast(R.string.msg_directorLost);
							break;

						case ERROR_JOIN_FAIL:
						case ERROR_JOIN_TIMEOUT:
							showToast(R.string.msg_wifiConnectionFailed);
							break;

						case ERROR_EXPIRED_PERIOD_OF_ENGINE:
							showToast(R.string.msg_expiredPeriod);
							break;

						// The Cameraman status is mapped to this fragment's own constant before it
						// reaches the listener.
						case ERROR_CAMERA_IS_NOT_READY:
							if (mOnCameramanFragmentListener != null) {
								mOnCameramanFragmentListener.onError(CameramanFragment.ERROR_CAMERA_IS_NOT_READY);
							} else {
								showToast(R.string.msg_cameraIsNotReady);
							}
							break;

						case ERROR_JOIN_FULL:
							showToast(R.string.msg_cameramanFull);
							break;

						default:
							break;
					}
				}

				public void onTearDown() {
					showToast(R.string.remove_director);
				}

				@Override
				public void onReceivedCustomCommand(final int type, final Object param) {
					receivedCommandFromServer(type, param);
				}

				@Override
				public void onFrameRate(int fps) {
					updateFrameRate(fps);
				}
			});

			mCameraman.setOnViewerListener(new Cameraman.OnViewerListener() {
				// Cameraman delivers this callback through its signal handler on the UI thread, so
				// view visibility is changed directly.
				public void onUpdated(final boolean isMainViewer) {
					if (mViewerImageView != null) {
						if (isMainViewer) {
							mViewerImageView.setVisibility(ImageView.VISIBLE);
						} else {
							mViewerImageView.setVisibility(ImageView.INVISIBLE);
						}
					}
					updateRecordingIndicator();
				}
			});

			mCameraman.setOnVideoRecordingListener(new Cameraman.OnVideoRecordingListener() {
				@Override
				public void onStarting(long delayedTimeMS) {
					// A positive delay means the start is scheduled for later, so the countdown
					// plays; with a delay of 0, recording begins without one.
					if (delayedTimeMS > 0) {
						startCountDownAnimation();
					}
				}

				@Override
				public void onStarted() {
					mCurrentRecordingStatus = RecordingStatus.STARTED;
					// Cancelling here covers a start that arrives before the countdown animation
					// has finished.
					cancelCountDownAnimation();
					updateRecordingIndicator();
				}

				@Override
				public void onPaused() {
				}

				@Override
				public void onStopped() {
					showToast(R.string.msg_recordDone);
					mCurrentRecordingStatus = RecordingStatus.STOPPED;
					cancelCountDownAnimation();
					updateRecordingIndicator();
				}

				@Override
				public void onCanceled() {
					showToast(R.string.msg_recordCanceled);
					mCurrentRecordingStatus = RecordingStatus.STOPPED;
					cancelCountDownAnimation();
					updateRecordingIndicator();
				}

				@Override
				public void onFailed(Cameraman.ErrorStatus error) {
					// Storage-full and file-size failures get their own messages and every other
					// error gets the generic one; all paths then reset the recording state.
					if (error == Cameraman.ErrorStatus.ERROR_RECORD_MAX_FILE_SIZE) {
						showToast(R.string.msg_maxFileSize);
					} else if (error == Cameraman.ErrorStatus.ERROR_RECORD_STORAGE_FULL) { // maybe storage is full
						showToast(R.string.msg_storageFull);
					} else { // other failure
						showToast(R.string.msg_recordFailed);
					}

					mCurrentRecordingStatus = RecordingStatus.STOPPED;
					cancelCountDownAnimation();
					updateRecordingIndicator();
				}
			});

			mCameraman.setOnZoomChangeListener(new Cameraman.OnZoomChangeListener() {
				@Override
				public void onStopped() {
					if (mScreen != null) {
						mScreen.scaleEndZoom(null);
					}
				}

				@Override
				public void onStarted(int index) {
					if (mScreen != null) {
						int zoomRatio = 0;
                        // index is a position in the ratio list set at join time, so it must be
                        // smaller than that list's size; the ratio at that position is shown by
                        // the zoom renderer.
                        mScreen.setZoom(index);

						zoomRatio = mScreen.getZoomRatios().get(index);
						mScreen.setZoomRendererValue(zoomRatio);

                        mScreen.scaleBeginZoom(null);
					}
				}

				@Override
				public void onChanged(int index) {
					if (mScreen != null) {
						int zoomRatio;
						// Same lookup as onStarted, but scaleZoom continues the zoom display that
						// scaleBeginZoom opened and onStopped closes with scaleEndZoom.
						mScreen.setZoom(index);

						zoomRatio = mScreen.getZoomRatios().get(index);
						mScreen.setZoomRendererValue(zoomRatio);

						mScreen.scaleZoom(null);
					}
				}
			});

			// Touch focus needs the viewfinder's size, so it is configured only when the
			// viewfinder was created.
			if (mScreen != null) {
				int width;
				int height;
				boolean isPortrait = false;
				width = mScreen.getWidth();
				height = mScreen.getHeight();

				if (getActivity() != null) {
					Resources resources = getResources();
					if (resources != null) {
						Configuration config = resources.getConfiguration();
						// Any orientation other than portrait, including undefined, is treated as
						// landscape.
						if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
							isPortrait = true;
						} else {
							isPortrait = false;
						}
					}
				}

				final int focusWidth = mScreen.getFocusWidth();
				final int focusHeight = mScreen.getFocusHeight();
				// Gives Cameraman the orientation, the viewfinder size and the focus box size;
				// focus points it reports back are drawn at the given x and y.
				mCameraman.setTouchFocusInfo(isPortrait, width, height, focusWidth, focusHeight);
				mCameraman.setOnTouchFocusListener(new Cameraman.OnTouchFocusListener() {
					@Override
					public void onTouchFocus(int x, int y) {
						if (mScreen != null) {
							mScreen.setTouchFocus(x, y);
						}
					}

					@Override
					public void onAutoFocusResult(boolean isSuccess) {
						if (mScreen != null) {
							mScreen.setAutoFocusResult(isSuccess);
						}
					}
				});
			}

			// check if supports low fps
			mCameraman.setLowFrameRateEnable(GRSettings.isLowFrameRate(mParentActivity.getApplicationContext()));

			// The low-frame-rate option comes from saved settings and the Wi-Fi-after-exit choice
			// from the arguments given to newInstance.
			mCameraman.setTurnOnWifiAfterExit(mIsTurnOnWifiAfterExit);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// If inflation fails, mContentView stays null, initCameramanUIs skips all setup and no
		// view is returned.
		try {
			mContentView = inflater.inflate(R.layout.cameraman_fragment,
					container, false);
		} catch (InflateException ife) {
			ife.printStackTrace();
			mContentView = null;
		}

		// Init UIs
		initCameramanUIs();

		return mContentView;
	}

	/**
	 * Builds the connecting overlay and the viewfinder, then hides the indicators, chronometer and
	 * command overlay until the join succeeds; each lookup runs only while its field is still
	 * null.
	 */
	private void initCameramanUIs() {
		if (mContentView != null) {
			if (mJoinProgressbarLayout == null) {
				mJoinProgressbarLayout = (RelativeLayout) mContentView.findViewById(R.id.join_progressbar_layout);
			}

			if (mJoinProgressbarLayout != null) {
                // create progressbar by code
                int progressbarStyleID = getResources().getIdentifier(
                        "androidhwext:style/Theme.Emui.Dark", null, null);
                // The spinner takes its style from the theme id resolved just above, which is 0
                // when no style of that name exists.
                ProgressBar joinProgressBar = new ProgressBar(
                        new ContextThemeWrapper(getActivity().getApplicationContext(), progressbarStyleID));
                if (joinProgressBar != null) {
                    joinProgressBar.setIndeterminate(true);
                    // This fixed id lets the message text below be placed with a BELOW rule
                    // relative to the spinner.
                    final int progressBarId = 1;
                    joinProgressBar.setId(progressBarId);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.width = this.getCalculatedDpToPx(70);
                    params.height = this.getCalculatedDpToPx(70);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                    // add joinProgressBar to joinProgressbarLayout
                    mJoinProgressbarLayout.addView(joinProgressBar, params);
                }

                // create texview by code
                TextView progressbarTextView = new TextView(getActivity().getApplicationContext());
                if (progressbarTextView != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, this.getCalculatedDpToPx(1), 0, 0);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, joinProgressBar.getId());
                    params.setMargins(0, getCalculatedDpToPx(1), 0, 0); // margin-top: 1dp

                    // add progressbarTextView to joinProgressbarLayout
                    progressbarTextView.setLayoutParams(params);
                    progressbarTextView.setTextSize(getCalculatedDpToSp(12));
                    // The connecting message is a format string filled with the server name from
                    // the arguments.
                    String msgConnectingDirector = String.format(getResources().getString(R.string.msg_connectingDirector), mServerName);
                    progressbarTextView.setText(msgConnectingDirector);

                    mJoinProgressbarLayout.addView(progressbarTextView, params);
                }
			}

			RelativeLayout cameramanLayout = (RelativeLayout) mContentView.findViewById(R.id.cam_main_layout);
			if (mScreen == null) {
                mScreen = new Viewfinder(mParentActivity, cameramanLayout, false);
			}

			if (mScreen != null) {
				Point screenSize;
				// With translucent navigation the content can draw behind the navigation bar, so
				// the full physical size is used instead of the usable display size.
				if (mIsTranslucentNavigation) {
					screenSize = Utils.getRealScreenSize(mParentActivity);
				} else {
					screenSize = Utils.getDisplayScreenSize(mParentActivity);
				}

				int screenHeight = 0;
				int screenWidth = 0;
				// If no size is available, the viewfinder gets 0 by 0.
				if (screenSize != null) {
					screenHeight = screenSize.y;
					screenWidth = screenSize.x;
				}

				// The viewfinder covers the whole screen from the top-left corner.
				ViewInfo viewInfo = new ViewInfo(0, 0, screenWidth, screenHeight);
                mScreen.setViewInfo(viewInfo);
                mScreen.resizeScreen(true);
                mScreen.hideDeviceNameArea();

				if (mScreen.getContainer() != null) {
					if (mScreen.getTextureView() != null) {
                        mScreen.setPreviewSurfaceListener(new TextureView.SurfaceTextureListener() {
							@Override
							public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                // The surface arrives after layout; only then can MSG_CAM_START
                                // hand it to joinGroup.
                                if (surface != null && mScreen != null) {
                                    mScreen.setSurfaceTexture(surface);
								}
								if (mHandler != null) {
									mHandler.sendEmptyMessage(MSG_CAM_START);
								}
							}

							@Override
							public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
							}

							@Override
							public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
								// Returning false leaves releasing the SurfaceTexture to the
								// caller instead of the TextureView.
								return false;
							}

							@Override
							public void onSurfaceTextureUpdated(SurfaceTexture surface) {
							}
						});
					}

					mScreen.updateStatus(Viewfinder.Status.INITIALIZED);
					mScreen.getContainer().setBackground(null);
					// The preview stays invisible until onJoined restores its alpha.
					mScreen.getPreview().setAlpha(0.0f);

					// frame-rate display flag
					mIsShowFrameRate = GRSettings.isDisplayFrameRate(mParentActivity);

				} // end of if (mScreen.getContainer() != null)

				if (mIndicatorLayout == null) {
					mIndicatorLayout = (RelativeLayout) mContentView.findViewById(R.id.cameraman_layouts);
				}

				if (mIndicatorLayout != null) {
					if (mViewerImageView == null) {
						mViewerImageView = (ImageView) mIndicatorLayout.findViewById(R.id.viwer_imageview);
					}

					if (mViewerImageView != null) {
						mViewerImageView.setVisibility(ImageView.INVISIBLE);
					}

					LinearLayout infoLayout = (LinearLayout) mIndicatorLayout.findViewById(R.id.information_layouts);
					if (infoLayout != null) {
						if (mRecordingChronometerView == null) {
							mRecordingChronometerView = (ChronometerView) mContentView.findViewById(R.id.rec);
						}

						if (mRecordingChronometerView != null) {
							mRecordingChronometerView.removeText();
							mRecordingChronometerView.setVisibility(View.GONE);
						}
					}
					
					// The indicators stay hidden until onJoined shows them.
					mIndicatorLayout.setVisibility(View.GONE);
				}
				
				TextView countdownText = (TextView) mContentView.findViewById(R.id.countdown);
				if (countdownText != null) {
					if (mCountDownAnimation == null) {
						// A countdown of RECORDING_COUNTDOWN steps with the timer sound, started
						// by onStarting when recording is delayed.
						mCountDownAnimation = new CountDownAnimation(getActivity(), countdownText , RECORDING_COUNTDOWN);
					}
					
					if (mCountDownAnimation != null) {
						mCountDownAnimation.setSoundEffectEnable(true);
						mCountDownAnimation.setSoundEffectResID(R.raw.timer);
					}
				}

				if (mDirectingCommandLayout == null) {
					mDirectingCommandLayout = (RelativeLayout) mContentView.findViewById(R.id.directing_command_layout);
				}

				if (mDirectingCommandLayout != null) {
					mDirectingCommandLayout.setVisibility(View.GONE);
				}
			}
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
		// Leaving the screen ends the group session, but only once the window has had focus; a
		// pause before that leaves the session running.
		if (mIsWindowReady) {
			exitGroup();
		}
		super.onPause();
	}

	private boolean mIsWindowReady = false;
	/**
	 * Fragment has no such callback, so this flag changes only if the host activity forwards its
	 * window focus changes here.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.e(TAG, "onWindowFocusChanged() hasFocus = " + hasFocus);

		// the window counts as ready once it has gained focus for the first time
		if (!mIsWindowReady && hasFocus) {
			mIsWindowReady = true;
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy()");
		super.onDestroy();

		if (mHandler != null) {
			// Removing the timeout stops a delayed message from reaching this handler after the
			// fragment is destroyed.
			mHandler.removeMessages(MSG_CAM_INIT_TIMEOUT);
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch(msg.what) {
					case MSG_CAM_START:
						// Dropping other pending starts keeps at most one join attempt scheduled.
						removeMessages(MSG_CAM_START);
						if (mScreen.getSurfaceTexture() != null) {
							if (mCameraman != null) {
								if (mScreen != null) {
									mScreen.updateStatus(Viewfinder.Status.CONNECTING);
								}
								// Joins the director at the server address, using the preview
								// surface and the video resolution from Utils.
								mCameraman.joinGroup(mScreen.getSurfaceTexture(), Utils.getVideoResolution(mParentActivity), mServerIpAddress);
							}
						} else {
							// surface is not ready yet, retry later
							Message message = Message.obtain();
							message.what = MSG_CAM_START;
							// Polls once a second; for example, a surface that becomes ready 2.5 s
							// after the first try is picked up by the third retry.
							sendMessageDelayed(message, 1000);
						}
                        break;

					case MSG_CAM_INIT:
						removeMessages(MSG_CAM_INIT);
						break;

					case MSG_CAM_INIT_TIMEOUT: {
						// Only the status changes; the session is not ended here, but the back key
						// now leads to exitGroup.
						mCurrentStatus = STATUS_TIMEOUTED;
						break;
					}

                    default:
                        break;
				} // end of switch-statement

			}
		} // end of handleMessage()
	};

	/**
	 * Returns whether the key was consumed: while initializing it always is, with a message;
	 * otherwise the result of exitGroup decides.
	 */
	public boolean pressedBackKey() {
		boolean ret = true;

		if (mCurrentStatus == STATUS_INITIALIZING){
			showToast(R.string.msg_initializing);
			ret = true;
		} else {
			ret = exitGroup();
		}

		return ret;
	}

	private boolean mIsExitGroupRecorder = false;
	/**
	 * Acts at most once: the first call sets mIsExitGroupRecorder and asks Cameraman to leave,
	 * later calls do nothing and return true; false comes only from a first call that finds no
	 * Cameraman.
	 */
	private boolean exitGroup() {
		boolean ret = true;

		if (mIsExitGroupRecorder == false) {
			Log.e(TAG, "exitGroup()");
			mIsExitGroupRecorder = true;

			if (mCameraman != null) {
				mCameraman.exitGroup();
				// The recording state is reset here, but the chronometer is not refreshed.
				mCurrentRecordingStatus = RecordingStatus.STOPPED;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Shows and starts the chronometer only for STARTED; STARTING and STOPPED both hide and stop
	 * it.
	 */
	private void updateRecordingIndicator() {
		if (mParentActivity != null) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRecordingChronometerView != null) {
						if (mCurrentRecordingStatus == RecordingStatus.STARTED) {
							mRecordingChronometerView.setVisibility(View.VISIBLE);
							mRecordingChronometerView.start();
						} else {
							mRecordingChronometerView.setVisibility(View.GONE);
							mRecordingChronometerView.stop();
						}
                    }
                }
            });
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

	private void receivedCommandFromServer(final int type, final Object param) {
		// Signals other than directing commands are ignored.
		switch (type) {
			// A directing command carries an Integer command index; a different boxed type would throw
			// ClassCastException here.
			case CustomSignal.SIG_DIRECTING_COMMAND: // directing command
				final int index = (Integer) param;
				showDirectingCommand(index);
				break;

			default:
				break;
		}
	}

	/**
	 * Broadcasts a media-scan request so the saved recording is indexed, then shows a success
	 * toast with the path; a null path or missing file does nothing.
	 */
	private void rescanMediaFile(String filePath) {
        Log.d(TAG, "Saved file path = " + filePath);

        if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				mParentActivity.sendBroadcast(scanIntent);

				String toastMsg = String.format(getResources().getString(R.string.msg_recordSuccess), filePath);
				showToast(toastMsg);
            }
		}
	}

	/**
	 * A negative argument leaves that position or size unchanged; for example, (v, -1, 50, -1, -1)
	 * moves only the top edge to 50.
	 */
	private void setViewBounds(View v, int x, int y, int w, int h) {
		if (v != null) {
			if (x >= 0) {
				v.setX(x);
			}

			if (y >= 0) {
				v.setY(y);
			}

			ViewGroup.LayoutParams params = v.getLayoutParams();
			if (w >= 0) {
				params.width = w;
			}

			if (h >= 0)	{
				params.height = h;
			}

			v.setLayoutParams(params);
		}
	}

	/**
	 * Posts the delayed fade; showDirectingCommand removes and re-posts it after each command is
	 * shown.
	 */
	private final Handler mDirectingCommandHandler = new Handler();
	private final Runnable mDirectingCommandDisappear = new Runnable() {
		@Override
		public void run() {
			if (mDirectingCommandLayout != null) {
				synchronized (mDirectingCommandAlphaAnimation) {
					mDirectingCommandAlphaAnimation.setDuration(DIRECTING_COMMAND_DISAPPEAR_TIME);
					mDirectingCommandAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (mDirectingCommandLayout != null) {
								mDirectingCommandLayout.setVisibility(View.GONE);
							}
						}
					});

					mDirectingCommandLayout.startAnimation(mDirectingCommandAlphaAnimation);
				}
			}
		}
	};

	/**
	 * Used both for how long a command stays fully visible and for how long its fade lasts.
	 */
	private final int DIRECTING_COMMAND_DISAPPEAR_TIME = 1000; // 1sec
	/**
	 * A single animation shared by every command; access is synchronized on it because both the
	 * fade runnable and showDirectingCommand reconfigure it.
	 */
	private final AlphaAnimation mDirectingCommandAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);

	private final int DIRECTING_COMMAND_TEXT_SIZE_SP = 13;
	private final int DIRECTING_COMMAND_TEXT_MARGIN_TOP_DP = 6;
	private final int DIRECTING_COMMAND_IMAGE_SIZE_DP = 96;

	/**
	 * Shows the picture and text for a command index, then schedules the fade; each new command
	 * resets the pending fade, so commands at 0 s and 0.5 s keep the overlay fully visible until
	 * 1.5 s, and it is gone by 2.5 s.
	 */
	private void showDirectingCommand(final int index) {
		if (mParentActivity != null) {
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDirectingCommandHandler.removeCallbacks(mDirectingCommandDisappear);

					synchronized(mDirectingCommandAlphaAnimation) {
						// The end listener is removed before cancelling, so the cancelled fade
						// does not hide the overlay that is about to be shown again.
						mDirectingCommandAlphaAnimation.setAnimationListener(null);
						mDirectingCommandAlphaAnimation.cancel();
						mDirectingCommandAlphaAnimation.reset();
					}

					int imageId = 0;
					int stringId = 0;
					DirectingCommand command = new DirectingCommand();
					// Valid indexes run from 0 to getCount() - 1; any other index is only logged
					// and the overlay is left as it was.
					if (command.getCount() <= index || index < 0) {
						Log.e(TAG, "Unknown command = " + index);
					} else {
						stringId = command.getStringId(index);
						imageId = command.getDrawableId(index);

						if (mDirectingCommandLayout != null) {
							ImageView directingCommandImage = (ImageView) mDirectingCommandLayout.findViewById(R.id.directing_command_image);
							if (directingCommandImage != null) {
								// Sizes are reapplied on every command, converting dp to pixels
								// for the current display.
								setViewSize(directingCommandImage, getCalculatedDpToPx(DIRECTING_COMMAND_IMAGE_SIZE_DP), getCalculatedDpToPx(DIRECTING_COMMAND_IMAGE_SIZE_DP));
								directingCommandImage.setImageResource(imageId);
							}

							TextView directingCommandText = (TextView) mDirectingCommandLayout.findViewById(R.id.directing_command_text);
							if (directingCommandText != null) {
								setViewMargins(directingCommandText, 0, getCalculatedDpToPx(DIRECTING_COMMAND_TEXT_MARGIN_TOP_DP), 0, 0);
								directingCommandText.setTextSize(getCalculatedDpToSp(DIRECTING_COMMAND_TEXT_SIZE_SP));
								directingCommandText.setText(stringId);
							}
						}

						if (mDirectingCommandLayout != null) {
							mDirectingCommandLayout.setVisibility(View.VISIBLE);
						}

						// Hide after wait for a while
						mDirectingCommandHandler.postDelayed(mDirectingCommandDisappear, DIRECTING_COMMAND_DISAPPEAR_TIME);
					}
				}
			});
		}
	}

	private void showToast(final String msg) {
        // getActivity is checked again inside the runnable because the fragment can be detached
        // between posting and running.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Utils.getToastManager().showToast(
                                getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
	}

	/**
	 * Same as the string version, but takes a string resource id.
	 */
	private void showToast(final int msgId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Utils.getToastManager().showToast(
                                getActivity().getApplicationContext(), msgId, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
	}

    /**
     * Shows an alert whose OK button only dismisses it.
     */
    private void showAlertDialog(int titleId, int msgId) {
        new AlertDialog.Builder(mParentActivity)
                .setTitle(getString(titleId))
                .setMessage(getString(msgId))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

	/**
	 * Frame-rate reports are applied on the UI thread and dropped once the viewfinder or Cameraman
	 * is gone.
	 */
	private void updateFrameRate(final int fps) {
		if (mParentActivity != null) {
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mScreen != null && mCameraman != null) {
						mScreen.updateFrameRate(fps);
					}
				}
			});
		}
	}

	/**
	 * Set by the host; if left null, exiting finishes the activity and camera errors become
	 * toasts.
	 */
	public void setOnCameramanFragmentListener(
			OnCameramanFragmentListener listener) {
		mOnCameramanFragmentListener = listener;
	}

	private int getCalculatedDpToPx(int dp) {
		return Utils.getCalculatedDpToPx(dp, getActivity());
	}

	private float getCalculatedSp(float sp) {
		return Utils.getCalculatedSp(sp, getActivity());
	}

	private float getCalculatedDpToSp(int dp) {
		return Utils.getCalculatedDpToSp(dp, getActivity());
	}

	/**
	 * A negative width or height keeps the current value; the view must already have layout
	 * params.
	 */
	private void setViewSize(View v, int width, int height)
	{
		if (v != null) {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			if (width >= 0) {
				params.width = width;
			}

			if (height >= 0) {
				params.height = height;
			}

			v.setLayoutParams(params);
		}
	}

	/**
	 * The view's layout params must be margin params; null params leave the view unchanged.
	 */
	private void setViewMargins(View v, int left, int top, int right, int bottom)
	{
		if (v != null) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			if (params != null) {
				params.setMargins(left, top, right, bottom);
				v.setLayoutParams(params);
			}
		}
	}

} // end of CameramanFragment
