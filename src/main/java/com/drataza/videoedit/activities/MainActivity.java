/*
 * Runs a two-stage video editor over one file: the user first trims a window out of the video,
 * then in the edit stage may add background music and a text cover before exporting. The file path
 * comes from an intent extra or from Utils. The VideoView's prepare callback builds the
 * VideoEditor and MediaVideoItem and starts a thread that fills the thumbnail strip. mCurrentState
 * moves from TRIM to EDIT on Done and back on Back, with mCurrentSubState marking cover editing
 * inside EDIT. The trim window (mVideoStartPosition and mVideoEndPosition, in milliseconds) is
 * shared by seeking, the two progress tasks and the export thread. Saving writes to a temporary
 * file, and the export listener at 100% renames it to the chosen path and finishes the activity.
 */
package com.drataza.videoedit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.drataza.grouprecorder.R;
import com.drataza.videoedit.IVideoPlayback;
import com.drataza.videoedit.utils.Utils;
import com.drataza.videoedit.views.CustomEditText;
import com.drataza.videoedit.views.EditLayout;
import com.drataza.videoedit.views.VideoThumbnailLayout;
import com.drataza.videoedit.views.VideoTimeLineOverlay;
import com.drataza.videoeditor.MediaItem;
import com.drataza.videoeditor.MediaVideoItem;
import com.drataza.videoeditor.VideoEditor;
import com.drataza.videoeditor.VideoEditorFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements IVideoPlayback so the timeline overlay can drive seeking, play, pause and stop, ask
 * for the bitrate, report a moved right cursor and raise the low-storage toast through this
 * activity.
 */
public class MainActivity extends Activity implements IVideoPlayback {

    /**
     * Intent extra key holding the path of the video to edit; when it is absent onCreate asks
     * Utils for a path instead.
     */
    private static final String EXTRA_FILE_PATH = "com.drataza.videoedit.FILE_PATH";
    /**
     * Request code for the system ringtone picker, used when the in-app music picker is switched
     * off.
     */
    private static final int REQUEST_PICK_MUSIC_RINGTONE_PICKER = 1;
    /**
     * Request code for the generic ACTION_GET_CONTENT audio chooser, used as the fallback when no
     * picker activity can be found.
     */
    private static final int REQUEST_PICK_MUSIC_DEFAULT = 1001;
    private static final int REQ_CODE = 33;
    /**
     * Value that onActivityResult matches against the result code, not the request code, to
     * recognise a reply from the in-app MusicPicker.
     */
    public static final int REQUEST_NXP_PICK_MUSIC = 15;
    /**
     * mCurrentState is only ever assigned TRIM or EDIT, while COVER is used as a value of
     * mCurrentSubState inside the EDIT stage.
     */
    private static final int COVER = 3;
    private static final int EDIT = 2;
    private static final int TRIM = 1;
    public static final int DEFAULT_TRIM_POSITION_START = 25;
    public static final int DEFAULT_TRIM_POSITION_END = 75;
    protected static final String TAG = "Video Trim";
    /**
     * Chooses between launching the in-app MusicPicker activity and the system ringtone picker in
     * onClickButtonMusic.
     */
    private boolean nxpmusicpickerenabled = true;
    private VideoView mVideoView;
    private SeekBar seekBar;
    private CustomEditText edit;
    private Bitmap bitmapResized = null;
    private Bitmap scrubberBitmap = null;
    private String mBackgroundAudioPath;
    private AlertDialog onBackPressedAlertDialog;
    private boolean isVideoPlaying;
    private boolean isPaused = false;
    private TextView textViewProgress;
    private TextView textViewDuration;
    private ImageView imageViewCover;
    private boolean isCoverSet;
    private Bitmap mBitmapCover;
    /**
     * Full length of the source in milliseconds, taken from MediaVideoItem in onPrepared; seekTo
     * clamps every position to it.
     */
    private long mVideoDuration;
    /**
     * Trim window in milliseconds. It starts as 0 to full duration and is then moved by the
     * overlay through seekTo. Export, progress and rewinds all read it.
     */
    private long mVideoStartPosition;
    private long mVideoEndPosition;
    /**
     * Gate for VideoProgressListenerTask: clearing it (onPause, Done, Back) makes the task's loop
     * return and stops overlay updates.
     */
    private boolean isTrimActivityActive;
    private boolean isReturnFromBGMusicSelection;
    /**
     * Set first thing in onDestroy so the trim progress loop stops on its next pass.
     */
    private boolean mIsDestroy = false;
    private VideoThumbnailLayout mVideoThumbnailLayout;
    private Utils mUtils;
    private ImageView mVideoThumbnail;
    /**
     * Current stage; starts in TRIM and becomes EDIT only when Done accepts the trim window.
     */
    private int mCurrentState = TRIM;
    private int mCurrentSubState = EDIT;
    private boolean mIsOriginalMusicNone = false;
    private VideoEditor mVideoEditor;
    private String mVideoFilePath;
    /**
     * Temporary export target in the source's directory, built in onCreate as parent path +
     * Utils.TEMP_FILE_NAME + source extension and renamed once export reaches 100%.
     */
    private String mTempFilePath;
    protected VideoTimeLineOverlay mOverlay;
    protected MediaVideoItem mMediaVideoItem;
    /**
     * Length of the accepted trim window (end minus start), used as the seek bar maximum in EDIT
     * and as the end point of VideoSeekBarProgress.
     */
    protected long mModifiedVideoDuration;
    /**
     * MediaPlayer behind the VideoView, captured in onPrepared; setVolume is a no-op until it is
     * set.
     */
    private MediaPlayer mVideoPlayer = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Null until a save is chosen; the thumbnail thread checks it so an export in progress does
     * not finish the activity.
     */
    private String mOutputFilePath = null;
    private boolean mIsTranslucentNavigation;
    /**
     * Set in onPrepared for portrait videos; chooses the portrait seek bar, labels and progress
     * layout everywhere afterwards.
     */
    private boolean mIsPortraitSeekBar;
    private Dialog mSavingDialog;
    private ProgressBar mProgressBarVideoSavingDialog;
    private long mProgressMax;
    protected boolean isVideoCompleted;
    protected boolean isBackgroundAudioSet;
    protected boolean isAudioPlay;
    private MediaPlayer mAudioPlayer;
    private ProgressDialog mSavingProgressDialog;
    private boolean mIsOriginalMusic;
    private long mVideoVolume;
    /**
     * Playback offset in milliseconds inside the trimmed range, advanced by VideoSeekBarProgress
     * and used directly as seek bar progress because the bar's maximum is the trimmed duration.
     */
    public int currentSeekBarPosition;
    /**
     * Count of thumbnails delivered by the thumbnail callback; compared with Utils.THUMBNAIL_COUNT
     * to tell whether the list finished.
     */
    protected int mThumbnailsRetrieved;
    private ProgressBar progressBar;

