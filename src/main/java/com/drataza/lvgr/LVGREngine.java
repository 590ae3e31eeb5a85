/*
 * Wraps a native media library in a Java object: the constructor loads the shared library, calls
 * its authorize entry point and binds a Handler to the creating thread's looper or the main
 * looper. Most public methods forward to private native methods, adding logging and, in a few
 * cases, catching exceptions to return false. Native code reports status through
 * postEventsFromNative, which queues a Message on that Handler, and StatusHandler hands what,
 * arg1, arg2 and obj to the registered OnStatusChangeListener on the looper's thread. The hardware
 * coder flags and the video experience mode are held as engine state and passed into later native
 * calls, so the enable methods must run before the calls that read them. cleanupGroupRecorder
 * tears down the native side and drops the Java-side references, after which no event reaches a
 * listener.
 */
package com.drataza.lvgr;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.net.Socket;

class LVGREngine {
	final private static String TAG = "LVGREngine";

	/**
	 * Read once at class initialisation; Build.VERSION.SDK holds the API level as a decimal
	 * string, so "19" parses to 19.
	 */
	final static int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Event type codes for the evenType argument of OnStatusChangeListener; they travel unchanged
	 * as Message.what from postEventsFromNative through StatusHandler.
	 */
	public static final int EV_GR_CONNECT_CAMERAMAN_DONE = 1;
	public static final int EV_GR_DISCONNECT_CAMERAMAN_DONE = 2;
	public static final int EV_GR_EXIT_GROUP_DONE = 3;
	public static final int EV_GR_RECORDING_STATUS_IND = 4;
	public static final int EV_GR_ERROR_STATUS_IND = 5;
	public static final int EV_GR_START_RECORDING_DONE = 6;
	public static final int EV_GR_PREPARE_GROUP_DONE = 0;
	public static final int EV_GR_JOIN_GROUP_DONE = 8;
	public static final int EV_GR_NETWORK_STATUS_IND = 9;

	/**
	 * Camera event codes start at 100, so they never collide with the status codes 0 to 9 above.
	 */
	public static final int EV_GR_CAMERA_MSG_ERROR = 100;
	public static final int EV_GR_CAMERA_MSG_SHUTTER = 101;
	public static final int EV_GR_CAMERA_MSG_FOCUS = 102;
	public static final int EV_GR_CAMERA_MSG_ZOOM = 103;
	public static final int EV_GR_CAMERA_MSG_PREVIEW_FRAME = 104;
	public static final int EV_GR_CAMERA_MSG_VIDEO_FRAME = 105;
	public static final int EV_GR_CAMERA_MSG_POSTVIEW_FRAME = 106;
	public static final int EV_GR_CAMERA_MSG_RAW_IMAGE = 107;
	public static final int EV_GR_CAMERA_MSG_COMPRESSED_IMAGE = 108;
	public static final int EV_GR_CAMERA_MSG_RAW_IMAGE_NOTIFY = 109;
	public static final int EV_GR_CAMERA_MSG_PREVIEW_METADATA = 110;
	public static final int EV_GR_CAMERA_MSG_FOCUS_MOVE = 111;

	/**
	 * Read when prepareGroupRecorder calls LVGRinit and on each groupRecorderAddSession, so
	 * changing it affects only calls made afterwards.
	 */
	private boolean mUseHwDecoder = false;
	private boolean mUseHwEncoder = false;
	
	private int mVideoStreamMode = 0;

	GRrecordingPreferences mRecPreferences;
	private Camera mCam;

	private LVSurfaceView mLVSurfaceView;
	private LVSurfaceView mLVSurfaceViewCam2;
	private LVSurfaceView mLVSurfaceViewCam3;

	private StatusHandler mEventHandler;
	private OnStatusChangeListener mOnStatusCallback;

	private Version mVerNumber = null;
	private GRSessionParams mSessionParams;
	private GRSessionPreferences mSessionPreferences;
	private int mVideoResolution;
	/**
	 * Fixed at construction from ve_mode and passed to every LVGRaddSession call.
	 */
	private final int mVideoExperienceMode;
	private final int mNativeWindow=0;
	private final int mNativeTexture=0;
	private final int mNativeSurface=0;
    private int nxpSoftwareVTILContext;

