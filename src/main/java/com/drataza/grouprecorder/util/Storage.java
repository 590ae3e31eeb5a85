/*
 * Reports free external-storage space in bytes, or one of three negative codes when the space
 * cannot be measured, so callers can tell a real size of zero or more from a failure.
 * getAvailableSpace measures the recording directory under DCIM and creates that directory first.
 * getAvailableTotalStorageSpace measures the external storage root and never creates a directory.
 */
package com.drataza.grouprecorder.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class Storage {

	private static final String TAG = "Storage";

	public static final String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();

	public static final String DIRECTORY = DCIM + "/GroupRecorder";

	// Storage is still being checked
	public static final long PREPARING = -2L;
	// Storage is unavailable
	public static final long UNAVAILABLE = -1L;
	// Storage could not be queried
	public static final long UNKNOWN_SIZE = -3L;

	/**
	 * Equals 20 MiB, which is 20,971,520 bytes. For example, 5000 free blocks of 4096 bytes give
	 * 20,480,000 bytes, which is just under this threshold.
	 */
	public static final long LOW_STORAGE_THRESHOLD = 1024L * 1024L * 20L;

	/**
	 * <b>getAvailableSpace() : </b> 남은 용량을 계산한다. 단위는 byte
	 *
	 * @return -1 : 저장소 사용 불가 // -2 : 저장소 준비중 // -3 : 저장소 접근 실패 // 정상이라면 여유공간 수치(byte 단위)
	 */
	public static long getAvailableSpace() {

		long availableSpace = UNAVAILABLE;

		String state = Environment.getExternalStorageState();
		Log.d(TAG, "External storage state=" + state);

		if (Environment.MEDIA_CHECKING.equals(state)) {
			return PREPARING;
		}

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return UNAVAILABLE;
		}

		File dir = new File(DIRECTORY);
		// The result of mkdirs is ignored. The isDirectory and canWrite test below makes the
		// decision, and it also covers a directory that already existed.
		dir.mkdirs();

		if (!dir.isDirectory() || !dir.canWrite()) {
			return UNAVAILABLE;
		}

		try {
			StatFs stat = new StatFs(DIRECTORY);
			// Both factors are long, so the product of a large block count and block size stays
			// exact.
			availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			Log.i(TAG, "Fail to access external storage", e);
			availableSpace = UNKNOWN_SIZE;
		}

		return availableSpace;
	}

	public static long getAvailableTotalStorageSpace() {
		long availableSpace = UNAVAILABLE;

		String state = Environment.getExternalStorageState();
		Log.d(TAG, "External storage state=" + state);

		if (Environment.MEDIA_CHECKING.equals(state)) {
			return PREPARING;
		}

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return UNAVAILABLE;
		}

		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			Log.i(TAG, "Fail to access external storage", e);
			availableSpace = UNKNOWN_SIZE;
		}

		return availableSpace;
	}

}
