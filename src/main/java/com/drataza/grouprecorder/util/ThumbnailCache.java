/*
 * Keeps up to ten thumbnail bitmaps keyed by string, each tagged with the modified date it was
 * made for, and returns a bitmap only while the caller's date still matches. Every access goes
 * through one lock. After release, gets return null and puts and removes do nothing. getInstance
 * builds a new cache on each call, so separate instances share nothing.
 */
package com.drataza.grouprecorder.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ThumbnailCache
{
	private final int	MAX					= 10;

	private LruCache<String, CacheData> mLruCache			= null;
	private final Object				mLruCacheLock		= new Object();

	private class CacheData
	{
		private Bitmap mBitmap = null;
		private Long	mModifiedDate	= null;

		public CacheData(Bitmap bitmap, long modifiedDate)
		{
			mBitmap = bitmap;
			mModifiedDate = modifiedDate;
		}

		public Bitmap getBitmap()
		{
			return mBitmap;
		}

		public Long getModifiedDate()
		{
			return mModifiedDate;
		}

		public void release()
		{
			if(mBitmap != null)
			{
				mBitmap.recycle();
				mBitmap = null;
			}
		}
	}

	public static ThumbnailCache getInstance()
	{
		return new ThumbnailCache();
	}

	private ThumbnailCache() {
		synchronized (mLruCacheLock) {
			// No size function is given, so LruCache counts entries and MAX means ten bitmaps.
			mLruCache = new LruCache<String, CacheData>(MAX);
		}
	}

	public Bitmap get(String key, long modified)
	{
		synchronized (mLruCacheLock) {
			if(mLruCache != null)
			{
				CacheData data = mLruCache.get(key);
				if(data != null)
				{
					long dataModifiedDate = data.getModifiedDate();
					// On a mismatch the entry is dropped and its bitmap recycled, so no caller may
					// draw that bitmap afterwards.
					if(modified == dataModifiedDate)
					{
						return data.getBitmap();
					}
					else
					{
						// when modified dates are different, evict cached data
						mLruCache.remove(key);
						data.release();
					}
				}
			}
		}
		return null;
	}

	public void put(String key, Bitmap bm, long modified)
	{
		synchronized (mLruCacheLock) {
			if(mLruCache != null)
			{
				mLruCache.put(key, new CacheData(bm, modified));
			}
		}
	}

	public void remove(String key)
	{
		synchronized (mLruCacheLock) {
			if(mLruCache != null)
			{
				mLruCache.remove(key);
			}
		}
	}

	public void release()
	{
		synchronized (mLruCacheLock) {
			if(mLruCache != null)
			{
				mLruCache = null;
			}
		}
	}

}