	public static final class VideoCodingType {
		public static final int NXPSWLVIPIL_MPEG4 = 0;
		public static final int NXPSWLVIPIL_H263 = 0x1;
		public static final int NXPSWLVIPIL_H264 = 0x2;
	}

	/**
	 * Each mirror value equals its plain value plus 2: front 0 and 2, back 1 and 3.
	 */
	public static final class CamIdSet {
		public static final int frontCamera = 0x0;
		public static final int backCamera = 0x1;
		public static final int frontCameraMirror = 0x2;
		public static final int backCameraMirror = 0x3;
	}

	public static final class MediaMode {
		public static final int NXPSWLVIPIL_NONE = 0x0;
		public static final int NXPSWLVIPIL_AUDIO = 0x1;
		public static final int NXPSWLVIPIL_VIDEO = 0x10;
		/**
		 * A bit mask: 0x1 | 0x10 gives 0x11, so audio and video can each be tested with a bitwise
		 * AND.
		 */
		public static final int NXPSWLVIPIL_AUDIOVIDEO = NXPSWLVIPIL_AUDIO
				| NXPSWLVIPIL_VIDEO;
	}

	public static final class AudioFormat {
		public static final int NXPSWLVIPIL_PCM16 = 0x0;
		public static final int NXPSWLVIPIL_AMRNB = 0x1;
		public static final int NXPSWLVIPIL_G7231 = 0x2;
		public static final int NXPSWLVIPIL_AAC = 0x3;
	}

	public static final class AudioBitRate {
		public static final int NXPSWLVIPIL_k475KBPS = 0x128E;
		public static final int NXPSWLVIPIL_k515KBPS = 0x141E;
		public static final int NXPSWLVIPIL_k590KBPS = 0x170C;
		public static final int NXPSWLVIPIL_k640KBPS = 0xFA00;
		public static final int NXPSWLVIPIL_k670KBPS = 0x1A2C;
		public static final int NXPSWLVIPIL_k740KBPS = 0x1CE8;
		public static final int NXPSWLVIPIL_k795KBPS = 0x1F0E;
		public static final int NXPSWLVIPIL_k102KBPS = 0x27D8;
		public static final int NXPSWLVIPIL_k122KBPS = 0x2FA8;
	}

	/**
	 * Each value is the named rate in bits per second, e.g. 0x9C40 is 40000 for 40 kbps and
	 * 0xBB800 is 768000 for 768 kbps.
	 */
	public static final class VideoBitRate {
		public static final int NXPSWLVIPIL_128KBPS = 0x1F400;
		public static final int NXPSWLVIPIL_20KBPS = 0x4E20;
		public static final int NXPSWLVIPIL_24KBPS = 0x5DC0;
		public static final int NXPSWLVIPIL_28KBPS = 0x6D60;
		public static final int NXPSWLVIPIL_40KBPS = 0x9C40;
		public static final int NXPSWLVIPIL_48KBPS = 0xBB80;
		public static final int NXPSWLVIPIL_52KBPS = 0xCB20;
		public static final int NXPSWLVIPIL_56KBPS = 0xDAC0;
		public static final int NXPSWLVIPIL_64KBPS = 0xFA00;
		public static final int NXPSWLVIPIL_768KBPS = 0xBB800;
		public static final int NXPSWLVIPIL_1MBPS = 0xFA000;
	}

	/**
	 * Values are ten times the rate in each name, so 7.5 fps is held as the integer 75.
	 */
	public static final class VideoFrameRate {
		public static final int NXPSWLVIPIL_30FPS = 300;
		public static final int NXPSWLVIPIL_15FPS = 150;
		public static final int NXPSWLVIPIL_7_5FPS = 75;
		public static final int NXPSWLVIPIL_5FPS = 50;
		public static final int NXPSWLVIPIL_2_5FPS = 25;
		public static final int NXPSWLVIPIL_12_5FPS = 125;
		public static final int NXPSWLVIPIL_10FPS = 100;

	}

	public static final class VideoFrameResolution {
		public static final int NXPSWLVIPIL_QCIF = 0x0;
		public static final int NXPSWLVIPIL_QQVGA = 0x1;
		public static final int NXPSWLVIPIL_SQCIF = 0x2;
		public static final int NXPSWLVIPIL_VGA = 0x3;
		public static final int NXPSWLVIPIL_576P = 0x4;
		public static final int NXPSWLVIPIL_1024X576 = 0x5;
		public static final int NXPSWLVIPIL_HD = 0x6;
		public static final int NXPSWLVIPIL_960X720 = 0x7;
	}

