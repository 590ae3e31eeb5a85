/*
 * Shows a grid of the videos that MediaStore lists under the app's recording directory, and
 * forwards the user's actions to a host listener. onCreateView inflates the layout, initUI sizes
 * the grid from the screen width, and the inner adapter starts an asynchronous MediaStore query
 * whose cursor arrives later through its QueryHandler. A tapped cell's position becomes a file
 * path by running the same selection and sort order again. Between onStart and onStop a receiver
 * watches media mount and scanner broadcasts and shows a wait dialog while scanning runs.
 * onDestroyView releases the adapter, and a query result that arrives after that is closed instead
 * of shown.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.drataza.grouprecorder.test.DevSettingsActivity;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Storage;
import com.drataza.grouprecorder.util.ThumbnailLoader;
import com.drataza.grouprecorder.util.ThumbnailViewHolder;
import com.drataza.grouprecorder.util.Utils;

/**
 * It is a fragment which shows the list of videos.
 */
public class VideoListFragment extends Fragment {

	private final String TAG = "VideoListFragment";

	private View				mContainer						= null;
	private GridView			mVideoGridView					= null;
	private ImageView			mHelpImageView					= null;
	/**
	 * Created once per view in onCreateView and nulled in onDestroyView; its release also tells a
	 * late query result to close its cursor.
	 */
	private VideoGridViewCursorAdapter
								mVideoCursorAdapter				= null;
	private BroadcastReceiver	mReceiver						= null;
	/**
	 * In the shown code this is only ever reset to 0, in onCreate.
	 */
	private int					maxValueOfFirstVisibleItem		= 0;
	/**
	 * Set in initUI to 156dp in pixels and read by the adapter's newView to size every grid cell,
	 * so initUI has to run before any cell is created.
	 */
	private int					mThumbnailWidth					= 0;
	private int					mThumbnailHeight				= 0;
	/**
	 * Both the dialog and its EditText are replaced on every long press of the help icon.
	 */
	private AlertDialog			mHiddenInputDialog				= null;
	private EditText			mHiddenInputDialogEditText		= null;
	/**
	 * Wait dialog held while the media scanner runs; rebake replaces or closes it and onDestroy
	 * cancels it.
	 */
	private Dialog				mMediaScanningDialog;

	private OnVideoListFragmentListener
								mOnVideoListFragmentListener	= null;

	public static VideoListFragment newInstance() {
		return new VideoListFragment();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initUI();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if(0 != maxValueOfFirstVisibleItem) {
			maxValueOfFirstVisibleItem = 0;
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveMediaBroadcast(intent);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			mContainer = inflater.inflate(R.layout.video_list_fragment, container, false);
		}
		catch(InflateException ife) {
			ife.printStackTrace();
			// With a null container, initUI returns at once and this method hands back a null
			// view.
			mContainer = null;
		}

		// initUI runs before setAdapter so that the grid view field is already found when the
		// adapter is attached below.
		initUI();

		// The query is asynchronous, so the adapter starts with no cursor and the grid shows its
		// empty view until QueryHandler installs the result.
		if(null == mVideoCursorAdapter) {
			mVideoCursorAdapter = new VideoGridViewCursorAdapter(
					getActivity().getApplicationContext(),
					R.layout.video_list_grid_item,
					null);
			mVideoCursorAdapter.query();
		}
		if(null != mVideoGridView && null != mVideoCursorAdapter) {
			mVideoGridView.setAdapter(mVideoCursorAdapter);
		}

		return mContainer;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(null != mVideoCursorAdapter) {
			// changeCursor(null) lets the CursorAdapter close the current cursor, and release then
			// nulls the thumbnail loader, which is the flag QueryHandler checks.
			mVideoCursorAdapter.changeCursor(null);
			mVideoCursorAdapter.release();
			mVideoCursorAdapter = null;
		}

		if(null != mVideoGridView) {
			mVideoGridView.setOnItemClickListener(null);
			mVideoGridView.setAdapter(null);
			mVideoGridView = null;
		}
		
		if(null != mHiddenInputDialogEditText) {
			mHiddenInputDialogEditText = null;
		}
		
		if(null != mHiddenInputDialog) {
			mHiddenInputDialog.setOnShowListener(null);
			mHiddenInputDialog = null;
		}

		if(null != mHelpImageView) {
			mHelpImageView.setOnLongClickListener(null);
			mHelpImageView.setOnClickListener(null);
			mHelpImageView.setImageDrawable(null);
			mHelpImageView = null;
		}

		// Drops the drawables still held by the detached view tree before the container reference
		// is cleared.
		Utils.unbindDrawables(mContainer);
		mContainer = null;
	}

