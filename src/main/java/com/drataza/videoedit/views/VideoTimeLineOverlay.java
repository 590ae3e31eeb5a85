/*
 * Draws a trim-window overlay across a strip of video thumbnails: two draggable cursor bitmaps,
 * dimmed areas outside them, start, end and duration labels, and a play cursor that follows
 * playback progress. init lays out every rectangle from resources and the device width.
 * onTouchEvent moves the cursor rectangles, turns their centres into times through
 * getTimeAtPosition, and isTrimWindowValid rejects windows that are shorter than the minimum or
 * too large for free storage. Each accepted or rejected change is reported to the IVideoPlayback
 * listener as seekTo(start, end, position), so the listener must be set before the first touch. In
 * right-to-left languages the times sent to the listener are mirrored against mDuration, and
 * setVideoDuration supplies the mDuration that scales every conversion between position and time.
 */
package com.drataza.videoedit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.drataza.grouprecorder.R;
import com.drataza.videoedit.IVideoPlayback;
import com.drataza.videoedit.utils.Utils;
import com.drataza.videoeditor.MediaVideoItem;

import java.math.BigDecimal;

public class VideoTimeLineOverlay extends View {

	private static final String TAG = "VideoTimeLineOverlay";
	/**
	 * Supplies the output-size estimate for the storage check; while it is null,
	 * isEnoughStorageAvaiableOnDevice accepts any duration.
	 */
	private MediaVideoItem mMediaVideoItem;

	private Paint mPaintAreaOutsideCursor;
	private Paint mPaintAreaInsideCursor;
	private Paint mPaintTimer;
	private Paint mPaintTrimDuration;
	private Paint mPaintBorder;
	private Paint mPaintSelectedVideoPortion;

	private RectF mRectFBorder;
	private RectF mRectFBorderSelectedVideoPortion;
	private RectF mLeftCursorRectF;
	private RectF mRightCursorRectF;
	private RectF mPlayCursorRectF;

	private Bitmap mBitmapPlayCursor = null;

	/**
	 * NONE means no drag is in progress, and ACTION_MOVE ignores events while the cursor is NONE.
	 */
	private enum CURSOR_TYPE  {NONE, LEFT, RIGHT};
	private CURSOR_TYPE currentCursor;

	private int mCursorHeight;
	private int mCursorWidth;
	private int mTimelineHeight;

	/**
	 * Set to the initial left edges of the cursors at the end of init. They are the outermost
	 * positions a dragged cursor is clamped to, and onDraw uses them as the outer edges of the
	 * dimmed areas.
	 */
	private float mLeftPosMarker = 0, mRightPosMarker = 0;
	/**
	 * The x of the last processed touch event, so each move shifts a cursor by the delta since
	 * that event.
	 */
	private float posX;
	private int mDeviceWidth;

	private long mTrimEndTime;
	private long mTrimStartTime;
	/**
	 * Full video length, in the same units as the trim times; it scales every conversion between
	 * position and time.
	 */
	private long mDuration;
	/**
	 * When mAreaToUpdate equals AREA_SELECTED_VIDEO_PORTION, onDraw draws the play cursor; any
	 * other value, such as CLEAR_PROGRESS or AREA_DEFAULT, skips it.
	 */
	public final static int AREA_SELECTED_VIDEO_PORTION = 0;
	public final static int CLEAR_PROGRESS = 1;

	private int mAreaToUpdate = AREA_DEFAULT;
	public final static int AREA_DEFAULT = -1;

	private IVideoPlayback mVideoPlaybackListner;

	private Bitmap mBitmapLeftCursor= null;
	private Bitmap mBitmapRightCursor= null;

	/**
	 * Free space must exceed twice the estimated output size; for example, a 150 MB estimate needs
	 * more than 300 MB free.
	 */
	private static final long SIZE_LIMIT_MULTIPLIER = 2;

	/**
	 * Duration reported by the playing view; setVideoProgress scales view progress by mDuration /
	 * mVideoViewDuration to get a source time.
	 */
	private long mVideoViewDuration;