	public static final class VideoExperience_Mode {
		public static final int ve_off = 0x0;
		public static final int ve_dump = 0x1;
		public static final int ve_display = 0x2;
	}

	/**
	 * Field defaults give 40 kbps video at 10 fps; RecordingParams overwrites these after
	 * construction.
	 */
	public static final class GRrecordingPreferences {
		public int videoCodingFormat = VideoCodingType.NXPSWLVIPIL_H264;
		public int videoCodingBitrate = VideoBitRate.NXPSWLVIPIL_40KBPS;
		public int videoFrameRate = VideoFrameRate.NXPSWLVIPIL_10FPS;
		public int videoResolutionType = VideoFrameResolution.NXPSWLVIPIL_VGA;
		public int audioCodingFormat = AudioFormat.NXPSWLVIPIL_AAC;
		public int audioBitrate = AudioBitRate.NXPSWLVIPIL_k640KBPS;
		public int intraFrameInterval = 0x2;
		public boolean bEnableDTX = true;
	}

	public static final class RecordingParams {
		public GRrecordingPreferences grRecPref = new GRrecordingPreferences();

		/**
		 * Raises the video bitrate to 1MBPS and the frame rate to 30FPS over the field defaults;
		 * the other assignments restate values the fields already hold.
		 */
		public RecordingParams() {
			grRecPref.videoCodingFormat = VideoCodingType.NXPSWLVIPIL_H264;
			grRecPref.videoCodingBitrate = VideoBitRate.NXPSWLVIPIL_1MBPS;
			grRecPref.videoFrameRate = VideoFrameRate.NXPSWLVIPIL_30FPS;
			grRecPref.videoResolutionType = VideoFrameResolution.NXPSWLVIPIL_VGA;
			grRecPref.audioCodingFormat = AudioFormat.NXPSWLVIPIL_AAC;
			grRecPref.audioBitrate = AudioBitRate.NXPSWLVIPIL_k640KBPS;
			grRecPref.intraFrameInterval = 0x2;
			grRecPref.bEnableDTX = true;
		}

		/**
		 * The resolution is the only setting changed after construction; prepareGroupRecorder sets
		 * it from its resolution argument.
		 */
		public final void setVideoResolutionType(final int type) {
			grRecPref.videoResolutionType = type;
		}
	}

	public static final class GRSessionPreferences {
		public int videoCodingFormat = VideoCodingType.NXPSWLVIPIL_H264;
		public int videoCodingBitrate = VideoBitRate.NXPSWLVIPIL_1MBPS;
		public int videoFrameRate = VideoFrameRate.NXPSWLVIPIL_30FPS;
		/**
		 * Has no initializer, so it starts at 0, which is NXPSWLVIPIL_QCIF, unless a caller or
		 * GRSessionParams assigns it.
		 */
		public int videoResolutionType;

		public int audioCodingFormat = AudioFormat.NXPSWLVIPIL_AAC;
		public int audioBitrate = AudioBitRate.NXPSWLVIPIL_k640KBPS;
		public boolean bEnableDeblockingFilter = true;
		/**
		 * Null until assigned, with dsiBufferSize starting at 0.
		 */
		public byte[] dsiBuffer;
		public int dsiBufferSize = 0;
	}

	public static class rtpPortInfo {
		public int codecType; // audio_codec_type or video_codec_type
		public int ctrl_port;
		public int data_port;
		/**
		 * Not set by the GRSessionParams constructor, so it stays null until the caller fills it
		 * in.
		 */
		public String ipaddr;
		public int payloadType;
		public int samplingRate;
		// Audio
		public int numOfAudioPkts;
		// Video
		public int videoExtraData;
	}

	/**
	 * The constructor defaults to VGA, 1MBPS, 30FPS and H264; an instance goes to getDSI together
	 * with an NXPLVIP_mediaDSI.
	 */
	public static final class NXPLVIP_DSISpecificParams {
		// Video
		public int videoResolutionFormat;
		public int videoEncodeBitrate;
		public int videoEncodeFrameRate;
		public int videoCompressionFormat; /*
													 * default: Codec_H264 = 2
													 */

