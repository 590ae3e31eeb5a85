package com.drataza.lvgr;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * The camera's target: a SurfaceTexture on an external texture made in the EGL context current
 * on the creating thread (InputSurface's). The texture stays bound to GL_TEXTURE_EXTERNAL_OES,
 * and each latched image's transform is kept in sTexMatrix; InputSurface draws with both.
 */
final class SurfaceTextureManager implements SurfaceTexture.OnFrameAvailableListener {
	private static final long FRAME_TIMEOUT_MS = 2500;

	static final float[] sTexMatrix = new float[16];

	static {
		Matrix.setIdentityM(sTexMatrix, 0);
	}

	private SurfaceTexture surfaceTexture;
	private final Object frameLock = new Object();
	private boolean frameAvailable = false;

	SurfaceTextureManager() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		surfaceTexture = new SurfaceTexture(textures[0]);
		surfaceTexture.setOnFrameAvailableListener(this);
	}

	final SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * Waits until the camera has queued a new image.
	 * @throws RuntimeException when none comes within 2.5 s
	 */
	final void awaitNewImage() throws InterruptedException {
		synchronized (frameLock) {
			long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
			while (!frameAvailable) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new RuntimeException("camera frame wait timed out");
				}
				frameLock.wait(left);
			}
			frameAvailable = false;
		}
	}

	/**
	 * Latches the newest image into the texture; the EGL context must be current.
	 */
	final void updateTexImage() {
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(sTexMatrix);
	}

	final void release() {
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		synchronized (frameLock) {
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}
}
