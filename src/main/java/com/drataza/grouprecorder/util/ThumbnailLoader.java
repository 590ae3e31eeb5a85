/*
 * Loads video thumbnails from MediaStore on one background thread and delivers them to a listener
 * on the thread that built the loader. A request first checks the cache by video id and modified
 * date. A hit calls the listener at once; a miss queues the view holder and starts a worker if the
 * queue had been empty. The worker drains the queue, caches each bitmap and posts it through the
 * handler, where PostRunnable drops it if the holder now shows another video.
 */
package com.drataza.grouprecorder.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.drataza.grouprecorder.R;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader
{
	private final String TAG = ThumbnailLoader.class.getSimpleName();
	
	private ThumbnailCache			mThumbnailCache			= null;
	private LinkedList<ThumbnailViewHolder> mQueue					= null;
	private ExecutorService			mExecutor				= null;
	/**
	 * Made without a Looper argument, so it posts to the Looper of the thread that constructs the
	 * loader, and that thread must have one.
	 */
	private Handler					mHandler				= new Handler();
	
	private Bitmap					BROKEN_THUMBNAIL		= null;
	private Bitmap					DEFAULT_THUMBNAIL		= null;
	
	public static final int			TARGET_SIZE_MICRO_THUMBNAIL	= 96;
	
	private ContentResolver	mContentResolver		= null;
	
	private OnThumbnailLoaderListener			mOnThumbnailLoaderListener	= null;
	
	public interface OnThumbnailLoaderListener
	{
		void onLoadThumbnail(Bitmap thumbnail, ImageView thumbnailView);
	}
	
	private class PostRunnable implements Runnable
	{
		private final long mVideoId;
		private final Bitmap				mBitmap;
		private final ThumbnailViewHolder mViewHolder;
		
		public PostRunnable(long videoId, Bitmap bitmap, ThumbnailViewHolder viewholder)
		{
			mVideoId = videoId;
			mBitmap = bitmap;
			mViewHolder = viewholder;
		}
		
		@Override
		public void run()
		{
			// skip if the holder has been reused for another video meanwhile
			if(mVideoId == mViewHolder.getVideoId())
			{
				mOnThumbnailLoaderListener.onLoadThumbnail(mBitmap, mViewHolder.getThumbnailView());
			}
		}
	}

	public ThumbnailLoader(Context ctx, OnThumbnailLoaderListener listener)
	{
		// With a null ctx every field but the handler stays null, so loadThumbnail needs a loader
		// built from a real Context.
		if(ctx != null)
		{
			mThumbnailCache = ThumbnailCache.getInstance();
			mQueue = new LinkedList<ThumbnailViewHolder>();
			mExecutor = Executors.newSingleThreadExecutor();
			
			mContentResolver = ctx.getContentResolver();
			mOnThumbnailLoaderListener = listener;
			
			Resources res = ctx.getResources();
			BROKEN_THUMBNAIL = BitmapFactory.decodeResource(res, R.drawable.video_no_default_image);
			DEFAULT_THUMBNAIL = BitmapFactory.decodeResource(res, R.drawable.main_list_grid_normal);
		}
	}

	public void loadThumbnail(ThumbnailViewHolder thumbnailViewHolder)
	{
		String videoId = String.valueOf(thumbnailViewHolder.getVideoId());

		Bitmap thumbnail = mThumbnailCache.get(videoId, thumbnailViewHolder.getVideoModifiedDate());
		if(thumbnail == null)
		{
			boolean shouldAdd = true;
			synchronized (mQueue) {
				for(ThumbnailViewHolder viewHolder : mQueue) {
					// ThumbnailViewHolder does not override equals, so this matches only the same
					// holder object, which keeps a waiting holder from being queued twice.
					if(viewHolder.equals(thumbnailViewHolder)) {
						shouldAdd = false;
						break;
					}
				}
				
				if(shouldAdd) {
					mQueue.add(thumbnailViewHolder);
					// start a worker only when the queue was empty before
					if(mQueue.size() == 1) {
						// A running worker keeps taking entries until the queue is empty, so a
						// second task would find nothing to do. The single-thread executor also
						// runs tasks one after another.
						Runnable loadTask = new Runnable() {
							@Override
							public void run() {
								loadThumbnail();
							}
						};
						
						mExecutor.execute(loadTask);
					}
				}
			}		
		}
		else
		{
			if(mOnThumbnailLoaderListener != null)
			{
				mOnThumbnailLoaderListener.onLoadThumbnail(thumbnail, thumbnailViewHolder.getThumbnailView());
			}
		}
	}

	private void loadThumbnail()
	{
		while(true)
		{
			long videoId			= 0;
			ThumbnailViewHolder viewHolder 	= null;
			long modifiedDate		= 0;
		
			synchronized (mQueue)
			{
				if(mQueue.size() > 0)
				{
					// The id and date are copied under the lock because the holder may be given a
					// new video on the UI thread while the fetch below runs, and the cache entry
					// is keyed by these copies.
					viewHolder 		= mQueue.remove();
					videoId			= viewHolder.getVideoId();
					modifiedDate	= viewHolder.getVideoModifiedDate();
				}
				else
				{
					// queue drained
					break;
				}
			}

			// Runs outside the lock so new requests can be queued while it blocks. A null result
			// becomes the broken-image bitmap, which is cached like any other.
			Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);

			if(bm == null) {
				bm = BROKEN_THUMBNAIL;
			}

			// release() may clear the fields on the UI thread meanwhile, so each is read once.
			ThumbnailCache thumbnailCache = mThumbnailCache;
			if(thumbnailCache != null) {
				thumbnailCache.put(String.valueOf(videoId), bm, modifiedDate);
			}

			Handler handler = mHandler;
			if(mOnThumbnailLoaderListener != null && handler != null) {
				handler.post(new PostRunnable(videoId, bm, viewHolder));
			}
		}
	}

	public Bitmap getDefaultThumbnail()
	{
		return DEFAULT_THUMBNAIL;
	}

	public Bitmap getBrokenthumbnail()
	{
		return BROKEN_THUMBNAIL;
	}

	/**
	 * The executor is shut down here, so its thread ends; work already queued still runs and then
	 * sees a null cache and handler and skips them.
	 */
	public void release()
	{
		if(mExecutor != null)
		{
			mExecutor.shutdown();
		}

		if(mThumbnailCache != null)
		{
			mThumbnailCache.release();
			mThumbnailCache = null;
		}

		if(mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

}