		public NXPLVIP_DSISpecificParams() {
			videoResolutionFormat = VideoFrameResolution.NXPSWLVIPIL_VGA;
			videoEncodeBitrate = VideoBitRate.NXPSWLVIPIL_1MBPS;
			videoEncodeFrameRate = VideoFrameRate.NXPSWLVIPIL_30FPS;
			videoCompressionFormat = VideoCodingType.NXPSWLVIPIL_H264;
		}

		public final void setVideoResolutionType(final int type) {
			videoResolutionFormat = type;
		}

	}

	/**
	 * Starts with bufferSize 0 and bufferDSI null; it is handed to LVGRgetDSI alongside the
	 * parameter object.
	 */
	public static final class NXPLVIP_mediaDSI {
		public int bufferSize;
		public byte[] bufferDSI;
	}

	public static final class GRSessionParams {
		public GRSessionPreferences sessionPref;
		public rtpPortInfo audioPort;
		public rtpPortInfo videoPort;

		/**
		 * Builds session preferences plus separate audio and video port descriptors; e.g. audio
		 * uses AAC at 8000 Hz with numOfAudioPkts 60, video uses H264 at 90000 Hz with
		 * videoExtraData 1, and neither gets an ipaddr.
		 */
		public GRSessionParams() {
			sessionPref = new GRSessionPreferences();
			sessionPref.videoCodingFormat = VideoCodingType.NXPSWLVIPIL_H264;
			sessionPref.videoCodingBitrate = VideoBitRate.NXPSWLVIPIL_1MBPS;
			sessionPref.videoFrameRate = VideoFrameRate.NXPSWLVIPIL_30FPS;
			sessionPref.audioCodingFormat = AudioFormat.NXPSWLVIPIL_AAC;
			sessionPref.audioBitrate = AudioBitRate.NXPSWLVIPIL_k640KBPS;
			sessionPref.bEnableDeblockingFilter = true;

			sessionPref.videoResolutionType = VideoFrameResolution.NXPSWLVIPIL_VGA;

			audioPort = new rtpPortInfo();
			audioPort.codecType = AudioFormat.NXPSWLVIPIL_AAC;
			audioPort.ctrl_port = 101;
			audioPort.data_port = 100;
			audioPort.payloadType = 1;
			audioPort.samplingRate = 8000;
			audioPort.numOfAudioPkts = 60;

			videoPort = new rtpPortInfo();
			videoPort.codecType = VideoCodingType.NXPSWLVIPIL_H264;
			videoPort.ctrl_port = 201;
			videoPort.data_port = 200;
			videoPort.payloadType = 2;
			videoPort.samplingRate = 90000;
			videoPort.videoExtraData = 1;
		}

		/**
		 * Only the resolution is changed here; the port descriptors keep their constructor values.
		 */
		public final void setVideoResolutionType(final int type) {
			sessionPref.videoResolutionType = type;
		}
	}

	public interface OnStatusChangeListener {
		/**
		 * Arguments arrive in Message order: evenType is msg.what, evenValue msg.arg1, eventInfo
		 * msg.arg2 and obj msg.obj.
		 */
		public abstract void OnStatusCallback(int evenType, int evenValue,
				int eventInfo, Object obj);
	}

	public static class Version {
		public String versionNumber = "LVMM_GEN_SP_VT1.2_AND2.1_0_0_4";
	}

	/**
	 * setFrameRateType maps NORMAL to 0 and LOW to 1 for the native call.
	 */
	public enum FrameRateType {
	    NORMAL,
	    LOW
	};

	final class StatusHandler extends Handler {
		private LVGREngine engine;

		public StatusHandler(final LVGREngine engine, Looper looper) {
			super(looper);
			// Binds to the enclosing engine instance, not to the engine argument; the constructor
			// below passes this, so the two coincide there.
			this.engine = LVGREngine.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			// The listener is read when the message is delivered, not when it was posted, so a
			// listener set later still receives queued events, while a null listener drops them.
			if ((StatusHandler.this.engine.mOnStatusCallback != null)
					&& (msg != null)) {
				StatusHandler.this.engine.mOnStatusCallback.OnStatusCallback(
						msg.what, msg.arg1, msg.arg2, msg.obj);
			}
		}
	}

