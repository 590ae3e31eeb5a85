/*
 * Reports free space in a recording folder under the public DCIM directory, checks whether a media
 * file has a video track, and deletes files quietly. getFreeBytes creates the folder when needed
 * and reports failure as a negative code, so callers must check the sign before treating the
 * result as a byte count.
 */
package com.drataza.lvgr;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class LVStorage {
	/**
	 * Resolved once at class load, so recordingDir keeps the path seen at that moment.
	 */
	private static String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	public static final String recordingDir = dcimDir + "/GroupRecorder";
	public static long getFreeBytes() {
		String status = Environment.getExternalStorageState();
		Log.d("LVStorage", "External storage state=" + status);
		// Failure codes: -2 while the media is being checked, -1 when storage is not mounted or
		// the folder is not a writable directory, -3 when StatFs throws.
		if (Environment.MEDIA_CHECKING.equals(status)) {
			return -2L;
		}
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			return -1L;
		}
		File baseDir = new File(recordingDir);
		baseDir.mkdirs();
		if ((!baseDir.isDirectory()) || (!baseDir.canWrite())) {
			return -1L;
		}
		try {
			StatFs stat = new StatFs(recordingDir);
			// Available blocks times block size; for example, 1000 free blocks of 4096 bytes give
			// 4,096,000.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			Log.i("LVStorage", "Fail to access external storage", e);
		}
		return -3L;
	}
	public static boolean hasVideoTrack(String filePath) {
		boolean haveVideo = false;
		String mimeType = "";
		
		if(filePath == null || !new File(filePath).exists())
			return haveVideo;
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The first track whose MIME type starts with "video/" ends the scan, so an audio-only
		// file returns false.
		for(int index = 0; index < extractor.getTrackCount(); index++){
			MediaFormat format = extractor.getTrackFormat(index);
			mimeType = format.getString(MediaFormat.KEY_MIME);
			Log.d("LVStorage", "MimeType = " + mimeType);
			if(mimeType.startsWith("video/")){
				haveVideo = true;
				break;
			}
		}
		extractor.release();
		return haveVideo;
	}
	public static void deleteFile(String path) {
		
		// A null or missing path returns without doing anything, and a failed delete is only
		// logged.
		if(path == null) {
			return;
		}
		File file = new File(path);
		if(!file.exists())
			return;
		
		if(!file.delete()) {
			Log.d("LVStorage", "Delete failed for " + path);
		}
			
	}
}
