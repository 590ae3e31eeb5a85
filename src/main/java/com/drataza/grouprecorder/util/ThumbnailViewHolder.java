/*
 * Holds the thumbnail, name and duration views for one list item, plus the id and modified date of
 * the video it currently shows. ThumbnailLoader uses the id and date as the cache key and checks
 * the id again before drawing, so both must be updated when the item is reused.
 */
package com.drataza.grouprecorder.util;

import android.widget.ImageView;
import android.widget.TextView;

public class ThumbnailViewHolder {
	
	private final ImageView mThumbnailView;
	private final TextView mNameView;
	private final TextView mDurationView;
	
	private long mVideoId;
	private long mModifiedDate = 0;
	
	public ThumbnailViewHolder(ImageView thumbnailView, TextView nameView, TextView durationView) 
	{
		mThumbnailView = thumbnailView;
		mNameView = nameView;
		mDurationView = durationView;
		mVideoId = 0;
	}
	
	public ImageView getThumbnailView() 
	{
		return mThumbnailView;
	}
	
	public TextView getNameView() 
	{
		return mNameView;
	}
	
	public TextView getDurationView()
	{
		return mDurationView;
	}
	
	public void setVideoId(long videoId)
	{
		mVideoId = videoId;
	}
	
	public long getVideoId()
	{
		return mVideoId;
	}
	
	public void setVideoModifiedDate(long modified)
	{
		mModifiedDate = modified;
	}
	
	public long getVideoModifiedDate()
	{
		return mModifiedDate;
	}
}