	/**
	 * Serves as the left margin of the labels, as the gap between the labels and the border, and
	 * as the x offset of time zero in setVideoProgress.
	 */
	private float mTimerTextPadding = 0;

	/**
	 * Lays out for landscape by default; setMediaVideoItem runs init again with the item's real
	 * display angle.
	 */
	public VideoTimeLineOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, Utils.VIDEO_LANDSCAPE);
	}

	/*
	 * To set up paints, rect objects and look & feel of the Time line
	 */
	public void init(Context context, int videoDisplayAngle) {

		if(Utils.enable_bitmap_debugging) Utils.log(TAG, "-----------------INIT-----Bitmap-----------");

		mPaintSelectedVideoPortion = new Paint();
		mPaintSelectedVideoPortion.setColor(Color.argb(127, 0, 155, 0));

		mPaintAreaOutsideCursor = new Paint();
		mPaintAreaInsideCursor = new Paint();
		mPaintBorder = new Paint();

		// The black at alpha 166 dims the trimmed-away parts, and the inside paint at alpha 0
		// leaves the kept part untouched.
		mPaintAreaOutsideCursor.setColor(Color.argb(166, 0, 0, 0));
		mPaintAreaInsideCursor.setColor(Color.argb(0, 255 , 255, 255));
		mPaintBorder.setColor(Color.argb(0, 240, 175, 40));

		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setStrokeWidth(2);

		mPaintTimer = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaintTimer.setTextSize(getResources().getDimension(R.dimen.text_size_timer));
		mPaintTimer.setColor(Color.argb(216, 255, 255, 255));

		mPaintTrimDuration = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaintTrimDuration.setColor(Color.argb(216, 255, 255, 255));
		mPaintTrimDuration.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintTrimDuration.setTextSize(getResources().getDimension(R.dimen.text_size_trim_duration));

		mDeviceWidth = Utils.getDeviceWidth(context);

		// The cursor bitmaps are loaded once. Like the play cursor, cleanUp recycles them and
		// nulls the fields, so a later init loads them again.
		if(mBitmapLeftCursor == null) {
			mBitmapLeftCursor = Utils.getBitmap(context, R.drawable.left_cursor);
			if(Utils.enable_bitmap_debugging) Utils.log(TAG, "init Bitmap created mBitmapLeftCursor "+mBitmapLeftCursor);
		}

		if(mBitmapRightCursor == null) {
			mBitmapRightCursor = Utils.getBitmap(context, R.drawable.right_cursor);
			if(Utils.enable_bitmap_debugging) Utils.log(TAG, "init Bitmap created mBitmapRightCursor "+mBitmapRightCursor);
		}

		if(mBitmapPlayCursor == null) {
			mBitmapPlayCursor = Utils.getBitmap(context, R.drawable.ic_play_cursor);
			if(Utils.enable_bitmap_debugging) Utils.log(TAG, "init Bitmap created mBitmapPlayCursor 0 "+mBitmapPlayCursor);
			// Replaced by a copy scaled to the configured play-cursor size; onDraw and
			// setVideoProgress use its width to centre it on the progress edge.
			mBitmapPlayCursor = Bitmap.createScaledBitmap(mBitmapPlayCursor, 
					Utils.getPlayCursorWidth(getContext()), Utils.getPlayCursorHeight(getContext()), false);
			if(Utils.enable_bitmap_debugging) Utils.log(TAG, "init Bitmap created mBitmapPlayCursor "+mBitmapPlayCursor);
		}

		// New rectangles on every init, so any cursor positions set by dragging return to the
		// initial layout.
		mLeftCursorRectF = new RectF();
		mRightCursorRectF = new RectF();
		mPlayCursorRectF = new RectF();

		mRectFBorder = new RectF();
		mRectFBorderSelectedVideoPortion = new RectF();

		mTimelineHeight = Utils.getVideoTimeLineHeight(getContext())*2;
		mCursorWidth = Utils.getCursorWidth(getContext());
		mCursorHeight = Utils.getCursorHeight(getContext());

		mRectFBorder.left = 0;

		// The thumbnail strip sits at a different top padding for portrait and landscape, and the
		// cursors and play cursor take their top from this border.
		if(videoDisplayAngle == Utils.VIDEO_PORTRAIT)
			mRectFBorder.top = getResources().getDimension(R.dimen.thumbnail_layout_padding_top_portrait);
		else
			mRectFBorder.top = getResources().getDimension(R.dimen.thumbnail_layout_padding_top_landscape);

		mTimerTextPadding = getResources().getDimension(R.dimen.timer_text_padding);

		mRectFBorder.right = mDeviceWidth;
		mRectFBorder.bottom = mRectFBorder.top + Utils.getThumbnailHeight(context);

		// Inside a VideoThumbnailLayout, the left cursor is centred at timer_text_padding, which
		// is time zero in getTimeAtPosition, and the right cursor is one thumbnail-layout width
		// further. Otherwise each cursor is inset half a cursor from its screen edge; for example,
		// a 40 px cursor on a 1080 px screen gives left edges at 20 and 1020. During the
		// constructor the view has no parent yet, so that first call takes the else branch.
		if(getParent() instanceof VideoThumbnailLayout) {

			mLeftCursorRectF.left = getResources().getDimension(R.dimen.timer_text_padding) - mCursorWidth/2;
			mRightCursorRectF.left =  mLeftCursorRectF.left +getResources().getDimension(R.dimen.thumnail_layout_width);
		
		}else {
			mLeftCursorRectF.left = mCursorWidth/2;
			mRightCursorRectF.left = mDeviceWidth - mCursorWidth - mCursorWidth/2;
		}
		mLeftCursorRectF.right = mLeftCursorRectF.left+mCursorWidth;
		mLeftCursorRectF.top = mRectFBorder.top;
		mLeftCursorRectF.bottom = mLeftCursorRectF.top + mCursorHeight;

		mRightCursorRectF.top = mRectFBorder.top;
		mRightCursorRectF.right = mRightCursorRectF.left+mCursorWidth;
		mRightCursorRectF.bottom = mRightCursorRectF.top + mCursorHeight;

		mRectFBorderSelectedVideoPortion.top  = mRectFBorder.top;
		mRectFBorderSelectedVideoPortion.bottom  = mRectFBorder.bottom;

		// The play cursor extends beyond the border by play_cursor_top_bottom_extn at both top and
		// bottom.
		mPlayCursorRectF.top = mRectFBorder.top - getResources().getDimension(R.dimen.play_cursor_top_bottom_extn);
		mPlayCursorRectF.bottom = mRectFBorder.bottom + getResources().getDimension(R.dimen.play_cursor_top_bottom_extn); 

		// Taken after both layouts are final, so the markers match whichever branch placed the
		// cursors.
		mLeftPosMarker = mLeftCursorRectF.left;
		mRightPosMarker = mRightCursorRectF.left;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/* Selected Video Portion */
		if(mAreaToUpdate == AREA_SELECTED_VIDEO_PORTION) {
			// Centres the play cursor on the right edge of the selected portion, which
			// setVideoProgress sets to the current playback x.
			mPlayCursorRectF.left = mRectFBorderSelectedVideoPortion.right-mBitmapPlayCursor.getWidth()/2;
			mPlayCursorRectF.right = mPlayCursorRectF.left + mBitmapPlayCursor.getWidth();

			// When that centre falls left of the left cursor's centre, the rectangle is moved to
			// that centre and nothing is drawn in this frame.
			if((mPlayCursorRectF.left+(mBitmapPlayCursor.getWidth()/2)   < mLeftCursorRectF.left+(mLeftCursorRectF.width()/2))) {
				mPlayCursorRectF.left = mLeftCursorRectF.left+ (mLeftCursorRectF.width()/2);
				mPlayCursorRectF.right = mPlayCursorRectF.left + mBitmapPlayCursor.getWidth();
			}else {
				canvas.drawBitmap(mBitmapPlayCursor, null, mPlayCursorRectF,null);
			}
		}

		/* Dark background on left side of Left Cursor */
		canvas.drawRect(mLeftPosMarker+ (mCursorWidth/2)-4, mRectFBorder.top, 
				mLeftCursorRectF.right - (mCursorWidth/2), mRectFBorder.bottom, mPaintAreaOutsideCursor);

		/* Dark background on Right side of Right Cursor */
		canvas.drawRect(mRightCursorRectF.left+ (mCursorWidth/2), mRectFBorder.top, 
				(mRightPosMarker + (mCursorWidth/2))+3, mRectFBorder.bottom, mPaintAreaOutsideCursor);

		/* Center Part between Left and right cursors */
		canvas.drawRect(mLeftCursorRectF.right , mRectFBorder.top , mRightCursorRectF.left, 
				mRectFBorder.top , mPaintAreaInsideCursor);

		canvas.drawRect(mRectFBorder, mPaintBorder);

		// Drawn after the dimmed rectangles, so the cursors appear on top of them.
		canvas.drawBitmap(mBitmapLeftCursor, null, mLeftCursorRectF, null); 
		canvas.drawBitmap(mBitmapRightCursor, null, mRightCursorRectF, null); 

		drawTimeTexts(canvas);

		super.onDraw(canvas);
	}

	/**
	 * Labels sit on a baseline mTimerTextPadding above the border. In right-to-left languages the
	 * end time goes on the left because the timeline is mirrored. The middle label comes from the
	 * two formatted strings, not from the raw times.
	 */
	private void drawTimeTexts(Canvas canvas) {

		String timeStart = Utils.getShortDurationString((int) mTrimStartTime);
		String timeEnd = Utils.getShortDurationString((int) mTrimEndTime);

		if (Utils.isDeviceLanguageReverse()) {

			/* Trim End Time */
			//LEFT
			canvas.drawText(timeEnd, mTimerTextPadding,  mRectFBorder.top-mTimerTextPadding, mPaintTimer);

			/* Trim Start Time */
			//RIGHT
			canvas.drawText(timeStart, mDeviceWidth-mTimerTextPadding-mPaintTimer.measureText(timeStart), mRectFBorder.top-mTimerTextPadding, mPaintTimer);

		} else {

			/* Trim Start Time */
			//LEFT
			canvas.drawText(timeStart, mTimerTextPadding,  mRectFBorder.top-mTimerTextPadding, mPaintTimer);

			/* Trim End Time */
			//RIGHT
			canvas.drawText(timeEnd, mDeviceWidth-mTimerTextPadding-mPaintTimer.measureText(timeEnd), mRectFBorder.top-mTimerTextPadding, mPaintTimer);
		}

		/* Get the difference between the two timestamps */
		String timeTrimDuration = Utils.getFinalDurationString(timeEnd, timeStart);
		//MIDDLE
		canvas.drawText(timeTrimDuration, 
				(mDeviceWidth-mPaintTrimDuration.measureText(timeTrimDuration))/2, mRectFBorder.top-mTimerTextPadding, mPaintTrimDuration);
	}

	/**
	 * Stores the times and triggers a redraw of the labels only; the cursor rectangles do not
	 * move.
	 */
	public void setTrimWindow(long startTime, long endTime) {
		Log.d("Overlay","------- Start time: "+startTime);
		Log.d("Overlay","------- End time: "+endTime);
		mTrimStartTime = startTime;
		mTrimEndTime = endTime;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event, so this view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		switch(event.getAction()) {
		case (MotionEvent.ACTION_DOWN) :
			// A hit test on the padded cursor areas decides which cursor, if any, this gesture
			// drags.
			currentCursor = getSelectedCursor(event.getX(), event.getY());
			if(currentCursor != CURSOR_TYPE.NONE) {
				// Hides the play cursor for the duration of the drag.
				mAreaToUpdate = AREA_DEFAULT; //Don't show the selected video portion
				invalidate();
				mVideoPlaybackListner.pauseVideo();
				switch(currentCursor) {
				case LEFT:
					if(Utils.isDeviceLanguageReverse()) {
						// Mirrors the window for right-to-left layouts. For example, mDuration
						// 60000 with start 5000 and end 20000 gives 40000 to 55000. On screen the
						// left cursor is the later edge, so the seek position is revEndTime.
						long revStartTime = mDuration - mTrimEndTime;
						long revEndTime = mDuration - mTrimStartTime;
						Log.d(TAG,"------------- Left revStartTime: "+revStartTime);
						Log.d(TAG,"------------- Left revEndTime: "+revEndTime);
						mVideoPlaybackListner.seekTo(revStartTime, revEndTime, revEndTime);
					}else {
						// The third argument is the time under the grabbed cursor, so the preview
						// shows that edge.
						mVideoPlaybackListner.seekTo(mTrimStartTime,mTrimEndTime, mTrimStartTime);
					}

					break;
				case RIGHT:
					if(Utils.isDeviceLanguageReverse()) {
						long revStartTime = mDuration - mTrimEndTime;
						long revEndTime = mDuration - mTrimStartTime;
						Log.d(TAG,"------------- RIght revStartTime: "+revStartTime);
						Log.d(TAG,"------------- RIght revEndTime: "+revEndTime);
						mVideoPlaybackListner.seekTo(revStartTime, revEndTime, revStartTime);
					}else {
						mVideoPlaybackListner.seekTo(mTrimStartTime,mTrimEndTime,mTrimEndTime);
					}

					// The listener is told about right-cursor changes only; there is no matching
					// call for the left cursor.
					mVideoPlaybackListner.rightCursorPositionModified(true);
					break;
				}
				// Baseline for the first ACTION_MOVE delta.
				posX = event.getX();
			}
			break;
		case (MotionEvent.ACTION_UP) :
			// Starts as the time under the released cursor, so playback resumes at the edge that
			// was dragged.
			float position = 0;
			switch(currentCursor) {
			case LEFT:
				position = mTrimStartTime;
				break;
			case RIGHT:
				position = mTrimEndTime;
				break;
			}
			if(mVideoPlaybackListner != null && currentCursor != CURSOR_TYPE.NONE) {

				if(Utils.isDeviceLanguageReverse()) {
					long revStartTime = mDuration - mTrimEndTime;
					long revEndTime = mDuration - mTrimStartTime;

					switch(currentCursor) {

					case LEFT:
						position = revEndTime;
						break;
					case RIGHT:
						position = revStartTime;
						break;
					}

					Log.d(TAG,"------------- Up revStartTime: "+revStartTime);
					Log.d(TAG,"------------- Up revEndTime: "+revEndTime);
					Log.d(TAG,"------------- Position: "+position);
					mVideoPlaybackListner.seekTo(revStartTime, revEndTime , position);
				}else {
					mVideoPlaybackListner.seekTo(mTrimStartTime, 
							mTrimEndTime, position);
				}
			}

			// Ends the drag, so later moves are ignored until the next ACTION_DOWN.
			currentCursor = CURSOR_TYPE.NONE;
			break;
		case (MotionEvent.ACTION_MOVE) :
			if(currentCursor != CURSOR_TYPE.NONE) {

				/* "currentCursor" may change if user swap cursors during touch event.*/
				if(currentCursor == CURSOR_TYPE.RIGHT) {
					// Checks the window the move would produce before applying it. If it fails,
					// isTrimWindowValid seeks back to the stored window and sets currentCursor to
					// NONE, which ends the drag.
					if(!isTrimWindowValid(
							mRightCursorRectF.left+ (mCursorWidth/2) + (event.getX()-posX),
							mLeftCursorRectF.right - (mCursorWidth/2) )) {
						break;
					}
					// The finger has passed onto the left cursor, so the drag is handed to LEFT
					// without moving anything in this event.
					if(event.getX() <= mLeftCursorRectF.right ) {
						/* If user touched after Cursor is on other cursor */
						currentCursor = CURSOR_TYPE.LEFT;
						break;
					}
					// When the cursors overlap, the right cursor is pushed a quarter cursor width
					// past the left one and the drag switches to LEFT.
					if(mRightCursorRectF.left <= mLeftCursorRectF.right) {
						/* If user revert back then previously the right cursor was on left cursor */
						mRightCursorRectF.left = mLeftCursorRectF.right+(mCursorWidth/4);
						currentCursor = CURSOR_TYPE.LEFT;
					} else 
						mRightCursorRectF.left += event.getX()-posX;

					// Clamps to the right cursor's initial position, the outer limit of the strip.
					if(mRightCursorRectF.left>mRightPosMarker) {
						mRightCursorRectF.left=mRightPosMarker;
					}
					mRightCursorRectF.right = mRightCursorRectF.left+mCursorWidth;

				} else if(currentCursor == CURSOR_TYPE.LEFT) {
					// Same check for the left cursor, with the shift applied to its centre
					// instead.
					if(!isTrimWindowValid(
							mRightCursorRectF.left+(mCursorWidth/2),
							mLeftCursorRectF.right - (mCursorWidth/2) + (event.getX()-posX)
							)) {
						break;
					}
					if(event.getX() >= mRightCursorRectF.left) {
						/* If user touched after Cursor is on other cursor */
						currentCursor = CURSOR_TYPE.RIGHT;
						break;
					}
					if(mLeftCursorRectF.right >= mRightCursorRectF.left) {
						/* If user revert back then previously the right cursor was on left cursor */
						mLeftCursorRectF.left = mLeftCursorRectF.left - (mCursorWidth/4);
						currentCursor = CURSOR_TYPE.RIGHT;
					}else 
						mLeftCursorRectF.left += event.getX()-posX;

					// Clamps to the left cursor's initial position.
					if(mLeftCursorRectF.left < mLeftPosMarker) {
						mLeftCursorRectF.left=mLeftPosMarker;
					}
					mLeftCursorRectF.right = mLeftCursorRectF.left+mCursorWidth;
				}
				// The cursor centres become the new end and start times; the arguments are in
				// right-then-left order.
				updateTrimWindow(
						mRightCursorRectF.left+(mCursorWidth/2),
						mLeftCursorRectF.right - (mCursorWidth/2) 
						);
				invalidate();
				// The early breaks above skip this line, so after them the next delta is measured
				// from an older x.
				posX = event.getX();
			}	
			break;
		}
		return true;
	}

	/**
	 * Estimates the output size for the duration and compares twice that size with the free
	 * megabytes on external storage. On a shortfall it shows the listener's low-storage alert and
	 * returns false.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean isEnoughStorageAvaiableOnDevice(long timeDuration) {
		if(mMediaVideoItem == null)
			return true;

		long sizeMB = mMediaVideoItem.getOutputFileSize(timeDuration);
		StatFs externalStatFs = null;
		externalStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

		long externalAvail;

		// Before API 18 only the int getters exist, so one is widened to long before multiplying.
		// For example, 4096-byte blocks times 1,000,000 blocks is 4.096e9, more than an int holds,
		// and dividing by 1048576 gives 3906 MB.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			externalAvail = ((long)externalStatFs.getBlockSize() * externalStatFs.getAvailableBlocks())/( 1024 * 1024 );
		}else{
			externalAvail = (externalStatFs.getBlockSizeLong() * externalStatFs.getAvailableBlocksLong())/( 1024 * 1024 );    
		}
		if(sizeMB*SIZE_LIMIT_MULTIPLIER > externalAvail) {

			mVideoPlaybackListner.showLowStorageAlert(sizeMB*SIZE_LIMIT_MULTIPLIER);
			return false;
		}
		return true;
	}


	/**
	 * Goes through Float.toString so the decimal text is rounded rather than the binary value; for
	 * example, 2.345f gives "2.345", which becomes 2.35 under HALF_UP.
	 */
	private static BigDecimal round(float d, int decimal_places) {
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimal_places, BigDecimal.ROUND_HALF_UP);
		return bd;
	}



	/*
	 * Calculates the horizontal pixel position for a time stamp
	 */
	private float getWidthForTimeStamp(long timestamp) {
		/* 
		 * (Screen Width - 2 * Seekbar Thumb Width) is Actual Seekbar length to be considered
		 * time stamp is selected to be displayed at that length
		 */
		return ((mDeviceWidth - 2*mCursorWidth)*timestamp/mDuration);
	}


	/**
	 * Writes both times only when the window is valid, so a rejected move leaves the stored window
	 * as it was.
	 */
	private void updateTrimWindow(float right , float left) {
		if(isTrimWindowValid(right, left )) {
			updateTrimEndTime(right);
			updateTrimStartTime(left);
		}
	}

	/**
	 * The storage check is evaluated first, so a low-storage alert can appear even when the
	 * duration is also too short. On failure, the listener is sent back to the stored window and
	 * the drag is cancelled.
	 */
	private boolean isTrimWindowValid(float right, float left) {

		long updatedTrimEndTime = getTimeAtPosition(right);
		long updatedTrimStartTime = getTimeAtPosition(left);

		long updatedTrimDuration = updatedTrimEndTime - updatedTrimStartTime;
		Utils.log(TAG,"isTrimWindowValid");
		if(
				isEnoughStorageAvaiableOnDevice(updatedTrimDuration) && 
				(
						updatedTrimDuration >= Utils.MINIMUM_TRIM_DURATION ) 
						){
			return true;
		}else {
			if(Utils.isDeviceLanguageReverse()) {
				long revStartTime = mDuration - mTrimEndTime;
				long revEndTime = mDuration - mTrimStartTime;
				mVideoPlaybackListner.seekTo(revStartTime, revEndTime ,revEndTime );
			}else {
				mVideoPlaybackListner.seekTo(mTrimStartTime, mTrimEndTime, mTrimStartTime);
			}
			currentCursor = CURSOR_TYPE.NONE;
		}
		return false;
	}

	public void setVideoPlaybackListener(IVideoPlayback videoPlaybackListener) {
		mVideoPlaybackListner = videoPlaybackListener;
	}

	//For both cursor pan/move/tilt
	private void updateTrimStartTime(float left) {
		mTrimStartTime = getTimeAtPosition(left);
	}

	private void updateTrimEndTime(float right) {
		mTrimEndTime = getTimeAtPosition(right);
	}

	/**
	 * Measures x from timer_text_padding and scales it over the whole strip (thumbnail width times
	 * THUMBNAIL_COUNT). For example, with padding 20, a 100 px thumbnail, 10 thumbnails and
	 * mDuration 60000, x = 520 gives 500 * 60000 / 1000 = 30000. An x left of the padding gives a
	 * negative time.
	 */
	private long getTimeAtPosition(float xpoint) {
		float pt = xpoint - getResources().getDimension(R.dimen.timer_text_padding);
		return (long) ((pt*mDuration) /(Utils.getThumbnailWidth(getContext())*Utils.THUMBNAIL_COUNT));
	}

	/**
	 * @param x x-cordinate of touch event
	 * @param y y-cordinate of touch event
	 * @return Selected marker/cursor
	 */
	private CURSOR_TYPE getSelectedCursor(float x, float y) {
		// The 40-pixel touch margin is in raw pixels. The left cursor is tested first, so where
		// the two padded areas overlap, LEFT wins.
		CURSOR_TYPE selectedCursor = CURSOR_TYPE.NONE;
		final int CURSOR_PADDING_FOR_TOUCH = 40;
		if ( x>= mLeftCursorRectF.left-CURSOR_PADDING_FOR_TOUCH &&
				x<=(mLeftCursorRectF.right+CURSOR_PADDING_FOR_TOUCH) &&
				y>= mLeftCursorRectF.top-CURSOR_PADDING_FOR_TOUCH 
				&& 
				y<=(mLeftCursorRectF.bottom+CURSOR_PADDING_FOR_TOUCH )) {
			selectedCursor = CURSOR_TYPE.LEFT;
		}
		else 	if ( x>= mRightCursorRectF.left-CURSOR_PADDING_FOR_TOUCH 
				&& 
				x<=(mRightCursorRectF.right+CURSOR_PADDING_FOR_TOUCH) 
				&& 
				y>= mRightCursorRectF.top-CURSOR_PADDING_FOR_TOUCH 
				&& 
				y<=(mRightCursorRectF.bottom +CURSOR_PADDING_FOR_TOUCH  )) {
			selectedCursor = CURSOR_TYPE.RIGHT;
		}
		return selectedCursor;
	}

	/**
	 * Does not trigger a redraw; the value takes effect on the next onDraw.
	 */
	public void setAreaToUpdate(int areaToUpdate) {
		mAreaToUpdate = areaToUpdate;
	}

	public void setVideoDuration(long videoDuration, long videoViewDuration) {
		mDuration = videoDuration;
		mVideoViewDuration = videoViewDuration;
	}

	/**
	 * Maps view progress to source time and then to x. For example, progress 5000 with mDuration
	 * 60000 and mVideoViewDuration 30000 gives 10000; with a 1000 px layout width and padding 20
	 * that is 186.67. A position beyond the far cursor's centre returns without a redraw, and in
	 * right-to-left layouts the position is measured from the right.
	 */
	public void setVideoProgress(long videoViewOutputProgress) {

		try {
			// Requires all three values to be above 1 before dividing; when the guard fails, the
			// view is still redrawn with the previous portion.
			if(videoViewOutputProgress  > 1 && mDuration > 1 && mVideoViewDuration > 1) {
				long videoProgressMs = (videoViewOutputProgress*mDuration)/mVideoViewDuration;
				float progressLeft;
				float progressRight;
				if(mBitmapPlayCursor == null) {
					return;
				}
				if (Utils.isDeviceLanguageReverse()) {
					progressLeft = mRightCursorRectF.left - (mCursorWidth/2) - mBitmapPlayCursor.getWidth()/2;
					progressRight =  ((mDuration-videoProgressMs)*getResources().getDimension(R.dimen.thumnail_layout_width))/mDuration + mTimerTextPadding;
					if(progressRight < mLeftCursorRectF.right - (mCursorWidth/2))
						return;
				}else {
					progressLeft = mLeftCursorRectF.right - (mCursorWidth/2) - mBitmapPlayCursor.getWidth()/2;
					progressRight =  (videoProgressMs*getResources().getDimension(R.dimen.thumnail_layout_width))/mDuration + mTimerTextPadding;
					if(progressRight > mRightCursorRectF.left + (mCursorWidth/2))
						return;
				}

				mRectFBorderSelectedVideoPortion.left = progressLeft;
				mRectFBorderSelectedVideoPortion.right = progressRight;
			}
			invalidate();
		} catch(ArithmeticException a ) {
			a.printStackTrace();
		}
	}

	/**
	 * The item must be non-null, because its display angle is read at once. The re-init also
	 * resets both cursors to their initial positions.
	 */
	public void setMediaVideoItem(MediaVideoItem mediaVideoItem) {
		mMediaVideoItem = mediaVideoItem;
		init(getContext(), mMediaVideoItem.getDisplayAngle());
	}

	/**
	 * Releases the bitmaps, the listener and the item. The view must not draw or take touches
	 * again until setMediaVideoItem or init has reloaded the bitmaps and a listener is set.
	 */
	public void cleanUp() {
		if(mBitmapPlayCursor != null && !mBitmapPlayCursor.isRecycled()) {
			mBitmapPlayCursor.recycle();
			mBitmapPlayCursor = null;
		}

		if(mVideoPlaybackListner != null) {
			mVideoPlaybackListner=null;
		}

		if(mBitmapLeftCursor != null && !mBitmapLeftCursor.isRecycled()) {
			mBitmapLeftCursor.recycle();
			if(Utils.enable_bitmap_debugging) Utils.log(TAG, "cleanUp Bitmap RECYCLE mBitmapLeftCursor "+mBitmapLeftCursor);
			mBitmapLeftCursor = null;
		}
		if(mBitmapRightCursor != null && !mBitmapRightCursor.isRecycled()) {
			mBitmapRightCursor.recycle();
			if(Utils.enable_bitmap_debugging) Utils.log(TAG, "cleanUp Bitmap RECYCLE mBitmapRightCursor "+mBitmapRightCursor);
			mBitmapRightCursor = null;
		}
		mMediaVideoItem = null;
	}
}