    /**
     * Loads the native editing library from the app's nativeLibraryDir with an absolute path,
     * since System.load needs one. It must run before any VideoEditor call. If the file is missing
     * System.load throws UnsatisfiedLinkError, which onCreate does not catch.
     */
    private void loadNativeLib() {
        String libPath = getApplicationContext().getApplicationInfo().nativeLibraryDir;
        Log.d(TAG, "[" + Thread.currentThread().getId() + "] Load nxp native libs");
        // API levels above KITKAT (21 and up) get the 5.0 build of the library; older releases
        // load the other file.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "] Loading Lollipop libs");
            System.load(libPath + "/liblifevibes_videoedit_5_0.so");
        } else {
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "] Loading libs for android below 5.0");
            System.load(libPath + "/liblifevibes_videoedit.so");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----- onCreate -----");
        // The library is loaded before any view or editor object is created, because onPrepared
        // later calls into VideoEditorFactory.
        loadNativeLib();
        setContentView(R.layout.activity_main);
        // mUtils must exist before sizeUIWidgets runs, because that method reads and stores the
        // cover bitmap through it.
        mUtils = new Utils();
        // getIdentifier returns 0 when the platform has no such boolean resource, so translucent
        // bars are only requested where the system declares support for them.
        int id = this.getResources().getIdentifier("config_enableTranslucentDecor",
                "bool", "android");
        if (id != 0) {
            boolean enabled = getResources().getBoolean(id);
            if (enabled) {
                mIsTranslucentNavigation = enabled;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
        EditLayout parentEditLayout = ((EditLayout) findViewById(R.id.parent_layout));
        if (parentEditLayout != null) {
            // With a translucent status bar the content would be drawn under it, so the root
            // layout is pushed down by exactly the status bar height.
            int layoutPadding = Utils.getStatusBarHeight(getApplicationContext());
            Log.d(TAG, "[" + Thread.currentThread().getId() + "]----onCreate : set padding----(0," + layoutPadding + ",0,0)");
            parentEditLayout.setPadding(0, layoutPadding, 0, 0);
        }
        sizeUIWidgets();
        mVideoView = (VideoView) findViewById(R.id.videoview_preview);
        // A tap on the preview toggles playback on ACTION_DOWN only; returning true consumes the
        // whole gesture so the VideoView does nothing else with it.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onClickButtonVideoPlayPause(v);
                }
                return true;
            }
        });
        edit = (CustomEditText) findViewById(R.id.edittext_cover);
        mVideoThumbnailLayout = (VideoThumbnailLayout) findViewById(R.id.layout_video_thumbnail);
        mVideoThumbnail = (ImageView) findViewById(R.id.image_video_thumbnail);
        textViewProgress = (TextView) findViewById(R.id.textView_progress);
        textViewDuration = (TextView) findViewById(R.id.textView_duration);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        mOverlay = (VideoTimeLineOverlay) findViewById(R.id.overlay_video_timeline);
        if (mOverlay != null) {
            mOverlay.setVideoPlaybackListener(this);
        }
        Intent intent = getIntent();
        // The explicit extra wins; otherwise Utils supplies a path, and a null path finishes the
        // activity before any other setup runs.
        if (intent != null && intent.getExtras() != null && intent.hasExtra(EXTRA_FILE_PATH)) {
            mVideoFilePath = intent.getStringExtra(EXTRA_FILE_PATH);
            Utils.log(TAG,
                    "[" + Thread.currentThread().getId() + "]-----onCreate : File Path : " + mVideoFilePath);
            setupVideoView(mVideoFilePath);
        } else {
            mVideoFilePath = Utils.getVideoPath(getApplicationContext());
            if (mVideoFilePath == null) {
                finish();
                return;
            }
            setupVideoView(mVideoFilePath);
        }
        // The temp name keeps the source's folder and extension, for example a source at
        // dir/clip.mp4 gives dir/ + TEMP_FILE_NAME + .mp4. A path with no dot makes lastIndexOf
        // return -1, and substring(-1) throws.
        if (mVideoFilePath != null && !mVideoFilePath.equalsIgnoreCase("")) {
            String originalExt = mVideoFilePath.substring(mVideoFilePath.lastIndexOf("."));
            String tempParentPath = mVideoFilePath.substring(0,
                    mVideoFilePath.lastIndexOf(File.separator) + 1);

            mTempFilePath = tempParentPath + Utils.TEMP_FILE_NAME + originalExt;
        }
        // Creates an audio player with no data source yet. Then the back-key dialog is built, and
        // the completion listener is attached after the prepare and error listeners set in
        // setupVideoView.
        initBackgroundAudioPlayer();
        initThreeButtonAlertDialog();
        registerVideoViewListeners();
    }

    /**
     * Needs mMediaVideoItem, so it is only valid after onPrepared has created it. It adds the
     * orientation-specific top and bottom padding to the base thumbnail height, and leaves other
     * angles, including 0, at the base height.
     */
    protected int getThumbnailLayoutHeight() {
        int layoutHeight = Utils.getThumbnailHeight(getApplicationContext());
        switch (mMediaVideoItem.getDisplayAngle()) {
            case Utils.VIDEO_LANDSCAPE:
                layoutHeight += (getResources()
                        .getDimension(R.dimen.thumbnail_layout_padding_top_landscape) + getResources().getDimension(
                        R.dimen.thumbnail_layout_padding_bottom_landscape));
                break;
            case Utils.VIDEO_PORTRAIT:
                layoutHeight += (getResources()
                        .getDimension(R.dimen.thumbnail_layout_padding_top_portrait) + getResources().getDimension(
                        R.dimen.thumbnail_layout_padding_bottom_portrait));
                break;
            case 0:
            default:
                break;
        }
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        resources.getDimensionPixelSize(resourceId);
        return layoutHeight;
    }

    @Override
    protected void onDestroy() {
        // Teardown runs from the inside out: stop playback, release the audio player, detach the
        // item's thumbnail work, audio and overlay, remove the item, then release the editor.
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----- onDestroy");
        Log.d(TAG, "[" + Thread.currentThread().getId() + "]----onDestroy FINISH---[[");
        // Setting the flag before anything else lets a running VideoProgressListenerTask see it
        // and leave its loop.
        mIsDestroy = true;
        mIsPortraitSeekBar = false;
        try {
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }
            // The music player is stopped only if playing, because stop is only legal in some
            // MediaPlayer states; it is always released and nulled.
            if (mAudioPlayer != null) {
                if (mAudioPlayer.isPlaying())
                    mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
            if (mVideoEditor != null) {
                if (mMediaVideoItem != null) {
                    try {
                        // Thumbnail generation is cancelled before the item is removed, so the
                        // thumbnail thread is not left working on an item the editor has dropped.
                        mMediaVideoItem.cancelThumbnailList();
                    } catch (Exception ex) {
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]----onDestroy : Exception From cancelThumbnailList()");
                        ex.printStackTrace();
                    }
                    // The audio track is only removed when one was attached, matching
                    // supportedBackgroundAudio, which attaches it.
                    if (isBackgroundAudioSet) {
                        mMediaVideoItem.removeBackgroundAudioTrack();
                    }
                    try {
                        mMediaVideoItem.removeOverlay();
                    } catch (IllegalStateException ex) {
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]----onDestroy : Exception while removeOverlay()");

                        ex.printStackTrace();
                    }
                }
                try {
                    // Removal uses the same id the item was created with in onPrepared. Both state
                    // and argument failures are logged so that release still runs.
                    mVideoEditor.removeMediaItem("LV-ViEd");
                } catch (IllegalStateException ex) {
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]----onDestroy : Exception while removeMediaItem()");
                    ex.printStackTrace();
                } catch (IllegalArgumentException ex) {
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]----onDestroy : Exception while removeMediaItem()");
                    ex.printStackTrace();
                }
                mVideoEditor.release();
                mVideoEditor = null;
                mMediaVideoItem = null;
                mVideoPlayer = null;
            }
            // Recycles the scrubber bitmaps and frees the thumbnail, overlay and Utils resources
            // held by this screen.
            cleanUp();
            mVideoFilePath = null;
            onBackPressedAlertDialog = null;
            System.gc();
            Log.d(TAG, "[" + Thread.currentThread().getId() + "]----onDestroy : FINISH---]]");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "[" + Thread.currentThread().getId() + "]----Exception---onDestroy : FINISH 0---" + ex.toString());
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.d(TAG, "[" + Thread.currentThread().getId() + "]----Exception---onDestroy : FINISH 1---" + ex.toString());
        }
        // Done outside the try so the parent layout is cleaned even when the editor teardown
        // threw.
        EditLayout layout = (EditLayout) findViewById(R.id.parent_layout);
        if (layout != null)
            layout.cleanUp();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----- onResume------");
        // Returning to the screen puts the player back at the trim start, since the VideoView may
        // have lost its position while stopped.
        if (mVideoView != null && mVideoStartPosition != 0) {
            mVideoView.seekTo((int) mVideoStartPosition);
        }
        // In TRIM the overlay progress task is allowed to run again. In EDIT the seek bar is reset
        // and a set cover is reapplied. An open cover editor keeps the cover image hidden.
        switch (mCurrentState) {
            case TRIM:
                isTrimActivityActive = true;
                break;
            case EDIT:
            case COVER:
                resetVideoPlaybackProgressBar();
                if (isCoverSet) {
                    setCoverBitmap(mUtils.getCoverBitmap());
                }
                if (mCurrentSubState == COVER) {
                    if (findViewById(R.id.imageView_cover).getVisibility() == View.VISIBLE)
                        findViewById(R.id.imageView_cover).setVisibility(View.INVISIBLE);
                }
                break;
        }
        if (mVideoView != null) {
            mVideoView.seekTo((int) mVideoStartPosition);
        }
        isPaused = false;
        super.onResume();
    }

    /**
     * Preparation is asynchronous: these calls only load the URI, and the editor setup happens
     * later in mVideoPrepareListener.onPrepared.
     */
    private void setupVideoView(String videoFilePath) {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]--------- setupVideoView -------");
        Uri videoUri = Uri.parse(videoFilePath);
        mVideoView.setVideoURI(videoUri);
        mVideoView.requestFocus();
        mVideoView.setOnErrorListener(mVideoErrorListener);
        mVideoView.setOnPreparedListener(mVideoPrepareListener);
    }

    /**
     * Ignored until onPrepared has set isVideoPrepared. A playing video is paused; otherwise the
     * stage-specific progress task is started and then playback begins.
     */
    public void onClickButtonVideoPlayPause(View view) {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onClickButtonVideoPlayPause--->");

        if (mVideoView != null && isVideoPrepared) {
            if (mVideoView.isPlaying()) {
                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "]---onClickButtonVideoPlayPause : pauseVideo");

                pauseVideo();
                isVideoPlaying = false;
            } else {
                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "]---onClickButtonVideoPlayPause : startVideo");
                switch (mCurrentState) {
                    case TRIM:
                        // If the overlay reported that the right trim handle moved, playback
                        // restarts from the trim start instead of the stale position.
                        if (isRightCursorPositionModified) {
                            isRightCursorPositionModified = false;
                            seekTo(mVideoStartPosition, mVideoEndPosition, mVideoStartPosition);
                        }
                        // TRIM progress drives the overlay's playhead, while EDIT progress (next
                        // case) drives the seek bar and the cover visibility.
                        if (isVideoPrepared)
                            new VideoProgressListenerTask().execute();
                        break;
                    case EDIT:
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]---onClickButtonVideoPlayPause :---VideoSeekBarProgress().execute()---");
                        new VideoSeekBarProgress().execute();
                        break;
                }
                // startVideo posts to the UI thread, so the progress task started above can
                // already be running when playback actually begins.
                startVideo();
            }
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onClickButtonVideoPlayPause---<");
        }
    }

    /**
     * Sets the first-pass height of the thumbnail container. onPrepared replaces it with
     * getThumbnailLayoutHeight once the video's orientation is known.
     */
    private void sizeUIWidgets() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        imageViewCover = (ImageView) findViewById(R.id.imageView_cover);

        mUtils.setCoverBitmap(mUtils.getCoverBitmap(), mUtils.getCoverText());

        int overlayHeight = (int) (Utils.getVideoTimeLineHeight(getApplicationContext()) * 1.5f);
        int thumbnailHeight = Utils.getThumbnailHeight(getApplicationContext());

        View layoutThumbnail = findViewById(R.id.layout_video_thumbnail_parent);
        LayoutParams paramsThumbnailContainer = layoutThumbnail.getLayoutParams();
        // Container height is the thumbnail height plus a fixed 220 pixels until the prepared
        // video gives the real padding.
        paramsThumbnailContainer.height = thumbnailHeight
                + 220;

        View overlay = findViewById(R.id.overlay_video_timeline);
        overlay.invalidate();
    }

    /**
     * Completion handling depends on the stage. TRIM rewinds to the trim start and flags
     * completion for the overlay task. EDIT resets the bar and stops, then shares the audio rewind
     * with COVER.
     */
    private void registerVideoViewListeners() {

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Utils.log(TAG, "[" + Thread.currentThread().getId() + "] mVideoView - onCompletion");
                switch (mCurrentState) {
                    case TRIM:
                        // Read and cleared by VideoProgressListenerTask.onProgressUpdate, which
                        // then resets the overlay playhead.
                        isVideoCompleted = true;
                        seekTo(mVideoStartPosition, mVideoEndPosition, mVideoStartPosition);
                        findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
                        clearOverlayProgress();
                        break;
                    case EDIT:
                        findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
                        resetVideoPlaybackProgressBar();
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onCompletion.EDIT----");

                        isVideoPlaying = false;
                        stopVideo();
                        // falls through to the audio reset shared with COVER
                    case COVER:
                        // Marks the seek position as the end of the trimmed range, and the music
                        // is rewound to 0 only if it was actually playing.
                        currentSeekBarPosition = (int) mModifiedVideoDuration;
                        if (isBackgroundAudioSet && isAudioPlay) {
                            mAudioPlayer.seekTo(0);
                        }
                        isAudioPlay = false;
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "] onBackPressed");
        // While the cover text is being edited, Back acts like Cancel and returns to the EDIT
        // screen instead of opening the save dialog.
        if (mCurrentState == EDIT && mCurrentSubState == COVER) {
            ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.video_edit));

            onClickButtonCancel(null);
        } else {
            // Playback is paused before the dialog so the video does not keep running behind it.
            pauseVideo();
            // The dialog is nulled in onDestroy, hence the check.
            if (onBackPressedAlertDialog != null)
            onBackPressedAlertDialog.show();
        }
    }

    /**
     * Builds the back-key dialog once in onCreate. Positive saves under a new name, negative
     * discards the current stage, and neutral overwrites the source file.
     */
    private void initThreeButtonAlertDialog() {
        onBackPressedAlertDialog = new AlertDialog.Builder(this).create();
        onBackPressedAlertDialog.setTitle(getString(R.string.title_backkeypopoup));

        onBackPressedAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_save_as_new),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dontReplace();
                    }
                });
        onBackPressedAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_discard),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressedHandler();
                    }
                });
        onBackPressedAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btn_save_and_replace),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Playback is stopped before replace() starts the export that will later
                        // delete and overwrite the source file.
                        mVideoView.stopPlayback();
                        replace();
                    }
                });
    }

    /**
     * Discard handler. In TRIM it leaves the activity. In EDIT (outside cover editing) it rolls
     * the screen back to TRIM and drops the music and cover text chosen in EDIT.
     */
    public void onBackPressedHandler() {
        switch (mCurrentState) {
            case TRIM:
                isTrimActivityActive = false;
                finish();
                break;
            case EDIT:
                if (mCurrentSubState == COVER) {
                    ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.video_edit));
                    onClickButtonCancel(null);
                    return;
                }
                if (mAudioPlayer != null) {
                    // Music is silenced and rewound before the video stops, so nothing is heard
                    // during the switch back.
                    setVolumeAudioPlayer(0);
                    mAudioPlayer.seekTo(0);
                }
                stopVideo();
                mCurrentState = TRIM;
                if (mOverlay != null) {
                    // The overlay goes back to its default drawing area and is redrawn for
                    // trimming.
                    mOverlay.setAreaToUpdate(VideoTimeLineOverlay.AREA_DEFAULT);
                    mOverlay.invalidate();
                }
                ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.videotrim));
                findViewById(R.id.layout_buttons_music_cover_parent).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_buttons_music_cover_textview).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_video_thumbnail_parent).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_cover).setVisibility(View.INVISIBLE);
                if (mIsPortraitSeekBar) {
                    findViewById(R.id.layout_progressBar_portrait).setVisibility(View.INVISIBLE);
                } else
                    findViewById(R.id.layout_progressBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
                findViewById(R.id.button_done).setVisibility(View.VISIBLE);
                findViewById(R.id.button_save).setVisibility(View.INVISIBLE);
                mVideoView.seekTo((int) mVideoStartPosition);
				try {
					if(mVideoPlayer != null) {
						// The video was muted when music was added in EDIT, so its volume is
						// restored to full (setVolume(100) gives 1.0) on return to TRIM.
						if (isBackgroundAudioSet)
							setVolume(100);
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
                // The music choice is undone completely: path cleared, track detached from the
                // item and the player released, with mAudioPlayer nulled even if release threw.
                if (isBackgroundAudioSet) {
                    isBackgroundAudioSet = false;
                    mBackgroundAudioPath = null;
                    mMediaVideoItem.removeBackgroundAudioTrack();

                    if (mAudioPlayer != null) {
                        try {
                            mAudioPlayer.stop();
                            mAudioPlayer.reset();
                            mAudioPlayer.release();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            mAudioPlayer = null;
                        }
                    }
                }
                // A custom cover text is reset to the default string and the cover is marked
                // unset, so the next EDIT pass starts without it.
                if (!mUtils.getCoverText().equals(getString(R.string.text_cover_default))) {
                    isCoverSet = false;
                    edit.setText(R.string.text_cover_default);
                }
                break;
        }
    }

    /**
     * Called only from onDestroy. Each bitmap is recycled only if not already recycled. The
     * overlay reference is nulled so later callbacks that check mOverlay skip it.
     */
    private void cleanUp() {
        if (bitmapResized != null && !bitmapResized.isRecycled()) {
            bitmapResized.recycle();
            if (Utils.enable_bitmap_debugging) {
                Utils.log(TAG, "[" + Thread.currentThread().getId() + "] cleanUp Bitmap RECYCLE bitmapResized "
                        + bitmapResized);
            }
        }
        if (scrubberBitmap != null && !scrubberBitmap.isRecycled()) {
            scrubberBitmap.recycle();
            if (Utils.enable_bitmap_debugging) {
                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "] cleanUp Bitmap RECYCLE b " + scrubberBitmap);
            }
        }
        if (mVideoThumbnailLayout != null) {
            mVideoThumbnailLayout.cleanUp();
        }
        if (mOverlay != null) {
            mOverlay.cleanUp();
            mOverlay = null;
        }
        mUtils.cleanUp();
    }

    /**
     * Enters cover editing, but only once the video is prepared and the item exists. Playback is
     * stopped, the normal EDIT controls are hidden and the text field is shown.
     */
    public void onClickButtonCover(View view) {
        if (isVideoPrepared && mMediaVideoItem != null) {
            Utils.log(TAG, "----onClickButtonCover----");
            // If the video is paused it is rewound to the trim start with the music at 0, so the
            // cover is edited against the first frame.
            if (mVideoView != null && !mVideoView.isPlaying()) {
                Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]---onClickButtonCover : VIDEO IS PAUSED : HANDLE UI UPDATES--");
                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "] onClickButtonCover : seek video to = "
                                + mVideoStartPosition);
                mVideoView.seekTo((int) mVideoStartPosition);
                if (mAudioPlayer != null) {
                    mAudioPlayer.seekTo(0);
                    Utils.log(TAG, "[" + Thread.currentThread().getId() + "] onClickButtonCover : seek audio to = "
                            + mVideoStartPosition);
                }
                currentSeekBarPosition = 0;
                seekBar.setProgress(currentSeekBarPosition);
                findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
            }
            stopVideo();
            mCurrentSubState = COVER;
            ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.add_cover));
            findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.button_done).setVisibility(View.VISIBLE);
            findViewById(R.id.button_save).setVisibility(View.INVISIBLE);
            // Disabling the VideoView keeps its touch listener from firing, so a tap cannot start
            // playback while the text is edited.
            findViewById(R.id.videoview_preview).setEnabled(false);
            findViewById(R.id.button_video_playpause).setVisibility(View.INVISIBLE);
            imageViewCover.setVisibility(View.INVISIBLE);
            if (mIsPortraitSeekBar) {
                findViewById(R.id.layout_progressBar_portrait).setVisibility(View.INVISIBLE);
            } else
                findViewById(R.id.layout_progressBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_buttons_music_cover_parent).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_buttons_music_cover_textview).setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) edit.getLayoutParams();

            // The text sits at a top margin for landscape videos. Portrait, angle 0 and any other
            // angle use the portrait margin.
            switch (mMediaVideoItem.getDisplayAngle()) {
                case Utils.VIDEO_LANDSCAPE:
                    layoutParams.setMargins(layoutParams.leftMargin, (int) getResources().getDimension(
                            R.dimen.cover_text_top_margin_landscape), layoutParams.rightMargin,
                            layoutParams.bottomMargin);
                    break;
                case 0:
                case Utils.VIDEO_PORTRAIT:
                default:
                    layoutParams.setMargins(layoutParams.leftMargin, (int) getResources().getDimension(
                            R.dimen.cover_text_top_margin_portrait), layoutParams.rightMargin,
                            layoutParams.bottomMargin);
                    break;
            }
            edit.setVisibility(View.VISIBLE);
            edit.requestFocus();
            edit.showKeypad();
            // Places the cursor after the existing text so typing appends to it.
            if (edit.getText().toString().length() > 0) {
                edit.setSelection(edit.getText().toString().length());
            }
        }
    }

    /**
     * Rewinds the video to the trim start and zeroes the seek bar, play cursor, seek position and
     * progress label. A set cover is shown again, because it is only hidden once playback passes
     * Utils.MINIMUM_COVER_DURATION.
     */
    private void resetVideoPlaybackProgressBar() {
        mVideoView.seekTo((int) mVideoStartPosition);
        seekBar.setProgress(0);
        mPlayCursorPosition = 0;
        currentSeekBarPosition = 0;
        textViewProgress.setText(Utils.getShortDurationString(0));
        if (isCoverSet)
            findViewById(R.id.imageView_cover).setVisibility(View.VISIBLE);
    }

    public void onClickButtonOriginal(View view) {
    }

    /**
     * Starts the music picker for a result. The in-app picker is told the current track path, or
     * Utils.NONE when none is set, so it can mark the current choice.
     */
    public void onClickButtonMusic(View view) {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onClickButtonMusic--->" + isBackgroundAudioSet);
        try {
            if (nxpmusicpickerenabled) {
                Intent musicPickerIntent = new Intent(this, MusicPicker.class);
                if (isBackgroundAudioSet) {
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonMusic : mBackgroundAudioPath---"
                                    + mBackgroundAudioPath);
                    if (mBackgroundAudioPath != null)
                        musicPickerIntent.putExtra(Utils.BG_AUDIO_PATH, mBackgroundAudioPath);
                } else
                    musicPickerIntent.putExtra(Utils.BG_AUDIO_PATH, Utils.NONE);
                startActivityForResult(musicPickerIntent, REQUEST_NXP_PICK_MUSIC);
            } else {
                Intent ringtonePickerIntent = new Intent("android.intent.action.RINGTONE_PICKER");
                ringtonePickerIntent.addCategory("android.intent.category.HWRING");

                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                startActivityForResult(ringtonePickerIntent, REQUEST_PICK_MUSIC_RINGTONE_PICKER);
            }
        } catch (ActivityNotFoundException e) {
            Utils.log(TAG,
                    "[" + Thread.currentThread().getId() + "]---onClickButtonMusic : USE DEFAULT---" + e.toString());
            try {
                Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                target.setType("audio/*");
                target.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                startActivityForResult(target, REQUEST_PICK_MUSIC_DEFAULT);
            } catch (Exception ex) {

                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "]---onClickButtonMusic : USE DEFAULT--FAILED--" + ex.toString());
                showToast("No Application registered to handle music picker");
            }
        }
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onClickButtonMusic---<");
    }

    /**
     * In cover editing it discards the typed text by restoring the stored cover text and returns
     * to the EDIT controls; in any other state it behaves like Back.
     */
    public void onClickButtonCancel(View view) {

        if (mCurrentSubState == COVER) {
            edit.setText(mUtils.getCoverText());
            mCurrentSubState = EDIT;
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----onClickButtonCancel----COVER");
            resetVideoPlaybackProgressBar();
            edit.dismissKeyboard();
            edit.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.video_edit));
            findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_done).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_save).setVisibility(View.VISIBLE);
            findViewById(R.id.videoview_preview).setEnabled(true);
            findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
            if (mIsPortraitSeekBar) {
                findViewById(R.id.layout_progressBar_portrait).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.layout_progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_buttons_music_cover_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_buttons_music_cover_textview).setVisibility(View.VISIBLE);
        } else
            onBackPressed();
    }

    /**
     * Done button: in TRIM it accepts the trim window and moves to EDIT; in EDIT it either commits
     * the cover text or asks how to save.
     */
    public void onClickButtonDone(View view) {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onClickButtonDone--->>");

        // When trimming and the overlay reports too little storage for the selected span, the
        // click does nothing further.
        if (mCurrentState == TRIM && !mOverlay.isEnoughStorageAvaiableOnDevice(mVideoEndPosition - mVideoStartPosition)) {
        } else {
            // Nothing happens before the video is prepared, because the trim window and item only
            // exist from onPrepared on.
            if (!(isVideoPrepared))
                return;
            if (mVideoView != null && isVideoPlaying) {
                stopVideo();
            }
            switch (mCurrentState) {
                case TRIM:
                    Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---onClickButtonDone : TRIM --->>");
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonDone :  mVideoStartPosition = "
                                    + mVideoStartPosition);
                    if (mVideoStartPosition < 0) {
                        mVideoStartPosition = 0;
                    }
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonDone :  mVideoEndPosition = " + mVideoEndPosition);
                    mCurrentState = EDIT;
                    updateVideoThumbnail(mVideoStartPosition);
                    findViewById(R.id.layout_buttons_music_cover_parent).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_buttons_music_cover_textview).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_video_thumbnail_parent).setVisibility(View.INVISIBLE);
                    if (mIsPortraitSeekBar) {
                        findViewById(R.id.layout_progressBar_portrait).setVisibility(View.VISIBLE);
                    } else
                        findViewById(R.id.layout_progressBar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.video_edit));
                    if (mOverlay != null) {
                        mOverlay.setVideoProgress(mVideoStartPosition);
                    }
                    findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);
                    findViewById(R.id.button_done).setVisibility(View.INVISIBLE);
                    findViewById(R.id.button_save).setVisibility(View.VISIBLE);
                    isTrimActivityActive = false;

                    // The seek bar now measures the trimmed range. For example a window of 3000 to
                    // 13000 ms gives mModifiedVideoDuration 10000 and a bar maximum of 10000, so
                    // progress is in milliseconds.
                    mModifiedVideoDuration = mVideoEndPosition - mVideoStartPosition;
                    if (textViewDuration != null)
                        textViewDuration.setText(Utils.getFinalDurationString(
                                Utils.getShortDurationString(mVideoEndPosition),
                                Utils.getShortDurationString(mVideoStartPosition)));
                    if (seekBar != null)
                        seekBar.setMax((int) mModifiedVideoDuration);
                    if (mVideoStartPosition < 0) {
                        mVideoStartPosition = 0;
                    }
                    resetVideoPlaybackProgressBar();
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonDone :  TRIM -DONE - isCoverSet = "
                                    + isCoverSet);
                    if (isCoverSet) {
                        setCoverBitmap(mUtils.getCoverBitmap());
                    }
                    if (isReturnFromBGMusicSelection) {
                        isReturnFromBGMusicSelection = false;
                    }
                    // When music is already chosen, the original soundtrack is muted for the EDIT
                    // preview (setVolume(0) gives volume 0).
                    if (isBackgroundAudioSet) {
                        setVolume(0);
                    }
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonDone : TRIM ---<<");
                    break;
                case EDIT:
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonDone : EDIT --->>");
                    if (mCurrentSubState == COVER) {
                        if (edit != null) {
                            // An empty text field turns the cover off and falls back to the
                            // default cover bitmap built from the video item.
                            if (edit.getText().toString().equalsIgnoreCase("")) {
                                isCoverSet = false;

                                mUtils.setCoverBitmapDefault(getApplicationContext(), mMediaVideoItem);
                                setCoverBitmap(mUtils.getCoverBitmap());
                                edit.setText("");
                            } else {
                                isCoverSet = true;

                                edit.setText(edit.getText().toString());
                            }
                        }
                        if (isCoverSet && mMediaVideoItem != null && edit != null) {
                            int height = 0;
                            switch (mMediaVideoItem.getDisplayAngle()) {
                                case Utils.VIDEO_LANDSCAPE:
                                    height = (int) getResources().getDimension(
                                            R.dimen.cover_text_top_margin_landscape);
                                    break;
                                case 0:
                                case Utils.VIDEO_PORTRAIT:
                                default:
                                    height = (int) getResources().getDimension(
                                            R.dimen.cover_text_top_margin_portrait);
                                    break;
                            }
                            // The previous rendered cover is recycled before a new one is drawn,
                            // so only one text bitmap is held.
                            if ((mBitmapCover != null) && !mBitmapCover.isRecycled()) {
                                mBitmapCover.recycle();
                                mBitmapCover = null;
                            }
                            // One string per line. The text is drawn into a bitmap the size of the
                            // video view, centred at half its width and at the orientation's top
                            // margin.
                            String[] content = edit.getText().toString().split("\n");
                            if (mVideoView != null && content.length > 0) {
                                mBitmapCover = Utils.stringToBitmap(content, mVideoView.getWidth(),
                                        mVideoView.getHeight(), mVideoView.getWidth() / 2, height, Color.WHITE,
                                        Color.BLACK, edit.getLineSpacingExtra(), edit.getTextSize());
                            }
                            // The bitmap and the text are stored together in Utils, so that Cancel
                            // can restore the text and onResume can redisplay the image.
                            if (mBitmapCover != null) {

                                mUtils.setCoverBitmap(mBitmapCover, edit.getText().toString());
                            }

                            if (mUtils.getCoverBitmap() != null) {
                                setCoverBitmap(mUtils.getCoverBitmap());

                                imageViewCover.setVisibility(View.VISIBLE);
                            }
                        }
                        mCurrentSubState = EDIT;
                        if (edit != null) {
                            edit.dismissKeyboard();

                            edit.setVisibility(View.GONE);
                        }

                        resetVideoPlaybackProgressBar();
                        ((TextView) findViewById(R.id.textview_top_layout_title)).setText(getResources().getString(R.string.video_edit));

                        findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);
                        findViewById(R.id.button_done).setVisibility(View.INVISIBLE);
                        findViewById(R.id.button_save).setVisibility(View.VISIBLE);
                        findViewById(R.id.videoview_preview).setEnabled(true);
                        findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
                        if (mIsPortraitSeekBar) {
                            findViewById(R.id.layout_progressBar_portrait).setVisibility(View.VISIBLE);
                        } else
                            findViewById(R.id.layout_progressBar).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_buttons_music_cover_parent).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_buttons_music_cover_textview).setVisibility(View.VISIBLE);
                    } else {
                        // Outside cover editing, Done asks whether to overwrite the source or save
                        // a new file.
                        showCustomAlert(R.string.finish_video_edit,
                                getResources().getString(R.string.edit_confirmation));
                    }
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---onClickButtonDone : EDIT ---<<");
                    break;
            }
        }
    }

    /**
     * Pauses playback and shows the save dialog only when the window has a positive length; with
     * start equal to end nothing is shown.
     */
    public void onClickButtonSave(View view) {

        pauseVideo();

        if (mVideoStartPosition < mVideoEndPosition) {
            showReplaceDontReplace(R.string.finish_video_edit,
                    getResources().getString(R.string.edit_confirmation));
        }
    }

    /**
     * Called from VideoSeekBarProgress; posts to the UI thread. values[0] is the seek progress or
     * the Utils.VIDEO_PLAYBACK_STOPPED marker, and values[1] is the elapsed milliseconds for the
     * label.
     */
    public void updateSeekBarProgress(final Integer[] values) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (values[0] == Utils.VIDEO_PLAYBACK_STOPPED) {
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]---updateSeekBarProgress.run-- VIDEO_PLAYBACK_STOPPED");

                    resetVideoPlaybackProgressBar();
                    isVideoPlaying = false;
                }
                if (mVideoView.isPlaying()) {
                    Integer seekBarProgress = values[0];
                    Integer videoProgress = values[1];

                    textViewProgress.setText(Utils.getShortDurationString(videoProgress));
                    seekBar.setProgress(seekBarProgress);

                    // The cover image acts as a title card: it is hidden once playback passes
                    // Utils.MINIMUM_COVER_DURATION and shown before that point in EDIT.
                    if (videoProgress > Utils.MINIMUM_COVER_DURATION) {
                        if (isCoverSet) {
                            imageViewCover.setVisibility(View.INVISIBLE);
                        }
                    } else if (mCurrentState == EDIT && isCoverSet) {
                        imageViewCover.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Swaps the cover image. Null or recycled bitmaps are ignored. Passing the bitmap already
     * shown returns early, since the old bitmap is recycled after the swap and would otherwise be
     * the one being displayed.
     */
    protected void setCoverBitmap(final Bitmap bitmapCover) {
        if ((bitmapCover == null) || bitmapCover.isRecycled()) {
        } else {
            Bitmap existingCoverBitmap = null;
            if (imageViewCover.getDrawable() != null) {
                existingCoverBitmap = ((BitmapDrawable) imageViewCover.getDrawable()).getBitmap();
                if ((existingCoverBitmap != null) && (existingCoverBitmap == bitmapCover)) {
                    return;
                }
            }
            // The new drawable is set before the old bitmap is recycled, so the view never holds a
            // recycled bitmap.
            imageViewCover.setImageDrawable(new BitmapDrawable(getResources(), bitmapCover));
            if (existingCoverBitmap != null) {
                existingCoverBitmap.recycle();
            }
        }
    }

    /**
     * Called by the overlay with positions in milliseconds. Each value is clamped to
     * 0..mVideoDuration; for example, with a duration of 8000, a start of -200 becomes 0 and an
     * end of 9000 becomes 8000. The player seeks to positionUpdated and the clamped start and end
     * become the trim window.
     */
    @Override
    public void seekTo(float positionStart, float positionEnd, float positionUpdated) {
        if (mVideoView != null) {

            if (positionStart < 0)
                positionStart = 0;
            if (positionEnd < 0)
                positionEnd = 0;
            if (positionStart > mVideoDuration)
                positionStart = mVideoDuration;
            if (positionEnd > mVideoDuration)
                positionEnd = mVideoDuration;

            if (positionUpdated < 0) {
                positionUpdated = 0;
            }
            if (positionUpdated > mVideoDuration) {
                positionUpdated = mVideoDuration;
            }
            mVideoView.seekTo((int) positionUpdated);
            mVideoStartPosition = (int) positionStart;
            mVideoEndPosition = (int) positionEnd;
            // The play cursor counts from the new start, so the TRIM progress task restarts its
            // offset after a seek.
            mPlayCursorPosition = 0;
            updateVideoThumbnail((long) positionUpdated);
        }
    }

    /**
     * Resets the overlay playhead to the trim start and stops the video, on the UI thread because
     * VideoProgressListenerTask calls it.
     */
    public void clearOverlayProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOverlay != null) {
                    mOverlay.setAreaToUpdate(VideoTimeLineOverlay.AREA_DEFAULT);
                    mOverlay.setVideoProgress(mVideoStartPosition);
                }
                stopVideo();
            }
        });
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread and does nothing if the
     * video is already playing or not yet prepared.
     */
    @Override
    public void startVideo() {

        Thread thr = Thread.currentThread();
        Utils.log(TAG, "[" + thr.getId() + "]---startVideo--->");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Thread thr = Thread.currentThread();
                Utils.log(TAG, "[" + thr.getId() + "]---startVideo : runOnUiThread--->");

                if (mVideoView != null && !mVideoView.isPlaying()) {
                    if (isVideoPrepared) {

                        mVideoThumbnail.setVisibility(View.GONE);

                        if (mOverlay != null) {
                            // While playing, the overlay redraws only the selected portion of the
                            // timeline.
                            mOverlay.setAreaToUpdate(VideoTimeLineOverlay.AREA_SELECTED_VIDEO_PORTION);
                        }
                        mVideoView.start();
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]---startVideo :  getCurrentPosition "
                                        + mVideoView.getCurrentPosition());
                        isVideoPlaying = true;
                        findViewById(R.id.button_video_playpause).setVisibility(View.INVISIBLE);
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]---startVideo : getCurrentPosition" + mVideoView.getCurrentPosition());
                        try {
                            // In EDIT with music chosen, the original soundtrack is muted and the
                            // music player starts at full volume alongside the video.
                            if (mCurrentState == EDIT) {

                                if (isBackgroundAudioSet) {
                                    try {

                                        setVolume(0);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                    mAudioPlayer.start();
                                    Utils.log(TAG,
                                            "["
                                                    + Thread.currentThread().getId()
                                                    + "]---startVideo :  mAudioPlayer.getDuration = "
                                                    + mAudioPlayer.getDuration()
                                                    + ", mAudioPlayer.isPlaying() = "
                                                    + mAudioPlayer.isPlaying());
                                    Utils.log(TAG,
                                            "[" + Thread.currentThread().getId()
                                                    + "]---startVideo :  mAudioPlayer.setVolume(100)");
                                    setVolumeAudioPlayer(100);
                                    isAudioPlay = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Utils.log(TAG,
                        "[" + thr.getId() + "]---startVideo : ---runOnUiThread---<");
            }
        });
        Utils.log(TAG, "[" + thr.getId() + "]---startVideo---<");

    }

    /**
     * Maps a 0-100 percent to a logarithmic gain: volume = 1 - ln(100 - percent) / ln(100). For
     * example 0 gives 1 - 4.605/4.605 = 0, 50 gives about 1 - 3.912/4.605 = 0.15, and 100 takes
     * the zero branch and gives 1.0.
     */
    private void setVolume(int percent) {

        try {
            if (mVideoPlayer != null) {
                float volume = (float) (1.0 - (100 - percent > 0 ? Math.log(100 - percent) : 0.0) / Math.log(100.0));
                Utils.log(TAG, "setVolume = " + volume);
                mVideoPlayer.setVolume(volume, volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logarithmic curve as setVolume, applied to the background music player instead of the
     * video's player.
     */
    private void setVolumeAudioPlayer(int percent) {
        try {
            if (mAudioPlayer != null) {
                float volume = (float) (1.0 - (100 - percent > 0 ? Math.log(100 - percent) : 0.0) / Math.log(100.0));
                Utils.log(TAG, "setVolume = " + volume);
                mAudioPlayer.setVolume(volume, volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike pauseVideo, stop rewinds to the trim start. In EDIT it also zeroes the seek bar and
     * silences, pauses and rewinds the music. It only acts while the video is playing.
     */
    @Override
    public void stopVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---stopVideo.run----");
                    mVideoView.pause();
                    isVideoPlaying = false;
                    mPlayCursorPosition = 0;
                    // Rewinding here means the next play always starts at the trim start.
                    mVideoView.seekTo((int) mVideoStartPosition);
                    findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
                    updateVideoThumbnail(mVideoView.getCurrentPosition());
                    switch (mCurrentState) {
                        case EDIT:
                            Utils.log(TAG,
                                    "[" + Thread.currentThread().getId() + "]---stopVideo---->>");
                            currentSeekBarPosition = 0;
                            seekBar.setProgress(currentSeekBarPosition);

                            findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);
                            Utils.log(TAG,
                                    "["
                                            + Thread.currentThread().getId()
                                            + "]---stopVideo : isBackgroundAudioSet = "
                                            + isBackgroundAudioSet);
                            isAudioPlay = false;
                            if (isBackgroundAudioSet && mAudioPlayer != null
                                    && mAudioPlayer.isPlaying()) {
                                Utils.log(TAG,
                                        "[" + Thread.currentThread().getId() + "]---stopVideo : mAudioPlayer.isPlaying() = "
                                                + mAudioPlayer.isPlaying());
                                setVolumeAudioPlayer(0);
                                mAudioPlayer.pause();
                                mAudioPlayer.seekTo(0);
                            }
                            Utils.log(TAG,
                                    "[" + Thread.currentThread().getId() + "]---stopVideo----<<");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Pauses at the current position without rewinding. In EDIT the music is paused too, so
     * startVideo's start() resumes both from where they stopped.
     */
    @Override
    public void pauseVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mVideoView.pause();
                    Utils.log(TAG, "[" + Thread.currentThread().getId() + "]---pauseVideo.run----");
                    isVideoPlaying = false;

                    findViewById(R.id.button_video_playpause).setVisibility(View.VISIBLE);

                    updateVideoThumbnail(mVideoView.getCurrentPosition());
                    switch (mCurrentState) {
                        case EDIT:
                            isAudioPlay = false;
                            if (mAudioPlayer != null && isBackgroundAudioSet && mAudioPlayer.isPlaying()) {
                                mAudioPlayer.pause();
                            }

                            break;
                    }
                }
            }
        });
    }

    /**
     * The position argument is not used; this only hides the still thumbnail image so the video
     * surface is visible.
     */
    private void updateVideoThumbnail(long position) {
        mVideoThumbnail.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----- onPause");

        // Clearing the trim flag ends a running VideoProgressListenerTask, and
        // clearOverlayProgress stops playback and resets the playhead.
        isTrimActivityActive = false;
        isPaused = true;
        clearOverlayProgress();
        super.onPause();
    }

    /**
     * Save dialog opened from the Save button: Replace overwrites the source file, and Don't
     * replace writes a new time-stamped file next to it.
     */
    private void showReplaceDontReplace(int titleResId, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(titleResId)
                .setMessage(msg).setPositiveButton(getString(R.string.replace), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----REPLACE---->>");
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        mVideoView.stopPlayback();
                        replace();
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----REPLACE----<<");
                    }
                })
                .setNegativeButton(getString(R.string.dont_replace), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----DONT REPLACE---->>");
                        dontReplace();
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]----DONT REPLACE----<<");
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Overwrite path: the export target is the source path itself; renameTheOutputFile deletes the
     * source before moving the temp file onto it.
     */
    protected void replace() {
        mOutputFilePath = mVideoFilePath;
        try {
            // The spinner is shown before the export thread starts; the export listener or the
            // argument-error path dismisses it.
            showCustomVideoIsSavingProgressPopup();
            generateOutputFile();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * New-file path: same directory as the source, named by getNewFileName. For example
     * dir/clip.mp4 saves as dir/ + generated name ending in .mp4.
     */
    protected void dontReplace() {
        String parentPath = mVideoFilePath.substring(0,
                mVideoFilePath.lastIndexOf(File.separator) + 1);
        String baseName = getNewFileName();

        mOutputFilePath = parentPath + baseName;
        try {
            showCustomVideoIsSavingProgressPopup();
            generateOutputFile();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom yes/no dialog. For the finish-edit title, yes overwrites the source and no writes a
     * new file, and both then start the export. For the insufficient-storage title the dialog
     * shows only the message, with no buttons.
     */
    private void showCustomAlert(int titleResId, String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(getResources().getString(titleResId));
        dialog.setContentView(R.layout.popup_dialog_replace_yes_no);
        ((TextView) dialog.findViewById(R.id.text_dialog_title)).setText(getResources().getString(
                titleResId));
        ((TextView) dialog.findViewById(R.id.text_message)).setText(msg);
        final Button yesButton = (Button) dialog.findViewById(R.id.button_yes);
        final Button noButton = (Button) dialog.findViewById(R.id.button_no);
        if (titleResId == R.string.finish_video_edit) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.button_yes) {
                        Utils.log(TAG, "button_yes");
                        dialog.dismiss();
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        mVideoView.stopPlayback();
                        mOutputFilePath = mVideoFilePath;


                    } else if (v.getId() == R.id.button_no) {
                        dialog.dismiss();
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "] button_no");
                        String parentPath = mVideoFilePath.substring(0,
                                mVideoFilePath.lastIndexOf(File.separator) + 1);
                        String baseName = getNewFileName();
                        mOutputFilePath = parentPath + baseName;


                    }
                    try {
                        generateOutputFile();
                        showCustomVideoIsSavingProgressPopup();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                }
            };
            yesButton.setOnClickListener(listener);
            noButton.setOnClickListener(listener);
        } else if (titleResId == R.string.insufficient_storage) {
            dialog.findViewById(R.id.text_dialog_title).setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            yesButton.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Splits the editable text into one string per line, for example two typed lines give a
     * two-element array. Returns null if reading the text throws.
     */
    private String[] getTextArray(EditText ediText) {
        String[] content = null;
        try {

            content = ediText.getEditableText().toString().split("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Runs the export off the UI thread. It fixes the extract boundaries, attaches the cover
     * overlay and the music track, and then hands the item to VideoEditor.export with the temp
     * path.
     */
    private void generateOutputFile() throws IllegalAccessException {
        Thread exportThread = new Thread() {
            @Override
            public void run() {
                try {
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]----generateOutputFile------ Video Start Position: "
                                        + mVideoStartPosition);
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]----generateOutputFile------ Video End Position: "
                                        + mVideoEndPosition);
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]----generateOutputFile------  Video Item Duration: "
                                        + mMediaVideoItem.getDuration());
                    // The window is clamped to 0..item duration, since the overlay's positions may
                    // run past what MediaVideoItem reports.
                    if (mVideoStartPosition < 0)
                        mVideoStartPosition = 0;
                    if(mVideoEndPosition > mMediaVideoItem.getDuration())
                        mVideoEndPosition = mMediaVideoItem.getDuration();
                    mMediaVideoItem.setExtractBoundaries(mVideoStartPosition, mVideoEndPosition);

                    if (isCoverSet) {
                        // The cover overlay is added only for a set cover whose text differs from
                        // the default.
                        if (!mUtils.getCoverText().equals(getString(R.string.text_cover_default))) {
                            String[] content = getTextArray(edit);
                            if (content != null) {
                                mMediaVideoItem.addOverlay(mMediaVideoItem.new Overlay(content, Color.WHITE,
                                        Color.BLACK, edit.getLineSpacingExtra()));
                            }
                        }
                    }
                    if (mBackgroundAudioPath != null) {
                        MediaVideoItem.BackgroundAudioTrack audioTrack = new MediaVideoItem.BackgroundAudioTrack(
                                mBackgroundAudioPath);
                        mMediaVideoItem.addBackgroundAudioTrack(audioTrack);
                    }
                    // An unfinished thumbnail list is cancelled before export. mOutputFilePath is
                    // already set at this point, so the thumbnail thread will not finish the
                    // activity.
                    if (mThumbnailsRetrieved < Utils.THUMBNAIL_COUNT)
                        mMediaVideoItem.cancelThumbnailList();
                    mVideoEditor.export(mTempFilePath, mExportProgressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    if (mSavingProgressDialog != null) {
                        mSavingProgressDialog.cancel();
                        mSavingProgressDialog = null;
                        Log.d(TAG, "[" + Thread.currentThread().getId() + "]---generateOutputFile----dismissCustomVideoIsSavingProgressPopup---err");
                    }
                }
            }
        };
        exportThread.start();
    }

    /**
     * Progress values below 100 are ignored. At 100 it dismisses the spinner on the UI thread,
     * moves the temp file into place, refreshes media store entries, sets RESULT_OK and finishes.
     */
    private VideoEditor.ExportProgressListener mExportProgressListener = new VideoEditor.ExportProgressListener() {

        @Override
        public void onProgress(VideoEditor ve,
                               String filename, int progress) {
            if (progress == 100) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,
                                "[" + Thread.currentThread().getId() + "]----PREPARING FOR FINISH---");
                        if (mSavingProgressDialog != null) {
                            mSavingProgressDialog.cancel();
                            Log.d(TAG, "[" + Thread.currentThread().getId() + "]---dismissCustomVideoIsSavingProgressPopup---");
                        }
                    }
                });
                renameTheOutputFile();
                // When the source was overwritten, its old media store thumbnails no longer match
                // the file and are deleted.
                if (mVideoFilePath.equals(mOutputFilePath)) {
                    removeThumbnail();
                }
                setResult(RESULT_OK);
                Utils.log(TAG, " ACTION_MEDIA_SCANNER_SCAN_FILE " + mOutputFilePath);
                if (mOutputFilePath != null) {
                    Intent intent = new Intent((Intent.ACTION_MEDIA_SCANNER_SCAN_FILE),
                            Uri.parse("file://" + mOutputFilePath));
                    sendBroadcast(intent);
                }

                Log.d(TAG, "[" + Thread.currentThread().getId() + "]----CALL TO FINISH---");
                finish();
            }
        }
    };

    /**
     * Builds prefix + separator + date (yyyyMMdd) + separator + time (HHmmss) + the source
     * extension. Two saves within the same second produce the same name.
     */
    private String getNewFileName() {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyyMMdd").format(cDate);
        String fTime = new SimpleDateFormat("HHmmss").format(cDate);
        String fileExt = mVideoFilePath.substring(mVideoFilePath.lastIndexOf("."));

        return Utils.VIDEO_EDIT_FILE_NAME_PREFIX + Utils.VIDEO_EDIT_FILE_NAME_SEPARATOR + fDate
                + Utils.VIDEO_EDIT_FILE_NAME_SEPARATOR + fTime + fileExt;
    }

    /**
     * Scans every external video row and compares its DATA path exactly with mOutputFilePath. Each
     * matching id has its thumbnails removed.
     */
    private void removeThumbnail() {
        String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        String fileName;
        Utils.log(TAG, "mOutputFilePath: " + mOutputFilePath);
        ContentResolver newContentResolver = getApplicationContext().getContentResolver();

        Cursor newCursor = newContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, null);

        if (newCursor != null) {
            int id = 0;
            while (newCursor.moveToNext()) {
                fileName = newCursor.getString(newCursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));

                id = newCursor.getInt(newCursor.getColumnIndex(MediaStore.Video.Media._ID));
                Utils.log(TAG, "fileName: " + fileName);
                if (fileName.equals(mOutputFilePath)) {
                    removeVideoThumbnail(getContentResolver(), id);
                }
            }
        }
    }

    /**
     * For each thumbnail row of the given video id, deletes the image file and removes the row
     * only if the file was actually deleted.
     */
    public void removeVideoThumbnail(ContentResolver contentResolver, long videoId) {
        long thumbId = 0;
        String thumbPath = null;
        Cursor thumbCursor = contentResolver.query(

                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                new String[]{String.valueOf(videoId)}, null);
        Utils.log(TAG,
                "removeVideoThumbnail: thumbnails.getCount : " + thumbCursor.getCount());

        for (thumbCursor.moveToFirst(); !thumbCursor.isAfterLast(); thumbCursor.moveToNext()) {

            thumbId = thumbCursor.getLong(thumbCursor
                    .getColumnIndex(MediaStore.Video.Thumbnails._ID));
            thumbPath = thumbCursor.getString(thumbCursor
                    .getColumnIndex(MediaStore.Video.Thumbnails.DATA));

            File file = new File(thumbPath);
            boolean removed = file.delete();
            if (removed) {
                Utils.log(TAG, "removeVideoThumbnail: delete the thumbnail: " + thumbPath);

                contentResolver.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Thumbnails._ID + "=?", new String[]{String.valueOf(thumbId)});
            }
        }
    }

    /**
     * When replacing, the source is deleted first and the temp export is renamed onto its path.
     * For a new file only the rename happens.
     */
    private void renameTheOutputFile() {

        if (mVideoFilePath.equals(mOutputFilePath)) {
            File delFile = new File(mVideoFilePath);
            delFile.delete();
        }
        File outFile = new File(mTempFilePath);
        outFile.renameTo(new File(mOutputFilePath));
    }

    private void showToast(String msg) {
        android.widget.Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void showMinimumDurationPopup() {
        Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_dialog_saving, null);
        view.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.text_dialog_title)).setText("Selected video not more than 2 seconds.\n App exiting.");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A spinner that cannot be cancelled is kept in mSavingProgressDialog so the export listener
     * and the error path can dismiss it.
     */
    protected void showCustomVideoIsSavingProgressPopup() {
        Log.d(TAG, "[" + Thread.currentThread().getId() + "]---showCustomVideoIsSavingProgressPopup---");
        mSavingProgressDialog = new ProgressDialog(this,ProgressDialog.STYLE_SPINNER);
        mSavingProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSavingProgressDialog.setMessage(getString(R.string.video_is_saving));
        mSavingProgressDialog.setCancelable(false);
        mSavingProgressDialog.show();
    }

    /**
     * Resolves a content URI to a file path through the DATA column. A null cursor or a missing
     * column gives null, and the cursor is closed in every case by the finally block.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Audio.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(column_index);
                } catch (IllegalArgumentException e) {
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]--Not able to find absolute file path from URI");
                }
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs once the VideoView has prepared the source. In EDIT it reseeks to the trim start, keeps
     * the player for volume control, and on the first call only builds the editor, item, widgets,
     * trim window and thumbnail thread.
     */
    private OnPreparedListener mVideoPrepareListener = new OnPreparedListener() {

        @Override
        public void onPrepared(final MediaPlayer mp) {
            Utils.log(TAG,
                    "[" + Thread.currentThread().getId() + "]------- Video Player onPrepared : mCurrentState---------" + mCurrentState);
            switch (mCurrentState) {
                case EDIT:
                    try {
                        mVideoView.seekTo((int) mVideoStartPosition);
                    } catch (Exception ex) {
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]-------- Video Player onPrepared : EXCEPTION -----");

                        ex.printStackTrace();
                    }
                    break;
            }
            mVideoPlayer = mp;
            // Starting and at once pausing leaves the player in the paused state before the seeks
            // and starts that follow.
            mVideoView.start();
            mVideoView.pause();
            // The guard makes the editor setup run only once even if the player is prepared again.
            if (!isVideoPrepared) {
                isVideoPrepared = true;
                try {
                    try {
                        mVideoEditor = VideoEditorFactory.create(Utils.OUTPUT_DIR);
                        // The editor item is keyed by the id "LV-ViEd", and onDestroy removes it by
                        // that same id.
                        mMediaVideoItem = new MediaVideoItem(mVideoEditor, "LV-ViEd", mVideoFilePath, 0);
                        if (mMediaVideoItem == null) {
                            finish();
                            return;
                        }
                        mVideoEditor.addMediaItem(mMediaVideoItem);
                        // Clips of 2000 ms or less are rejected: 2000 shows the warning and
                        // finishes, while 2001 passes. The toast is posted to the UI thread before
                        // finish.
                        if (mMediaVideoItem.getDuration() <= 2 * 1000) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int min_duration = 2;
                                    Log.d("plurals", "msg1=");
                                    String msg = getResources().getQuantityString(R.plurals.minimum_video_duration_warning, min_duration,
                                            min_duration);
                                    Log.d("plurals", "msg=" + msg);
                                    showToast(msg);
                                }
                            });
                            finish();
                            Utils.log(TAG,
                                    "[" + Thread.currentThread().getId() + "]------- Video Player onPrepared : mMediaVideoItem.getDuration()---------<" + mMediaVideoItem.getDuration());
                            return;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        finish();
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]------- Video Player onPrepared : IOException---------<");

                        return;
                    } catch (IllegalArgumentException e) {
                        // Only this message gets the unsupported-format toast; any argument error
                        // still finishes the activity.
                        if (e.toString().contains("Invalid File or File not found")) {
                            showToast(getResources().getString(R.string.file_format_not_supported));
                        }
                        e.printStackTrace();
                        finish();
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]------- Video Player onPrepared : IllegalArgumentException---------<");
                        return;
                    }

                    View layoutThumbnail = findViewById(R.id.layout_video_thumbnail_parent);
                    LayoutParams paramsThumbnailContainer = layoutThumbnail.getLayoutParams();
                    // Now that the orientation is known, the container gets its real height with
                    // the orientation's padding, and the overlay is redrawn.
                    paramsThumbnailContainer.height = getThumbnailLayoutHeight();
                    findViewById(R.id.overlay_video_timeline).invalidate();

                    // A default cover bitmap derived from the item is prepared, ready for when the
                    // cover text is left empty.
                    mUtils.setCoverBitmapDefault(getApplicationContext(), mMediaVideoItem);

                    if (mMediaVideoItem.getDisplayAngle() == Utils.VIDEO_PORTRAIT) {
                        mIsPortraitSeekBar = true;
                    }
                    // The widget fields found in onCreate are replaced by the portrait or
                    // landscape set, which every later update uses.
                    if (mIsPortraitSeekBar) {
                        textViewProgress = (TextView) findViewById(R.id.textView_progress_portrait);
                        textViewDuration = (TextView) findViewById(R.id.textView_duration_portrait);
                        seekBar = (SeekBar) findViewById(R.id.seekBar_portrait);
                    } else {
                        textViewProgress = (TextView) findViewById(R.id.textView_progress);
                        textViewDuration = (TextView) findViewById(R.id.textView_duration);
                        seekBar = (SeekBar) findViewById(R.id.seekBar);
                    }
                    scrubberBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.scrubber_control_normal_emui)).getBitmap();
                    if (Utils.enable_bitmap_debugging) {
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]"
                                + "mVideoPrepareListener.onPrepared Bitmap created b " + scrubberBitmap);
                    }
                    // The scrubber drawable is scaled to the thumb dimensions, and both bitmaps
                    // are kept in fields so cleanUp can recycle them.
                    bitmapResized = Bitmap.createScaledBitmap(scrubberBitmap, (int) getResources().getDimension(
                            R.dimen.video_progress_thumb_width),
                            (int) getResources().getDimension(R.dimen.video_progress_thumb_height), false);
                    if (Utils.enable_bitmap_debugging) {
                        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]"
                                + "mVideoPrepareListener.onPrepared Bitmap created bitmapResized " + bitmapResized);
                    }
                    seekBar.setThumb(new BitmapDrawable(getResources(), bitmapResized));

                    // The seek bar consumes every touch, so the user cannot drag it; only
                    // VideoSeekBarProgress moves it.
                    seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]" + "mMediaVideoItem.getDuration() = "
                                    + mMediaVideoItem.getDuration());
                    Utils.log(TAG,
                            "[" + Thread.currentThread().getId() + "]" + "mVideoView.getDuration() = "
                                    + mVideoView.getDuration());
                    // The initial trim window covers the whole item, and the overlay is given the
                    // duration, that window and the item.
                    mVideoDuration = mMediaVideoItem.getDuration();
                    mVideoStartPosition = 0;
                    mVideoEndPosition = mVideoDuration;
                    mProgressMax = mVideoDuration;
                    if (mOverlay != null) {
                        mOverlay.setVideoDuration(mVideoDuration, mVideoEndPosition);
                        mOverlay.setTrimWindow(mVideoStartPosition, mVideoEndPosition);
                        mOverlay.setMediaVideoItem(mMediaVideoItem);
                    }
                    mVideoView.seekTo((int) mVideoStartPosition);

                    updateVideoThumbnail(mVideoStartPosition);
                    // Thumbnails are fetched on a separate thread, and the callback marshals
                    // visibility changes to the UI thread.
                    Thread thumbnailThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mThumbnailsRetrieved = 0;

                                    boolean thumbnailMode = false;
                                    // Only clips longer than
                                    // Utils.MAX_VIDEO_LENGTH_FOR_ACCURATE_THUMBNAIL_MODE ask the
                                    // item whether speed should be preferred over accuracy;
                                    // shorter ones use accurate mode.
                                    if (mVideoDuration > Utils.MAX_VIDEO_LENGTH_FOR_ACCURATE_THUMBNAIL_MODE) {
                                        thumbnailMode = getThumbnailMode(Utils.THUMBNAIL_COUNT, mVideoStartPosition, mVideoEndPosition);
                                    }
                                    // Thumbnails are a tenth of the video size in each dimension,
                                    // for example 1920x1080 gives 192x108, with
                                    // Utils.THUMBNAIL_COUNT of them spread over the window.
                                    mMediaVideoItem.getThumbnailList(mMediaVideoItem.getWidth() / 10,
                                            mMediaVideoItem.getHeight() / 10, mVideoStartPosition, mVideoEndPosition,
                                            Utils.THUMBNAIL_COUNT, thumbnailMode, new MediaItem.GetThumbnailListCallback() {
                                                @Override
                                                public void onThumbnail(Bitmap bitmap, int index, int timeMs) {
                                                    // Counted before the null check, so a null bitmap
                                                    // still counts as delivered.
                                                    mThumbnailsRetrieved++;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The strip is visible only while trimming, so
                                                            // thumbnails arriving during EDIT keep it hidden.
                                                            switch (mCurrentState) {
                                                                case TRIM:
                                                                    findViewById(R.id.layout_video_thumbnail_parent).setVisibility(View.VISIBLE);
                                                                    break;
                                                                default:
                                                                    findViewById(R.id.layout_video_thumbnail_parent).setVisibility(View.INVISIBLE);
                                                                    break;
                                                            }
                                                        }
                                                    });
                                                    if (bitmap != null) {
                                                        if (Utils.enable_bitmap_debugging) {
                                                            Utils.log(TAG, "onThumbnail Bitmap created from lib " + bitmap);
                                                        }
                                                        mVideoThumbnailLayout.replaceThumbnail(bitmap, index,
                                                                mMediaVideoItem.getDisplayAngle());
                                                    }
                                                }
                                            });
                                // If fewer than 9 thumbnails came back, the activity finishes,
                                // unless an export (which cancels an unfinished list) has begun.
                                if (mThumbnailsRetrieved < Utils.THUMBNAIL_COUNT && mOutputFilePath == null)
                                    finish();
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                        }

                        private boolean getThumbnailMode(int numThumbnails, long startTime, long endTime) {
                            return (mMediaVideoItem.isThumbnailSpeedPreferedOverAccuracy(numThumbnails, startTime, endTime));
                        }
                    });
                    thumbnailThread.start();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "]------- Video Player onPrepared ---------<");
            } else {
                Utils.log(TAG,
                        "[" + Thread.currentThread().getId() + "]------- Video Player onPrepared : isVideoPrepared---------<" + isVideoPrepared);
            }
        }
    };

    /**
     * Errors are only logged; returning false means MediaPlayer goes on to call the completion
     * listener.
     */
    private OnErrorListener mVideoErrorListener = new OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int whatError, int extraInfo) {
            Log.d(TAG, "[" + Thread.currentThread().getId() + "] onError" + " whatError: " + whatError
                    + " extraInfo: " + extraInfo);
            return false;
        }
    };

    /**
     * Offset in milliseconds from the trim start, advanced by VideoProgressListenerTask and zeroed
     * by seekTo, stopVideo and resetVideoPlaybackProgressBar.
     */
    private float mPlayCursorPosition = 0;
    private boolean isVideoPrepared;
    /**
     * Set by the overlay through rightCursorPositionModified and consumed by the next play in
     * TRIM.
     */
    private boolean isRightCursorPositionModified = false;

    /**
     * Drives the overlay playhead in TRIM. It advances mPlayCursorPosition by the tick length each
     * time it sleeps that long, so the playhead tracks elapsed time from the trim start.
     */
    private class VideoProgressListenerTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            float refershRate = 0;

            isTrimActivityActive = true;
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "] VideoProgressListenerTask : doInBackground");
            // A position at or past the trim end, or negative, is moved back to the trim start
            // before counting begins.
            if (mVideoView.getCurrentPosition() >= (int) mVideoEndPosition || mVideoView.getCurrentPosition() < 0) {
                mVideoView.seekTo((int) mVideoStartPosition);
            }

            // Tick length in milliseconds from the timeline width in pixels over the duration. For
            // example 600 px over 60000 ms gives 1000 * 600 / 60000 = 10 ms. From 11 minutes up
            // the factor is 60000, so 600 px over 1200000 ms gives 30 ms.
            if (mVideoDuration < 11 * 60 * 1000) {
                refershRate = 1000
                        * (getResources().getDimension(R.dimen.thumnail_layout_width)) / mVideoDuration;
            } else {
                refershRate = 60 * 1000 * (getResources().getDimension(R.dimen.thumnail_layout_width))
                        / mVideoDuration;
            }
            // Leaves when the activity is destroyed, when the trim flag is cleared, or after a
            // tick in which the video is no longer playing.
            while (!mIsDestroy) {
                try {
                    if (isTrimActivityActive == false) {
                        return null;
                    }

                    // The published value is the absolute video position: trim start plus the
                    // elapsed cursor.
                    publishProgress((int) (mVideoStartPosition + mPlayCursorPosition));

                    mPlayCursorPosition += refershRate;
                    Thread.sleep((long) refershRate);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!mVideoView.isPlaying())
                    return null;

            }
            cancel(true);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (isTrimActivityActive) {

                if (mOverlay != null) {
                    mOverlay.setVideoProgress(values[0]);
                }
                // Passing the trim end, or a completion flagged by the VideoView, resets the
                // playhead and stops the video.
                if ((values[0] > mVideoEndPosition) || isVideoCompleted) {
                    clearOverlayProgress();
                    isVideoCompleted = false;
                }
            }
        }
    }

    /**
     * Drives the seek bar and progress label in EDIT, counting milliseconds inside the trimmed
     * range and stopping the video and music when the count reaches the trimmed duration.
     */
    private class VideoSeekBarProgress extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final Thread thr = Thread.currentThread();
            Utils.log(TAG, "[" + thr.getId() + "]---VideoSeekBarProgress---->" + isTrimActivityActive);
            // Recomputed at start so the loop uses the current window length even if the trim
            // changed.
            mModifiedVideoDuration = (mVideoEndPosition - mVideoStartPosition);
            Utils.log(TAG,
                    "[" + thr.getId() + "]---VideoSeekBarProgress----mModifiedVideoDuration = " + mModifiedVideoDuration);
            isVideoPlaying = true;
            float refershRate = 0;
            try {

                // Same tick rule as the trim task, but based on the seek bar width and the trimmed
                // length. For example 500 px over 10000 ms gives 50 ms ticks.
                if (mVideoDuration < 11 * 60 * 1000) {
                    refershRate = 1000
                            * (getResources().getDimension(R.dimen.edit_seek_bar_width))
                            / mModifiedVideoDuration;
                } else {
                    refershRate = 60 * 1000 * (getResources().getDimension(R.dimen.edit_seek_bar_width))
                            / mModifiedVideoDuration;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Utils.log(TAG, "[" + thr.getId() + "]---VideoSeekBarProgress : refreshRate----:" + refershRate);
            while (true) {
                if (isVideoPlaying) {
                    try {
                        if (((int) (mVideoStartPosition + 1)) >= mVideoStartPosition) {
                            // Elapsed time advances by one tick per sleep, so it approximates the
                            // playback position in milliseconds.
                            currentSeekBarPosition += refershRate;
                            if (currentSeekBarPosition > 0) {
                                if (isVideoPlaying) {
                                    int seekProgress = (int) (currentSeekBarPosition * seekBar.getMax()
                                            / mModifiedVideoDuration);
                                    Integer[] values = new Integer[2];
                                    // Both slots carry the elapsed milliseconds: the bar's maximum
                                    // is the trimmed duration, so the same number is the progress
                                    // value and the label time.
                                    values[0] = currentSeekBarPosition;
                                    values[1] = currentSeekBarPosition;
                                    publishProgress(values);
                                    try {
                                        Thread.sleep((long) refershRate);
                                    } catch (InterruptedException e) {

                                        e.printStackTrace();
                                    }
                                }
                                // At the end of the range the music is silenced, paused and
                                // rewound, the video is stopped, and the stopped marker is
                                // published so the UI resets.
                                if (currentSeekBarPosition >= (int) mModifiedVideoDuration) {
                                    Utils.log(TAG,
                                            "[" + Thread.currentThread().getId() + "] stop audio player");

                                    isAudioPlay = false;
                                    try {
                                        if (isBackgroundAudioSet && mAudioPlayer != null
                                                && mAudioPlayer.isPlaying()) {
                                            mAudioPlayer.setVolume(0, 0);

                                            mAudioPlayer.pause();
                                            mAudioPlayer.seekTo(0);
                                        }
                                    } catch (Exception ex) {

                                        ex.printStackTrace();
                                    }
                                    stopVideo();
                                    updateVideoThumbnail(mVideoStartPosition);

                                    // -1 marks that playback has stopped
                                    Integer[] val = new Integer[2];
                                    val[0] = Utils.VIDEO_PLAYBACK_STOPPED;
                                    val[1] = currentSeekBarPosition;
                                    publishProgress(val);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                // Leaves once playback is flagged as stopped, for example by stopVideo, pauseVideo
                // or a play/pause tap.
                if (isVideoPlaying == false)
                    break;
            }
            Utils.log(TAG,
                    "[" + thr.getId() + "]---VideoSeekBarProgress----<" + isTrimActivityActive);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            updateSeekBarProgress(values);
        }
    }

    /**
     * Creates the initial music player with no source. Its completion listener restarts playback
     * while isAudioPlay is true, so a short track loops under a longer video.
     */
    private void initBackgroundAudioPlayer() {
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Utils.log(TAG, "Audio : onPrepared" + mp.getDuration());

            }
        });
        mAudioPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isAudioPlay)
                    mAudioPlayer.start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]-----onActivityResult------->>");
        // A picker that returns no data changes nothing.
        if (data == null) {
            Utils.log(TAG, "null data");
            return;
        } else {
            Uri uri = null;
            String audioPath;
            isReturnFromBGMusicSelection = true;
            // A reply from the in-app picker carries the path directly; Utils.NONE means the music
            // was removed, which detaches the track and releases the player.
            if (resultCode == REQUEST_NXP_PICK_MUSIC) {
                audioPath = data.getStringExtra(Utils.BG_AUDIO_PATH);
                if (audioPath == null) return;
                if (audioPath.equals(Utils.NONE)) {
                    isBackgroundAudioSet = false;
                    mBackgroundAudioPath = null;
                    if (mMediaVideoItem != null)
                        mMediaVideoItem.removeBackgroundAudioTrack();

                    if (mAudioPlayer != null) {
                        try {
                            mAudioPlayer.stop();
                            mAudioPlayer.reset();
                            mAudioPlayer.release();
                        } catch (Exception ex) {
                        } finally {
                            mAudioPlayer = null;
                        }
                    }
                    return;
                }
            } else {
                // A successful reply for REQ_CODE finishes this activity.
                if (REQ_CODE == requestCode && resultCode == RESULT_OK) {
                    finish();
                }
                if (REQUEST_PICK_MUSIC_RINGTONE_PICKER == requestCode) {
                    if (resultCode == RESULT_OK) {
                        Utils.log(TAG, "RESULT_OK");
                        uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri == null) {
                            Utils.log(TAG,
                                    "[" + Thread.currentThread().getId() + "] uri is null - return - no bg audio");

                            return;
                        } else
                            Utils.log(TAG, "[" + Thread.currentThread().getId() + "]null != uri");

                        uri = data.getData();
                    }
                } else if (REQUEST_PICK_MUSIC_DEFAULT == requestCode) {
                    if (resultCode == RESULT_OK) {
                        Utils.log(TAG, "RESULT_OK");
                        uri = data.getData();
                        if (uri == null) return;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Utils.log(TAG, "[" + Thread.currentThread().getId() + "] RESULT_CANCELED");
                } else {
                    Utils.log(TAG, "[" + Thread.currentThread().getId() + "] RESULT_" + resultCode);
                }
                Utils.log(TAG, "[" + Thread.currentThread().getId() + "] Uri = " + uri);
                // Content URIs from the system pickers are turned into file paths through the
                // media store; a missing path falls into the unsupported-format toast below.
                audioPath = getRealPathFromURI(getApplicationContext(), uri);
            }
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "] NEW path = " + audioPath);
            Utils.log(TAG, "[" + Thread.currentThread().getId() + "] OLD path = " + mBackgroundAudioPath);
            // supportedBackgroundAudio validates the path by attaching it to the item, so a
            // supported track is already on the item when this branch runs.
            if (audioPath != null && supportedBackgroundAudio(audioPath)) {
                if (mBackgroundAudioPath != null) {
                    // Picking the same track again keeps the current player untouched.
                    if (mBackgroundAudioPath.equals(audioPath)) return;
                    if (mAudioPlayer != null) {
                        mAudioPlayer.stop();
                        mAudioPlayer.reset();
                        mAudioPlayer.release();
                        mAudioPlayer = null;
                    }
                    isAudioPlay = false;
                }
                mBackgroundAudioPath = audioPath;
                if (mBackgroundAudioPath != null) {
                    try {
                        mAudioPlayer = new MediaPlayer();

                        isBackgroundAudioSet = true;
                        Utils.log(TAG,
                                "[" + Thread.currentThread().getId() + "]------------------ isBackgroundAudioSet ------");
                        // The new player is prepared synchronously on the UI thread, and its
                        // completion listener loops the track.
                        mAudioPlayer.setDataSource(mBackgroundAudioPath);
                        mAudioPlayer.prepare();
                        mAudioPlayer.setOnCompletionListener(new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                Utils.log(TAG,
                                        "["
                                                + Thread.currentThread().getId()
                                                + "]------------------ mAudioPlayer.onCompletion ------");
                                mAudioPlayer.start();
                            }
                        });
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            } else {
                showToast(getResources().getString(R.string.file_format_not_supported));
                return;
            }
        }
        Utils.log(TAG, "[" + Thread.currentThread().getId() + "]-----onActivityResult-------<<");
    }

    /**
     * Tests a path by building a BackgroundAudioTrack and adding it to the item. An
     * IllegalArgumentException or a missing item gives false. On success the track stays attached
     * to the item.
     */
    private boolean supportedBackgroundAudio(String path) {
        boolean support = false;
        if (mMediaVideoItem != null) {
            try {
                MediaVideoItem.BackgroundAudioTrack audioTrack = new MediaVideoItem.BackgroundAudioTrack(path);
                mMediaVideoItem.addBackgroundAudioTrack(audioTrack);
                support = true;
            } catch (IllegalArgumentException ex) {
                support = false;
            }
        }
        return support;
    }

    @Override
    public int getVideoBitrate() {
        // Returns 1 instead of the item's bitrate while the item does not exist yet.
        return mMediaVideoItem != null ? mMediaVideoItem.getVideoBitrate() : 1;
    }

    @Override
    public void showLowStorageAlert(long requiredStorageSize) {
        // The required size is formatted into the insufficient-storage string and shown as a long
        // toast.
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.insufficient_storage, requiredStorageSize), Toast.LENGTH_LONG).show();
    }

    @Override
    public void rightCursorPositionModified(boolean isRightCursorPositionModified) {
        // Stored for onClickButtonVideoPlayPause, which rewinds to the trim start on the next play
        // in TRIM and clears the flag.
        this.isRightCursorPositionModified = isRightCursorPositionModified;
    }

    private enum STATE {
        TRIM,
        EDIT,
        COVER
    }
}