	/**
	 * The order matters: the library must be loaded before LVGRauthorize, and the handler is
	 * created last on whichever looper is found.
	 */
	LVGREngine(final boolean loadFromLibDir, final int ve_mode, final String libDir)
			throws IllegalStateException, IOException {
		mVideoResolution = VideoFrameResolution.NXPSWLVIPIL_VGA;
		this.mVideoExperienceMode = ve_mode;

		// loadLibrary catches every load failure itself, so a missing library shows up at
		// LVGRauthorize, where an unresolved native method throws UnsatisfiedLinkError.
		loadLibrary(loadFromLibDir, mVideoExperienceMode, libDir);
		LVGRauthorize();

		mVerNumber = new Version();
		mOnStatusCallback = null;
		Looper looper;
		// Prefers the calling thread's looper so callbacks come back on the thread that built the
		// engine; a thread without a looper falls back to the main looper.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new StatusHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new StatusHandler(this, looper);
		} else {
			// With no handler, postEventsFromNative discards every event.
			mEventHandler = null;
		}
	}

	private native void LVGRauthorize();

	/**
	 * Called once from prepareGroupRecorder with the sztctl argument fixed to false and the
	 * hardware flags as they stand at that moment.
	 */
	private native void LVGRinit(boolean sztctl, boolean decoder,
			boolean encoder, int resolution, boolean bMultiplex,
			boolean record_videoportrait, long serverTimeDelta);

	private native void LVGRprepareGroup(int GroupId,
			Surface preview_surfaceView, RecordingParams recParams,
			boolean is_preview);

	private native void LVGRaddSession(int cameramanId,
			Surface preview_surfaceView, GRSessionParams sessionParams,
			boolean decoder, int ve_mode);

	private native void LVGRremoveSession(int sessionID,
			int camera_surface_id);

	private native void LVGRjoinGroup(GRSessionParams sessionParams,
			boolean decoder);

	private native int LVGRstartRecording(final int camera_surface_id,
			String recordingFile, long recordingStartTime, int maxFileSize);

	private native int LVGRpauseRecording(final int camera_surface_id);

	private native int LVGRresumeRecording(final int camera_surface_id);

	private native int LVGRstopRecording(final int camera_surface_id);

	private native String LVGRgetSDKVersion();
	
	private native void LVGRsetPreviewSurface(Surface preview_surfaceView );



	private native void LVGRsetCameraClientName(String ClientName);

	private native void LVGRsetServerTimeDelta(long server_time_delta);

	private native void LVGRsetCameraAutoFocus(boolean bAutoFocus);

	private native void LVGRgetDSI(NXPLVIP_DSISpecificParams dsi_params,
			NXPLVIP_mediaDSI media_dsi);

	private native void LVGRexitGroup();

	private native String LVGRgetCameraParameters();

	private native void LVGRsetCameraParameters(String cameraParameters);

	private native long LVGRgetRecordingStartTime(long timeDelta);

	private native int LVGRgetRTPFrameRate(int camera_id);

	private native boolean LVGRswitchScreen(int screenId,
			boolean has_video_orientation);
	private native void LVGRsetAdaptiveFrameRate(int framerate_type);
	private native void LVGRcleanup();
	private native void LVGRdeleteSurface(int ColorId);

	// With loadFromLibDir set the library is taken from libDir, a folder private to the app,
	// never from shared storage that any app can write.
	private void loadLibrary(final boolean loadFromLibDir, final int ve_mode, final String libDir) {
		// The release string, e.g. "4.4.4", picks the library name tried first.
		String pre_ver = Build.VERSION.RELEASE;

		if (loadFromLibDir == true) {
		    try {
                // System.load needs a full path, so the file is looked up directly in libDir with
                // the release string in its name.
                System.load(libDir + "/liblifevibes_liveip_" + pre_ver + ".so");
                Log.e(TAG, "liblifevibes_liveip_" + pre_ver + ".so was loaded");
                return;
            } catch (Exception e) {
                try {
                    // When the release-specific file fails to load, the fixed 4.4.2 build in the
                    // same folder is tried next.
                    System.load(libDir + "/liblifevibes_liveip_4.4.2.so");
                    Log.e(TAG, "liblifevibes_liveip_4.4.2.so was loaded");
                    return;
                } catch (Exception | UnsatisfiedLinkError e2) {
                }
            } catch (java.lang.UnsatisfiedLinkError e) {
                // Reached when the first load throws UnsatisfiedLinkError; it tries the same 4.4.2
                // fallback as the Exception path above.
                try {
                    System.load(libDir + "/liblifevibes_liveip_4.4.2.so");
                    Log.e(TAG, "liblifevibes_liveip_4.4.2.so was loaded");
                    return;
                } catch (Exception | UnsatisfiedLinkError e2) {
                }
            }
		} else {
		    try {
		        // System.loadLibrary turns the name into lib<name>.so and searches the app's
		        // native library path, so the argument has no prefix or suffix.
		        System.loadLibrary("drataza_liveip_" + pre_ver);
		        Log.e(TAG, "liblifevibes_liveip_" + pre_ver + ".so was loaded");
		        return;
		    } catch (Exception e) {
		        try {
		            // Tried only after an Exception from the first load; an UnsatisfiedLinkError
		            // takes the release-matched fallback below instead.
		            System.loadLibrary("drataza_liveip_4.4.2");
		            Log.e(TAG, "liblifevibes_liveip_4.4.2.so was loaded");
		            return;
		        } catch (Exception | UnsatisfiedLinkError e2) {
		        }
		    } catch (java.lang.UnsatisfiedLinkError e) {
		        // Fall back to a library built for a neighbouring release
		        try {
		            // Example: release "4.4.4" first tries drataza_liveip_4.4.4 and then falls
		            // back to 4.4.2; release "5.0.1" fails on drataza_liveip_5.0.1 and then loads
		            // drataza_liveip_5.0.
		            if( true == pre_ver.contains("4.4.4")) {
		                System.loadLibrary("drataza_liveip_4.4.2");
		                Log.e(TAG, "liblifevibes_liveip_4.4.2.so was loaded");
		            } else if( true == pre_ver.contains("4.4.2")) {
		                System.loadLibrary("drataza_liveip_4.4.4");
		                Log.e(TAG, "liblifevibes_liveip_4.4.4.so was loaded");
		            } else if( true == pre_ver.contains("5.0")) {
		                System.loadLibrary("drataza_liveip_5.0");
		                Log.e(TAG, "liblifevibes_liveip_5.0.so was loaded");
		            }
		            // Returns even when the release matches none of the three cases, so nothing is
		            // loaded and the failure log below is skipped.
		            return;
		        } catch (Exception | UnsatisfiedLinkError e2) {
		        }
		    }
		}

		// Reached only after both attempts have failed; the method logs and returns rather than
		// throwing.
		Log.e(TAG, "liblifevibes_liveip_" + pre_ver + ".so can not be loaded");
	}

	// Invoked from native code to forward status events to the handler thread
	private void postEventsFromNative(int what, int arg1, int arg2, Object obj) {
		// Null when the constructor found no looper or after cleanupGroupRecorder, and in both
		// cases the event is dropped.
		if (mEventHandler != null) {
			// obtainMessage takes a Message from the shared pool, and sendMessage queues it so the
			// listener runs on the handler's looper thread, not on the native caller's thread.
			Message message = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(message);
		}
	}

	public void cleanupGroupRecorder() throws IllegalStateException {
        Log.e(TAG, "GR: Entering - LVGRcleanup");

        // Native teardown runs before the Java references are cleared, so references stay
        // reachable while it runs.
        LVGRcleanup();

        Log.e(TAG, "GR: LVGRcleanup done");
        nxpSoftwareVTILContext = 0;
        mCam = null;
        mOnStatusCallback = null;
        // Only the constructor creates a handler, so after this line no later native event reaches
        // a listener, even if a new one is registered.
        mEventHandler = null;
        mSessionPreferences=null;
        mSessionParams=null;
        mRecPreferences=null;
        mLVSurfaceView  = null;
        mLVSurfaceViewCam2 = null;
        mLVSurfaceViewCam3 = null;
        mVerNumber = null;
     }

	public void deleteSurface( int ColorId) {
		LVGRdeleteSurface(ColorId);
	}

	/**
	 * Takes effect only for a prepareGroupRecorder or groupRecorderAddSession call made after it.
	 */
	public void enableHwDecoder(boolean useHwDecoder) {
		this.mUseHwDecoder = useHwDecoder;
		Log.i(TAG, " Inside LiveIPEngine - enableHwDecoder ");
	}

	public void enableHwEncoder(boolean useHwEncoder) {
		this.mUseHwEncoder = useHwEncoder;
	}

	public void exitGroupRecorder() throws IllegalArgumentException,
			IllegalStateException {
		Log.e(TAG, "GR: Entering - LVGRexitGroup");

		LVGRexitGroup();

		Log.e(TAG, "GR: LVGRexitGroup done");
	}

	/**
	 * Synchronized on the engine, so a get and a set of camera parameters never overlap; the
	 * engine's other methods are not synchronized.
	 */
	public synchronized String getCameraParameters() {
		return LVGRgetCameraParameters();
	}

	public void getDSI(NXPLVIP_DSISpecificParams dsi_params,
			NXPLVIP_mediaDSI media_dsi) {
		LVGRgetDSI(dsi_params, media_dsi);
	}

	public int getFrameRate(int cameraId) {
		return LVGRgetRTPFrameRate(cameraId);
	}

	public long getRecordingStartTime(long timeDelta) {
		return LVGRgetRecordingStartTime(timeDelta);
	}

	public Version getVersion() {
		return mVerNumber;
	}

	public boolean groupRecorderAddSession(Socket socket, final int cameramanId,
			Surface view, GRSessionParams sessionParams) {
		// Stored before the native call, so the field is replaced even when the call fails.
		mSessionParams = sessionParams;

		Log.e(TAG, "GR: Entering - LVGRaddSession");
		Log.e(TAG, "GR: cameramanId = " + cameramanId);

		    try {
			    LVGRaddSession(cameramanId, view, mSessionParams, mUseHwDecoder, mVideoExperienceMode);
		    } catch (Exception e) {
		        e.printStackTrace();
		        return false;
		    }

		Log.e(TAG, "GR: LVGRaddSession done");
		return true;
	}

	public boolean groupRecorderJoinGroup(Socket socket,
			GRSessionParams sessionParams) {
		mSessionParams = sessionParams;
		Log.e(TAG, "GR: Entering - LVGRjoinGroup");
		try {
		    // Passes true for the decoder flag every time, independent of enableHwDecoder.
		    LVGRjoinGroup(mSessionParams, true);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}

		Log.e(TAG, "GR: LVGRjoinGroup done");
		return true;
	}

	public boolean groupRecorderRemoveSession(Socket socket,
			final int cameramanId) throws IllegalArgumentException,
			IllegalStateException {
		Log.e(TAG, "GR: Entering - LVGRremoveSession");
		Log.e(TAG, "GR: cameramanId = " + cameramanId);
		try {
		    // The session id is always 0; the cameramanId is what goes into the native
		    // camera_surface_id parameter.
		    final int sessionId = 0;
		    LVGRremoveSession(sessionId,cameramanId);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		Log.e(TAG, "GR: LVGRremoveSession done");
		return true;
	}

	public int pauseCameraPreview() {
		return 0;
	}

	public int pauseRecording(final int camera_surface_id) {
	    return LVGRpauseRecording(camera_surface_id);
	}

	public void prepareGroupRecorder(Surface view,
			final int cameramanId, int resolution,
			boolean multiplex, boolean record_portrait, long server_time_delta,
			String clientName) throws IllegalArgumentException, IllegalStateException,
			IOException {

		Log.i(TAG, " Inside LiveIPEngine - prepareGroupRecorder ");
		mVideoResolution = resolution;
		RecordingParams recdParams = new RecordingParams();
		// Only the resolution comes from the caller; the remaining recording settings keep the
		// RecordingParams defaults of H264, 1MBPS and 30FPS.
		recdParams.setVideoResolutionType(mVideoResolution);

		Log.i(TAG, "Calling GR init");
		// The hardware flags are read here, so enableHwDecoder and enableHwEncoder must be called
		// before this method to affect initialisation.
		LVGRinit(false, mUseHwDecoder, mUseHwEncoder, mVideoResolution, multiplex,
				record_portrait, server_time_delta);
		Log.i(TAG, "GR: Init complete");

		// Building this log message calls into native code.
		Log.i(TAG, "GR: Get SDK version =" + LVGRgetSDKVersion());

		LVGRsetCameraClientName(clientName);

		LVGRsetPreviewSurface(view);
		// The multiplex flag is passed in the is_preview position of LVGRprepareGroup.
		LVGRprepareGroup(cameramanId, view, recdParams,multiplex);
		Log.i(TAG, "GR: LVGRprepareGroup complete");
	}

	public int resumeCameraPreview() {
		return 0;
	}

	public int resumeRecording(final int camera_surface_id) {
	    return LVGRresumeRecording(camera_surface_id);
	}

	public void setAutoFocus(boolean autofocus) {
		// An Exception is logged and swallowed, so the caller gets no sign of failure; Errors
		// still propagate.
		try {
		    LVGRsetCameraAutoFocus(autofocus);
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e.getMessage());
		}
	}

	public synchronized void setCameraParameters(String cameraParameters) {
		LVGRsetCameraParameters(cameraParameters);
	}

	public void setFrameRateType(FrameRateType frameRateType) {
	    // Any value other than LOW, including null, yields 0, because the comparison with
	    // FrameRateType.LOW is false.
	    int frameRateIndex = 0;
	    if (FrameRateType.LOW == frameRateType) {
	        frameRateIndex = 1;
	    }
	    Log.d(TAG, "setFrameRateType to " + frameRateIndex);

	    LVGRsetAdaptiveFrameRate(frameRateIndex);
	}

	public void setGLSurface(LVSurfaceView surfaceView)
			throws IllegalArgumentException {
		Log.e("[JDOE]", "LiveIPEngine : mLVSurfaceView=" + surfaceView);

	}

	public void setGLSurfaceCam2(LVSurfaceView surfaceView)
			throws IllegalArgumentException {
		// Kept until cleanupGroupRecorder clears it.
		mLVSurfaceViewCam2 = surfaceView;
		Log.e("[JDOE]", "LiveIPEngine : mLVSurfaceViewCam2="
				+ mLVSurfaceViewCam2);

	}

	public void setGLSurfaceCam3(LVSurfaceView surfaceView)
			throws IllegalArgumentException {
		mLVSurfaceViewCam3 = surfaceView;
		Log.e("[JDOE]", "LiveIPEngine : mLVSurfaceViewCam3="
				+ mLVSurfaceViewCam3);
	}

	public void setOnStatusChangeListener(OnStatusChangeListener listener) {
		// Replaces any earlier listener; passing null makes StatusHandler drop events from then
		// on.
		mOnStatusCallback = listener;
	}

	public void setServerTimeDelta(long time_delta)
			throws IllegalArgumentException, IllegalStateException {

		Log.e(TAG, "GR: Entering - LVGRsetServerTimeDelta");
		Log.e(TAG, "GR: time_delta = " + time_delta);

		// Separate from the delta that prepareGroupRecorder hands to LVGRinit, and it can be sent
		// at any time after construction.
		LVGRsetServerTimeDelta(time_delta);

		Log.e(TAG, "GR: LVGRsetServerTimeDelta done");
	}

	public void setVideoStreamMode(int streamMode) {
		mVideoStreamMode = streamMode;
	}

	public int startRecording(
			final int camera_surface_id
			, String recordingFile, long recordingStartTime, final int maxFileSize) throws IOException {
		// The native return value is passed back to the caller without being checked here.
		return LVGRstartRecording(camera_surface_id,
				recordingFile, recordingStartTime, maxFileSize);
	}

	public int stopRecording(final int cameramanId) {
		// The cameramanId argument is forwarded as the native camera_surface_id.
		return LVGRstopRecording(cameramanId);
	}

	public boolean switchScreen(final int screenId, boolean record_main_screen)
			throws IllegalArgumentException, IllegalStateException {

		Log.e(TAG, "GR: Entering - LVGRswitchScreen");
		Log.e(TAG, "GR: Main Screen ID = " + screenId);

		// record_main_screen is passed in the has_video_orientation position, and the native
		// result is returned unchanged.
		boolean result = LVGRswitchScreen(screenId, record_main_screen);

		Log.e(TAG, "GR: LVGRswitchScreen done result is " + result);
		return result;
	}
}
