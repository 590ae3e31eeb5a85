/*
 * Shows one recorded video as a still thumbnail with play, delete and edit controls, taking the
 * file path from the launching intent's data Uri or from saved state. A tap on the thumbnail goes
 * through a gesture detector to toggleControlView, which shows the control bar and schedules both
 * it and the status bar to hide later, using two Handlers on the main thread. Status bar
 * visibility changes feed back through a decor view listener: whenever the bar reappears a new
 * hide is scheduled, and the control bar's top margin is shifted to match. Delete finds the
 * MediaStore row whose DATA column matches the path, removes the file, then removes the row. Play
 * hands the file to any video viewer, and edit opens the editor activity with the path and closes
 * this one.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drataza.grouprecorder.util.Utils;
import com.drataza.videoedit.activities.MainActivity;

import java.io.File;

public class DetailViewActivity extends Activity {
	
	private final String TAG = DetailViewActivity.class.getSimpleName();
	
	// Stores the original video file path.
	private String mFilePath = null;
	
	private ImageView mVideoPreviewImageView = null;
	private ImageView mPlayImageView = null;
	private ImageView mDeleteImageView = null;
	private ImageView mEditImageView = null;
	
	/**
	 * Holds the delete and edit buttons; the shown code only switches it between VISIBLE and
	 * INVISIBLE, so it keeps its place in the layout.
	 */
	private LinearLayout mControlLayout = null;
	
	/**
	 * Cached in onCreate and used as the target for system UI flags; it is set to null in
	 * onDestroy, so a later hideSystemStatusBar call does nothing.
	 */
	private View mDecorView = null;
	
	/**
	 * Milliseconds, used for both the control bar and the status bar delays.
	 */
	private final int INITIAL_HIDE_DELAY = 3500; // 3.5 second
	
	// Video auto hide system control bar handler and runnable
	private Handler mHideSystemStatusBarHandler = new Handler();
	/**
	 * Posted on the main-thread handler; hideSystemStatusBar also cancels any other pending copy
	 * of this runnable.
	 */
	private Runnable mHideSystemStatusBarRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemStatusBar();
		}
	};
	
	// Control view handler and runnable
	private Handler mControlViewHandler = new Handler();
	/**
	 * Only hides the controls; showing them is done in toggleControlView, so a late run after a
	 * manual hide changes nothing.
	 */
	private Runnable mControlViewHandlerRunnable = new Runnable() {
		@Override
		public void run() {
			if (mControlLayout != null && mControlLayout.getVisibility() == View.VISIBLE) {
				mControlLayout.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * Created once in initUI; its single-tap callback toggles the control bar.
	 */
	private GestureDetector mVideoImgClickDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// RESULT_OK is set before any finish, whether or not the video was deleted; a result
		// set in onDestroy would come after finish and be ignored.
		setResult(RESULT_OK);

		setContentView(R.layout.video_detail_layout);
		
		
		/**
		 * Make the navigation bar translucent when the platform supports translucent decor.
		 */
		final int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
		// getIdentifier returns 0 when the platform has no such resource, and in that case the
		// flag is left unset.
		if (id != 0) {
			boolean enableTranslucentDecor = getResources().getBoolean(id);
			if (enableTranslucentDecor) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}
		
		// If the intent or its Uri is missing, onCreate returns before initUI and before the
		// listener is added, so the layout shows without handlers and mFilePath stays null.
		if (savedInstanceState == null) {
			// Activity is created from fresh.
			Intent intent = getIntent();
			if (intent == null) {
				Log.e(TAG, "intent is null");
				return;
			}
			
			Uri uri = intent.getData();
			if (uri == null) {
				Log.e(TAG, "Input Uri is null");
				return;
			}
			Log.d(TAG, "The Input Uri = " + uri.getPath());
			// Only the path part of the Uri is kept; it is later used as a File path and compared
			// with MediaStore DATA values.
			mFilePath = uri.getPath();
		}
		else {
			// Activity is re-created by calling system.
			mFilePath = savedInstanceState.getString("file_path");
		}
		
		// initUI runs before the listener is set, and it places the control bar itself from the
		// window's current flags.
		initUI();
		
		if (mDecorView == null)
			mDecorView = getWindow().getDecorView();
		
		// Add system visibility listener for auto-hide system control bar.
		if (mDecorView != null) {
			mDecorView.setOnSystemUiVisibilityChangeListener (
					new View.OnSystemUiVisibilityChangeListener() {
						public void onSystemUiVisibilityChange(int visibility) {
							// Example: visibility 0 means the status bar is shown, so the
							// FULLSCREEN bit is clear and a hide is scheduled 3500 ms later.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != View.SYSTEM_UI_FLAG_FULLSCREEN) {
								// Status bar is shown, set the delayed action.
								delayedHideSystemStatusBar(INITIAL_HIDE_DELAY);
							}
							
							updateControlLayoutPosition(visibility);
						}
			});
			
			// Setting FULLSCREEN here triggers the listener above, which moves the control bar up
			// by the status bar height.
			hideSystemStatusBar();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key must match the one read in onCreate when the activity is recreated.
		outState.putString("file_path", mFilePath);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The views are reused because setContentView is not called again; the listeners are
		// replaced and the control bar margin is recomputed.
		initUI();
	}
	
	@Override
	protected void onResume() {
		if (mVideoPreviewImageView != null) {
			// The thumbnail is rebuilt on every resume; if createVideoThumbnail returns null, the
			// image is cleared.
			mVideoPreviewImageView.setImageBitmap(getVideoImage(mFilePath));
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pending runnables are removed before the handlers are nulled, so no hide runs on a
		// destroyed activity, and later delayed* calls see a null handler and return.
		if (mHideSystemStatusBarHandler != null) {
			mHideSystemStatusBarHandler.removeCallbacks(mHideSystemStatusBarRunnable);
			mHideSystemStatusBarHandler = null;
		}
		mHideSystemStatusBarRunnable = null;
		
		if (mControlViewHandler != null) {
			mControlViewHandler.removeCallbacks(mControlViewHandlerRunnable);
			mControlViewHandler = null;
		}
		mControlViewHandlerRunnable = null;
		
		if (mVideoImgClickDetector != null)
			mVideoImgClickDetector = null;
		
		if (mVideoPreviewImageView != null) {
			mVideoPreviewImageView.setImageDrawable(null);
			mVideoPreviewImageView.setOnTouchListener(null);
			mVideoPreviewImageView = null;
		}
		
		if (mPlayImageView != null) {
			mPlayImageView.setOnClickListener(null);
			mPlayImageView.setImageDrawable(null);
			mPlayImageView = null;
		}
		
		if (mDeleteImageView != null) {
			mDeleteImageView.setOnClickListener(null);
			mDeleteImageView.setImageDrawable(null);
			mDeleteImageView = null;
		}
		
		if (mEditImageView != null) {
			mEditImageView.setOnClickListener(null);
			mEditImageView.setImageDrawable(null);
			mEditImageView = null;
		}
		
		if (mDecorView != null) {
			mDecorView.setOnSystemUiVisibilityChangeListener(null);
			mDecorView = null;
		}
		
		super.onDestroy();
	}
	
	private void initUI() {
		
		// The null check lets a configuration change reuse the same detector.
		if (mVideoImgClickDetector == null) {
			mVideoImgClickDetector = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							toggleControlView();
							return true;
						}
			});
		}
		
		if (mVideoPreviewImageView == null)
			mVideoPreviewImageView = (ImageView)findViewById(R.id.imageView1);
		
		if (mVideoPreviewImageView != null) {
			mVideoPreviewImageView.setClickable(true);
			mVideoPreviewImageView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						@SuppressLint("ClickableViewAccessibility")
						public boolean onTouch(View v, MotionEvent event) {
							// Every touch on the thumbnail goes to the detector, and its return
							// value decides whether the event is consumed.
							return (mVideoImgClickDetector != null ?
									mVideoImgClickDetector.onTouchEvent(event) : false);
						}
			});
		}
		
		if (mPlayImageView == null)
			mPlayImageView = (ImageView)findViewById(R.id.btn_play);
		
		if (mPlayImageView != null) {
			mPlayImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mFilePath)), "video/*");
					startActivity(intent);
				}
			});
		}
		
		if (mControlLayout == null)
			mControlLayout = (LinearLayout) findViewById(R.id.control_layout);
		
		if (mControlLayout != null) {
			
			// This reads the window's decor view directly because mDecorView is not yet assigned
			// on the first call from onCreate.
			updateControlLayoutPosition(getWindow().getDecorView().getSystemUiVisibility());
			
			if (mDeleteImageView == null)
				mDeleteImageView = (ImageView)findViewById(R.id.btn_delete);
			if (mDeleteImageView != null) {
				mDeleteImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog();
					}
				});
			}
			
			if (mEditImageView == null)
				mEditImageView = (ImageView)findViewById(R.id.btn_edite);
			if (mEditImageView != null) {
				mEditImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The extra key under which the editor activity receives the path.
						final String EXTRA_FILE_PATH = "com.drataza.videoedit.FILE_PATH";
						
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra(EXTRA_FILE_PATH, mFilePath);
						startActivity(intent);
						
						// Finishing after the editor starts means Back from the editor does not
						// return here; the isFinishing check avoids a second finish.
						if (!isFinishing()) {
							finish();
						}
					}
				});
			}
		}
	}
	
	private void showDeleteDialog() {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm.setMessage(R.string.msg_deleteVideo);
		alert_confirm.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// On success the dialog is dismissed and the activity closes; on failure a
						// toast is shown and the activity stays open.
						if (deleteVideo(mFilePath)) {
							dialog.dismiss();
							
							if (!isFinishing()) {
								finish();
							}
						}
						else {
							showToast(R.string.msg_deleteVideoFailed);
							dialog.dismiss();
						}
					}
				});
		
		alert_confirm.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 'No'
						dialog.dismiss();
					}
				});
		AlertDialog alert = alert_confirm.create();
		alert.show();
	}
	
	private Bitmap getVideoImage(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}
	
	private boolean deleteVideo(String path) {
		// The lookup returns -1 when no row matches, and deleteVideo then queries for _id '-1'.
		long videoId = getVideoIdFromFilePath(path);
		return deleteVideo(videoId);
	}
	
	private long getVideoIdFromFilePath(String filePath) {
		long videoId = -1;
		
		ContentResolver contentResolver = getContentResolver();
		if (contentResolver != null && filePath != null) {
			String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
			// All video rows are fetched without a selection and scanned here; paths are compared
			// ignoring case, and the first match wins.
			Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
			if (cursor != null) {
				int column_data_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				if (column_data_index != -1) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String data = cursor.getString(column_data_index);
						// Rows with a null DATA value are skipped; the cursor is advanced before
						// continue so the loop cannot repeat the same row.
						if (data == null) {
							cursor.moveToNext();
							continue;
						}
						
						if (filePath.equalsIgnoreCase(data)) {
							int column_id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
							if (column_id_index != -1) {
								videoId = cursor.getLong(column_id_index);
								break;
							}
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		else {
			Log.e(TAG, "Cannot get video id");
		}
		
		return videoId;
	}
	
	private boolean deleteVideo(long videoId) {
		ContentResolver contentResolver = getContentResolver();
		if (contentResolver == null)
			return false;
		
		// Index 1 of this projection is DATA, which is read with getString(1) below.
		String[] cols = new String[] {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.TITLE,
		};
		// Convert the id to string format, for where clause.
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Video.Media._ID);
		where.append(" = '");
		where.append(videoId);
		where.append("'");
		// Query the video from media store.
		Cursor c = contentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, // content uri
				cols, // Select which columns
				where.toString(), // Select rows where
				null, // Use null as no where arguments
				null // order
		);
		// When the query returns null, neither the file nor the row is touched, yet the method
		// still notifies and returns true.
		if (c != null) {
			// Delete the physical files from storage,
			// as content resolver deletion will not delete the actual file.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String filePath = c.getString(1);
				
				File f = new File(filePath);
				try {
					if (f != null && f.exists()) {
						// The first failed file delete closes the cursor and returns false with
						// the MediaStore row kept; files already removed earlier in the loop stay
						// deleted.
						if (!f.delete()) {
							Log.e(TAG, "Failed to delete file " + filePath);
							c.close();
							return false;
						}
						else {
							Log.d(TAG, "Delete file " + filePath);
						}
					}
					c.moveToNext();
				} catch (SecurityException sec) {
					c.moveToNext();
					continue;
				}
			}
			c.close();
			
			// Delete the video entry in the media store.
			int deleteCount = contentResolver.delete(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, // content uri
					where.toString(), // Where clause, the video id
					null // Selection args, null
			);
			// When no rows are removed the method returns false without notifying observers.
			if (deleteCount == 0) {
				// No video is deleted.
				Log.d(TAG, "Delete videoId = " + videoId);
				return false;
			}
		}
		
		// Tells observers of the external video collection that its content changed.
		contentResolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
		return true;
	}

	private void showToast(final int stringResId) {
		// Posting through runOnUiThread lets this be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.getToastManager().showToast(getApplicationContext(),
						stringResId, Toast.LENGTH_SHORT);
			}
		});
	}
	 
	private void updateControlLayoutPosition(int visibility) {
		if (mControlLayout != null) {

			// Shift the control layout up by the status bar height while the status bar is hidden.
			RelativeLayout.LayoutParams controlLayoutParams =
					(RelativeLayout.LayoutParams)mControlLayout.getLayoutParams();

			if (controlLayoutParams != null) {
				// Example: with FULLSCREEN set and a status bar height of 24 px, the top margin
				// becomes -24; without FULLSCREEN it is 0.
				boolean shouldMove = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN;
				controlLayoutParams.setMargins(0, (shouldMove ?
						Utils.getStatusBarHeight(getApplicationContext()) : 0) * (-1), 0, 0);
			}

			mControlLayout.requestLayout();
		}
	}
	
	/**
	 * Flags start at 0, so any other system UI flags are cleared; below Jelly Bean the value stays
	 * 0, which leaves the status bar shown.
	 */
	synchronized private void hideSystemStatusBar() {
		if (mHideSystemStatusBarHandler != null)
			mHideSystemStatusBarHandler.removeCallbacks(mHideSystemStatusBarRunnable);

		if (mDecorView != null) {
			// Hide the status bar.
			int flags = 0;
			
			// Update navigator bar and status bar is available after 4.1
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Only the status bar is hidden; the navigation bar is left as it is.
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			
			mDecorView.setSystemUiVisibility(flags);
		}
	}
	
	/**
	 * Removing before posting restarts the timer, so repeated calls leave one pending hide that is
	 * measured from the latest call.
	 */
	synchronized private void delayedHideControlView(final int delayMillis) {
		if (mControlViewHandler != null) {
			mControlViewHandler.removeCallbacks(mControlViewHandlerRunnable);
			mControlViewHandler.postDelayed(mControlViewHandlerRunnable, delayMillis);
		}
	}
	
	
	synchronized private void delayedHideSystemStatusBar(final int delayMillis) {
		if (mHideSystemStatusBarHandler != null) {
			mHideSystemStatusBarHandler.removeCallbacks(mHideSystemStatusBarRunnable);
			mHideSystemStatusBarHandler.postDelayed(mHideSystemStatusBarRunnable, delayMillis);
		}
	}
	
	/**
	 * Hiding the controls also posts a status bar hide with zero delay, which still runs later
	 * through the handler; showing them schedules both to hide after 3.5 seconds.
	 */
	private void toggleControlView() {
		if (mControlLayout != null) {
			if (mControlLayout.getVisibility() == View.VISIBLE) {
				// Hide immediately, if the control view is visible.
				mControlLayout.setVisibility(View.INVISIBLE);
				delayedHideSystemStatusBar(0);
			}
			else {
				// Show, and hide after short time.
				mControlLayout.setVisibility(View.VISIBLE);
				delayedHideControlView(INITIAL_HIDE_DELAY);
				delayedHideSystemStatusBar(INITIAL_HIDE_DELAY);
			}
		}
	}
}