	@Override
	public void onDestroy() {
		mReceiver = null;
		// No finish broadcast reaches the wait dialog any more, so it is closed here.
		if(null != mMediaScanningDialog) {
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		}
		super.onDestroy();
		Utils.freeMemory();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Balances the one registration made in each onStart.
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media mount and eject broadcasts carry file URIs, and an IntentFilter with no data
		// scheme does not match intents that have data, so the scheme is needed for these actions
		// to arrive.
		intentFilter.addDataScheme("file");
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Wires the help icon, the grid and the start button; it does nothing until both a container
	 * and an activity exist.
	 */
	private void initUI() {
		if(null == mContainer
				|| null == getActivity()) {
			return;
		}

		if(null == mHelpImageView) {
			mHelpImageView = (ImageView)mContainer.findViewById(R.id.action_bar_help);
		}
		if(null != mHelpImageView) {
			mHelpImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelp();
				}
			});
			mHelpImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showHiddenSetting();
					return true;
				}
			});
		}

		if(null == mVideoGridView) {
			mVideoGridView = (GridView)mContainer.findViewById(R.id.video_grid_view);
		}
		if(null != mVideoGridView) {
			mVideoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				synchronized public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					showVideoView(pos);
				}
			});
	
			DisplayMetrics	displaymetrics	= new DisplayMetrics();
			Display			display			= getActivity().getWindowManager().getDefaultDisplay(); 
			display.getMetrics(displaymetrics);

			Point			realScreenSize = new Point();
			display.getRealSize(realScreenSize);
	
			// Cells are square, 156dp on each side.
			mThumbnailWidth = mThumbnailHeight = getCalculatedDpToPx(156);

			// Columns are the screen width minus 16dp of padding on each side, divided by the cell
			// width. Example at density 2: 156dp is 312px and 16dp is 32px, so a width of 1080
			// gives (1080 - 64) / 312 = 3 after integer division.
			int numColumns = (displaymetrics.widthPixels - getCalculatedDpToPx(16) * 2) / mThumbnailWidth;
			Log.d(TAG, "Columns counts = " + numColumns + ", w = " + displaymetrics.widthPixels);

			mVideoGridView.setNumColumns(numColumns);
			int spacing = getCalculatedDpToPx(15);
			mVideoGridView.setHorizontalSpacing(spacing);
			mVideoGridView.setVerticalSpacing(spacing);

			int padding = getCalculatedDpToPx(16);
			mVideoGridView.setPadding(padding, padding, padding, padding);
		}

		TextView emptyTextView = (TextView)mContainer.findViewById(R.id.empty_video_items);
		if(null != emptyTextView && null != mVideoGridView) {
			// The empty text appears whenever the adapter has no rows, which includes the time
			// before the first query completes.
			mVideoGridView.setEmptyView(emptyTextView);
		}

		LinearLayout startRecordingButton = (LinearLayout)mContainer.findViewById(R.id.btn_start_recording_video);
		if(null != startRecordingButton) {
			startRecordingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A battery level at or equal to the configured threshold shows a warning
					// instead of opening the main menu.
					if(Utils.getBatteryLevel(getActivity().getApplicationContext())
							<= GRSettings.getLowBatteryLevel(getActivity().getApplicationContext())) {
						showLowBatteryDialog(R.string.title_note, R.string.msg_lowBattery);
					}
					else {
						if(null != mOnVideoListFragmentListener) {
							mOnVideoListFragmentListener.showMainMenu();
						}
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(null == getActivity()) {
			return;
		}
		
		if(null != mVideoCursorAdapter) {
			// Redraws the visible cells from the current cursor without a new query, so their
			// thumbnails are requested again.
			mVideoCursorAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	/**
	 * At most one wait dialog is held: any earlier one is cancelled first, and a new
	 * indeterminate, cancelable one is shown only when scanning is true.
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		if (null == getActivity()) {
			return;
		}
		if (null != mMediaScanningDialog) {
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		}
		if (scanning) {
			mMediaScanningDialog = ProgressDialog.show(
					getActivity(),
					null,
					getResources().getString(R.string.msg_wait),
					true,
					true);
		}
	}

	@SuppressWarnings("unused")
	private boolean isMediaScannerScanning(Context context) {
		boolean result = false;
		if (null == context) {
			return result;
		}

		Cursor cursor = context.getContentResolver().query(
				MediaStore.getMediaScannerUri(),
				new String[] {MediaStore.MEDIA_SCANNER_VOLUME},
				null,
				null,
				null);
		if(null != cursor) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	@SuppressWarnings("unused")
	private boolean isInternalMediaScannerScanning(Context context) {
		boolean result = false;
		if (null == context) {
			return result;
		}

		Cursor cursor = context.getContentResolver().query(
				MediaStore.getMediaScannerUri(),
				new String[] {MediaStore.MEDIA_SCANNER_VOLUME},
				null,
				null,
				null);
		if(null != cursor) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "internal".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * The grid position is turned into a path by a fresh query in getFilePath; if that query or
	 * its lookup gives null, the listener is not called.
	 */
	private void showVideoView(int pos) {
		String filePath = null;
		if(null != mVideoCursorAdapter) {
			filePath = mVideoCursorAdapter.getFilePath(pos);
		}
		if(null != mOnVideoListFragmentListener && null != filePath) {
			mOnVideoListFragmentListener.showVideoView(filePath);
		}
	}

	private void showHelp() {
		if(null != mOnVideoListFragmentListener) {
			mOnVideoListFragmentListener.showHelp();
		}
	}

	/**
	 * The OK button's listener is empty, so pressing it only dismisses the dialog.
	 */
	private void showLowBatteryDialog(int titleResId, int msgResId) {
		(new AlertDialog.Builder(getActivity()))
			.setTitle(getString(titleResId))
			.setMessage(getString(msgResId))
			.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}

	/**
	 * Any dialog still showing is dismissed, then a new dialog with a new EditText is built.
	 * Typing the fixed code into it opens DevSettingsActivity.
	 */
	private void showHiddenSetting() {
		if(null == getActivity()) {
			return;
		}

		if(null != mHiddenInputDialog
				&& mHiddenInputDialog.isShowing()) {
			mHiddenInputDialog.dismiss();
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// Each dialog gets an EditText of its own, with its one watcher.
	        mHiddenInputDialogEditText = new EditText(getActivity());
		if(null != mHiddenInputDialogEditText) {
			mHiddenInputDialogEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					// The match ignores case, and the dialog is dismissed before the activity is
					// started.
					if(null != text && "#20130901#".equalsIgnoreCase(text)) {
						if(null != mHiddenInputDialog
								&& mHiddenInputDialog.isShowing()) {
							mHiddenInputDialog.dismiss();
						}

						Intent intent = new Intent(getActivity(), DevSettingsActivity.class);
						startActivity(intent);
					}
				}
			});
			// Phone input brings up a keypad that can type digits and symbols such as '#'.
			mHiddenInputDialogEditText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
			adb.setView(mHiddenInputDialogEditText);
		}

        mHiddenInputDialog = adb.create();
		if(null != mHiddenInputDialog) {
			mHiddenInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					if(null != mHiddenInputDialogEditText) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Requests the soft keyboard once the dialog is shown, so the user can
						// type into the field without tapping it first.
						imm.showSoftInput(mHiddenInputDialogEditText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
			mHiddenInputDialog.show();
		}
	}

	/**
	 * Mount is ignored. Unmount and eject close the wait dialog, scanner start opens it and
	 * scanner finish closes it. For example, STARTED then FINISHED leaves no dialog open.
	 */
	private void onReceiveMediaBroadcast(Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// Nothing to do on mount.
		} else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			rebake(true, false);
		} else if(action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			rebake(false, true);
		} else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			rebake(false, false);
		} else if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
			rebake(true, false);
		}
	}

	private float getCalculatedSp(float sp) {
		return Utils.getCalculatedSp(sp, getActivity());
	}

	private float getCalculatedDpToSp(int dp) {
		return Utils.getCalculatedDpToSp(dp, getActivity());
	}

	/**
	 * Delegates to Utils with the current activity, and so depends on the fragment being attached.
	 */
	private int getCalculatedDpToPx(int dp) {
		return Utils.getCalculatedDpToPx(dp, getActivity());
	}

	/**
	 * Binds MediaStore video rows to grid cells. The cursor arrives through QueryHandler, column
	 * indices are cached for each cursor, and thumbnails come from ThumbnailLoader.
	 */
	private class VideoGridViewCursorAdapter extends ResourceCursorAdapter {

		private int						mVideoIdIndex			= -1;
		private int						mNameIndex				= -1;
		private int						mDurationIndex			= -1;
		private int						mModifiedDateIndex		= -1;
		/**
		 * The path filter and sort order below are shared by query and getFilePath, which keeps a
		 * grid position and a looked-up row the same item while the MediaStore is unchanged.
		 */
		private final String			mQueryWhere				= MediaStore.Video.Media.DATA + " LIKE ?";
		/**
		 * Matches paths that contain the recording directory followed by a slash, anywhere in the
		 * path.
		 */
		private final String[]			mQueryWhereArg			= {"%" + Storage.DIRECTORY + "/%"};
		private final String			mQueryOrderBy			= MediaStore.Video.Media.DATE_MODIFIED + " COLLATE LOCALIZED DESC";

		private ThumbnailLoader			mThumbnailLoader		= null;
		private final Context			mContext;
		private final AsyncQueryHandler	mQueryHandler;

		public VideoGridViewCursorAdapter(Context context, int layoutresourceId, Cursor cursor) {
			// The constructor's cursor argument is not passed on; the adapter always starts empty
			// and auto-requery is on.
			super(context, layoutresourceId, null, true);

			mContext			= context;
			mQueryHandler		= new QueryHandler(context.getContentResolver());

			mThumbnailLoader	= new ThumbnailLoader(mContext, new ThumbnailLoader.OnThumbnailLoaderListener() {
				@Override
				public void onLoadThumbnail(Bitmap bitmap, ImageView iv) {
					if(null == iv) {
						return;
					}
					// A null bitmap means loading failed, so the broken-thumbnail image is shown
					// in its place.
					iv.setImageBitmap(null == bitmap ? mThumbnailLoader.getBrokenthumbnail() : bitmap);
				}
			});
		}

		@Override
		public View newView (Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);

			ThumbnailViewHolder vh = (ThumbnailViewHolder)view.getTag();
			if(null == vh) {
				ImageView 		thumbnail;
				ViewGroup.LayoutParams 
								layoutParams;
				TextView 		nameView;
				LinearLayout.LayoutParams 
								nameLayoutParams;
				TextView 		durationView;
				LinearLayout.LayoutParams 
								durationLayoutParams;

				thumbnail = (ImageView)view.findViewById(R.id.video_thumbnail);
				// The item's root layout params, not the thumbnail's, are set to the cell size
				// worked out in initUI.
				layoutParams = view.getLayoutParams();
				layoutParams.width = mThumbnailWidth;
				layoutParams.height = mThumbnailHeight;

				nameView = (TextView)view.findViewById(R.id.video_name);
				if(null != nameView) {
					nameView.setTextSize(getCalculatedDpToSp(12));// 12dp
					nameView.setWidth(getCalculatedDpToPx(144));// 144dp
					nameLayoutParams = (LinearLayout.LayoutParams)nameView.getLayoutParams();
					if(null != nameLayoutParams) {
						nameLayoutParams.setMargins(getCalculatedDpToPx(6), getCalculatedDpToPx(6), getCalculatedDpToPx(6), getCalculatedDpToPx(5));// 6dp 6dp 6dp 5dp
						nameView.setLayoutParams(nameLayoutParams);
					}
				}

				durationView = (TextView)view.findViewById(R.id.video_duration);
				if(null != durationView) {
					durationView.setTextSize(getCalculatedDpToSp(10));// 10dp
					durationView.setWidth(getCalculatedDpToPx(144));// 144dp
					durationLayoutParams = (LinearLayout.LayoutParams)durationView.getLayoutParams();
					if(null != durationLayoutParams) {
						durationLayoutParams.setMargins(getCalculatedDpToPx(6), 0, getCalculatedDpToPx(6), getCalculatedDpToPx(6));// 6dp 0dp 6dp 6dp
						durationView.setLayoutParams(durationLayoutParams);
					}
				}

				vh = new ThumbnailViewHolder(thumbnail, nameView, durationView);
				view.setTag(vh);
			}

			return view;
		}

		@Override
		public void bindView(View view, final Context context, final Cursor cursor) {
			ThumbnailViewHolder vh = (ThumbnailViewHolder)view.getTag();
			if(null == vh || null == cursor) {
				return;
			}

			final Resources resources = context.getResources();
			// Indices are looked up again on every bind, from whatever cursor is passed in.
			getColumnIndices(cursor, resources);

			if(null != vh.getNameView()) {
				TextView nameView = vh.getNameView();
				if(-1 == mNameIndex) {
					nameView.setText("");
				}
				else {
					String name = cursor.getString(mNameIndex);
					nameView.setText(name);
					nameView.setEllipsize(TextUtils.TruncateAt.END);
				}
			}

			if(null != vh.getDurationView()) {
				TextView durationView = vh.getDurationView();
				// A missing duration column or a negative value shows the placeholder "--:--".
				if(-1 == mDurationIndex) {
					durationView.setText("--:--");
				}
				else {
					int durationMs= cursor.getInt(mDurationIndex);
					if(durationMs < 0) {
						durationView.setText("--:--");
					}
					else {
						durationView.setText(convertTimeMsToString(mContext, durationMs));
					}
				}
			}

			int nVideoId = cursor.getInt(mVideoIdIndex);

			ImageView thumbnailView = vh.getThumbnailView();
			if(null != thumbnailView) {
				// The default image goes in first so that a recycled cell does not keep showing
				// the previous video while the loader works.
				thumbnailView.setImageBitmap(mThumbnailLoader.getDefaultThumbnail());

				vh.setVideoId(nVideoId);
				long videoModifiedDate = cursor.getLong(mModifiedDateIndex);
				if(videoModifiedDate != vh.getVideoModifiedDate()) {
					vh.setVideoModifiedDate(videoModifiedDate);
				}

				// The loader works from the holder's id and modified date, which are set just
				// above.
				mThumbnailLoader.loadThumbnail(vh);
			}
		}

		/**
		 * getColumnIndexOrThrow throws when a column is absent, so once a cursor is present the -1
		 * checks in bindView cannot match; with a null cursor the old indices are kept.
		 */
		private void getColumnIndices(final Cursor cursor, final Resources resources) {
			if (null != cursor) {
				mNameIndex			= cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
				mDurationIndex		= cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
				mVideoIdIndex		= cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				mModifiedDateIndex	= cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
			}
		}

		@SuppressLint("DefaultLocale")
		private String convertTimeMsToString(Context context, int durationMs) {
			final int duration	= durationMs / 1000;
			final int h			= duration / 3600;
			final int m			= (duration - h * 3600) / 60;
			final int s			= duration - (h * 3600 + m * 60);
			String durationValue;
			if(h > 0) {
				durationValue = String.format("%d:%02d:%02d", h, m, s);
			}
			else {
				durationValue = String.format("%02d:%02d", m, s);
			}
			return durationValue;
		}

		public void query() {
			final String[] projection = new String[] {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DATE_MODIFIED
			};
			try {
				// Token 0 and a null cookie; the cursor comes back in
				// QueryHandler.onQueryComplete. Failures to start are only logged, which leaves
				// the grid empty.
				mQueryHandler.startQuery(0, null,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
						projection, 
						mQueryWhere, 
						mQueryWhereArg,
						mQueryOrderBy);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "startQuery Error.");
			}
		}

		public void refresh() {
			query();
		}

		/**
		 * Empty body, so the call in onQueryComplete has no effect.
		 */
		public void clear() {
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Indices are refreshed before the cursor is swapped in, so the next bind reads the
			// new column layout.
			getColumnIndices(cursor, null);
			super.changeCursor(cursor);
		}

		/**
		 * Runs a synchronous query on the calling thread with the grid's selection and order,
		 * moves to pos and reads the DATA column; the cursor is closed before returning.
		 */
		public String getFilePath(int pos) {
			if(null == mContext) {
				return null;
			}

			String[] cols = new String[] {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA
			};

			Cursor cursor = null;
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			if(null != uri) {
				try {
					cursor = mContext.getContentResolver().query(uri,
							cols,
							mQueryWhere,
							mQueryWhereArg,
							mQueryOrderBy);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			if(null == cursor) {
				return null;
			}
			// If pos is out of range, the move fails and no path is read.
			boolean moved = cursor.moveToPosition(pos);

			int nIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			String filePath = null;
			if(moved && -1 != nIdx) {
				filePath = cursor.getString(nIdx);
			}

			cursor.close();

			return filePath;
		}

		public void release() {
			if(null != mThumbnailLoader) {
				// Nulling the loader is also the signal QueryHandler uses to reject results that
				// arrive late.
				mThumbnailLoader.release();
				mThumbnailLoader = null;
			}
		}

		@SuppressLint("HandlerLeak")
		private class QueryHandler extends AsyncQueryHandler {

			String TAG = "QueryHandler";

			public QueryHandler(ContentResolver res) {
				super(res);
			}

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				Log.i(TAG, "nQueryComplete");
				// The view was destroyed and the adapter released meanwhile: the cursor is closed
				// instead of installed.
				if(null == mThumbnailLoader) {
					if(null != cursor) {
						cursor.close();
					}
					return;
				}
				clear();
				changeCursor(cursor);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Host callbacks. Every call site checks for null first, so until
	 * setOnVideoListFragmentListener is called, clicks do nothing.
	 */
	public interface OnVideoListFragmentListener {
		void showHelp();
		void showMainMenu();
		void showVideoView(String filePath);
	};

	public void setOnVideoListFragmentListener(OnVideoListFragmentListener videoListFragmentListener) {
		mOnVideoListFragmentListener = videoListFragmentListener;
	}
}
