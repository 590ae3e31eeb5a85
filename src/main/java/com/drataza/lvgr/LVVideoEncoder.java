/*
 * Wraps an Android MediaCodec H.264 ("video/avc") encoder that takes frames either from an input
 * Surface or from byte arrays, and hands each encoded buffer to an OnMediaEncoderListener as a
 * freshly copied byte array. configure must run first: it builds the format, creates and starts
 * the codec, and for byte-array input prepares an EncodingRunnable. In surface mode the caller
 * pulls output with drainOutput and ends with stop, which releases the codec directly. In
 * byte-array mode start runs the runnable, queueInputFrame feeds frames, and stop only ends the
 * runnable's loop, after which the runnable releases the codec. Timestamps reach the listener in
 * microseconds from drainOutput but in milliseconds from the runnable.
 */
package com.drataza.lvgr;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

final class LVVideoEncoder {
	public static interface OnMediaEncoderListener {
		public void onEncodedData(long timeStamp, int size, byte[] data);
	}
	
	/**
	 * Null until configure creates the encoder and again after release, which makes
	 * queueInputFrame, drainOutput and start return early.
	 */
	private MediaCodec codec = null;
	private Surface surface = null;
	private int width = 0;
	private int height = 0;
	private int bitrate = 0;
	/**
	 * Set by configure; true means input comes through surface and output through drainOutput,
	 * false means queueInputFrame and EncodingRunnable.
	 */
	private boolean surfaceInput = false;
	
	/**
	 * Optional; when it is null, start runs the runnable on a new thread instead.
	 */
	private ThreadPoolExecutor executor = null;
	private EncodingRunnable encodingRunnable = null;
	private OnMediaEncoderListener listener = null;

	LVVideoEncoder() {
		this.codec = null;
	}
	
	public Surface getSurface() {
		return this.surface;
	}
	
	/**
	 * The fps and iFrameInterval arguments are not used; the frame rate is always 30 and the key-frame
	 * interval 10 seconds.
	 */
	public void configure(final int width, final int height, final int bitrate, final int fps, final int iFrameInterval, final boolean use_surface) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.surfaceInput = use_surface;
		final String mimeType = "video/avc";

		MediaFormat format = MediaFormat.createVideoFormat(mimeType, this.width, this.height);
		format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		if (!this.surfaceInput) {
			// select a supported YUV420 color format
			MediaCodecInfo encoderInfo = null;
			MediaCodecInfo.CodecCapabilities caps = null;
			// Keeps the first encoder in list order that names video/avc among its types, ignoring
			// case; the inner break only leaves the type loop, so the outer check ends the search.
			final int numCodecs = MediaCodecList.getCodecCount();
			for (int i = 0; i < numCodecs; i++) {
				final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				if (codecInfo.isEncoder()) {
					final String[] types = codecInfo.getSupportedTypes();
					for(final String type : types) {
		                if(type.equalsIgnoreCase(mimeType)) {
		                	Log.i("selectCodec", "SelectCodec : " + codecInfo.getName());
		                    encoderInfo = codecInfo;
		                    break; // found
		                }
		            }
		            if (encoderInfo != null) {
		            	break; // found
		            }
				}
			}
			
			if (encoderInfo == null) {
	            throw new RuntimeException("Unable to find an appropriate codec for " + mimeType);
	        } else {
	            caps = encoderInfo.getCapabilitiesForType(mimeType);
	        }
	
			// Stays -1 when none of the three semi-planar YUV420 layouts is offered, and -1 is then
			// passed to the format as is. The planar layouts are skipped: queueInputFrame always
			// gives semi-planar frames with interleaved chroma.
			int colorFormat = -1;
			// The first acceptable entry in the codec's own listing order wins, even if a later
			// entry is also semi-planar.
			for (int i = 0; i < caps.colorFormats.length; i++) {
				int cap = caps.colorFormats[i];
				boolean pass_check = false;
				switch (cap) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
					Log.e("LVVideoEncoder", "COLOR_FormatYUV420Planar");
					pass_check = false;
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					Log.e("LVVideoEncoder", "COLOR_FormatYUV420PackedPlanar");
					pass_check = false;
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
					Log.e("LVVideoEncoder", "COLOR_FormatYUV420SemiPlanar");
					pass_check = true;
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
					Log.e("LVVideoEncoder", "COLOR_FormatYUV420PackedSemiPlanar");
					pass_check = true;
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
					Log.e("LVVideoEncoder", "COLOR_TI_FormatYUV420PackedSemiPlanar");
					pass_check = true;
					break;
				default:
					break;
				}

				if (pass_check) {
					colorFormat = cap;
					Log.e("LVVideoEncoder", "Find a good color format for " + encoderInfo.getName() + " / " + mimeType);
					break;
				}
			}

			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		} else {
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		}
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

		try {
			this.codec = MediaCodec.createEncoderByType(mimeType);
		} catch (IOException e) {
			// sneakyThrow throws the IOException itself, unchecked; the leading throw is never
			// reached and only lets the catch block end without a return.
			throw LVVideoEncoder.<RuntimeException>sneakyThrow(e);
		}
		if (this.codec != null) {
			this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			if (this.surfaceInput) {
				this.surface = this.codec.createInputSurface();
			} else {
				this.surface = null;
				// Byte-array input drains output on a separate runnable, and start must be called
				// to launch it.
				this.encodingRunnable = new EncodingRunnable();
			}
			// The codec starts in both modes, but in byte-array mode no output is drained until
			// start launches the runnable.
			this.codec.start();
		}
	}
	
	public void setListener(final OnMediaEncoderListener listener) {
		this.listener = listener;
	}
	
	public void setExecutor(final ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	public void drainOutput(final boolean endOfStream) {
		if (!this.surfaceInput) return;
		if (this.codec == null) return;

		ByteBuffer[] encoderOutputBuffers = this.codec.getOutputBuffers();
		// Repeats until a dequeue waits 10 ms (10000 microseconds) without output, so one call
		// drains everything ready now; a buffer-set change refreshes the local array and a format
		// change is read and discarded.
		while (true) {
			final MediaCodec.BufferInfo encoderBufferInfo = new MediaCodec.BufferInfo();
			int encoderStatus = this.codec.dequeueOutputBuffer(encoderBufferInfo, 10000);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break; // no more data is available
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = this.codec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				this.codec.getOutputFormat();
			} else if (encoderStatus < 0) {
				// other negative status codes are ignored
			} else { // encoderStatus >= 0
				// The status is an index into the array fetched before the loop or after the
				// latest buffers-changed notice.
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}

				if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// codec config data is not passed to the listener
					encoderBufferInfo.size = 0;
				}

				// Position and limit frame the valid bytes so get copies exactly size bytes; for
				// offset 0 and size 1500 the limit becomes 1500 and a 1500-byte array is filled.
				if (encoderBufferInfo.size != 0) {
					encodedData.position(encoderBufferInfo.offset);
					encodedData.limit(encoderBufferInfo.offset + encoderBufferInfo.size);
					if (this.listener != null) {
						final byte[] temp_data = new byte[encoderBufferInfo.size];
						encodedData.get(temp_data);
						this.listener.onEncodedData(encoderBufferInfo.presentationTimeUs, encoderBufferInfo.size, temp_data);
					}
				}

				// The buffer goes back to the codec even when no listener is set, so the codec can
				// reuse it.
				this.codec.releaseOutputBuffer(encoderStatus, false);
				if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.w("LVVideoEncoder", "reached end of stream unexpectedly");
					break; // out of while
				}
			}
		}
	}

	/**
	 * Synchronized on the encoder, the lock the runnable takes before releasing the codec, so a
	 * frame is not queued while that release runs.
	 */
	public synchronized void queueInputFrame(byte[] input, final long pts) {
		if (this.surfaceInput) return;
		if (this.codec == null) return;
		
		ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
		// Waits up to 10 ms for a free input buffer; if none comes the frame is dropped and only a
		// log line is written.
		final int index = this.codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			// swap uv
			int pos = width * height;
			for (int v = 0; v < ((width * height) / 4); v++) {
				byte temp = input[pos + 1];
				input[pos + 1] = input[pos];
				input[pos] = temp;
				pos += 2;
			}
			
			ByteBuffer inputBuffer = inputBuffers[index];
			inputBuffer.clear();
			// put throws BufferOverflowException if the frame is larger than the codec's input
			// buffer.
			inputBuffer.put(input);
			this.codec.queueInputBuffer(index, 0, input.length, pts, 0);
		} else {
			Log.e("LVVideoEncoder", "queueInputBuffer - inputBuffer is not ready" );
		}
	}

	public void stop() {
		// In byte-array mode the runnable's loop is still using the codec, so only its flag is
		// cleared and the runnable releases the codec after the loop ends.
		if (!this.surfaceInput) {
			if (this.encodingRunnable != null) {
				this.encodingRunnable.stopRunning();
			}
		} else {
			if (this.codec != null) {
				this.codec.stop();
				this.codec.release();
				this.codec = null;
			}
		}
	}
	
	public void start() {
		if (this.codec == null) {
			Log.e("LVVideoEncoder", "Encoder is null");
			return;
		}
		
		// Surface mode needs nothing here because configure already started the codec.
		if (!this.surfaceInput) {
			if (this.executor != null) {
				executor.execute(this.encodingRunnable);
			} else {
				Thread thread = new Thread(this.encodingRunnable, "Video Encoder Thread");
				thread.start();
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	final class EncodingRunnable implements Runnable {
		/**
		 * Fetched in run before the loop and refreshed on a buffers-changed notice; indexed by the
		 * dequeue status.
		 */
		private ByteBuffer[] encoderOutputBuffers;
		private LVVideoEncoder encoder = null;
		/**
		 * volatile so a stopRunning call from another thread is seen by the run loop.
		 */
		private volatile boolean running = true;

		private EncodingRunnable() {
			this.encoder = LVVideoEncoder.this;
		}

		/**
		 * Does one dequeue, waiting up to 100 ms (100000 microseconds), and returns the status so
		 * run can decide whether to sleep.
		 */
		private synchronized int drainOutputBuffers() {
			int encoderStatus = -1;
			if (this.encoder.codec != null) {
				MediaCodec.BufferInfo encoderBufferInfo = new MediaCodec.BufferInfo();
				encoderStatus = this.encoder.codec.dequeueOutputBuffer(encoderBufferInfo, 100000);
				if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
		            // no output available yet
		        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		            Log.e("LVVideoEncoder", "encodeFrame - output buffers changed");
		            this.encoderOutputBuffers = this.encoder.codec.getOutputBuffers();
		        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
		            this.encoder.codec.getOutputFormat();
		        } else if (encoderStatus < 0) {
		            Log.e("LVVideoEncoder", "encodeFrame - unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
		        } else { // encoderStatus >= 0
		            ByteBuffer encodedData = this.encoderOutputBuffers[encoderStatus];
		            if (encodedData == null) {
		            	Log.e("LVVideoEncoder", "encodedData " + encoderStatus + " is null");
		            }

		            if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			            // codec config data is not passed to the listener
			            encoderBufferInfo.size = 0;
		            }

		            if (encoderBufferInfo.size != 0) {
		            	encodedData.position(encoderBufferInfo.offset);
		            	encodedData.limit(encoderBufferInfo.offset + encoderBufferInfo.size);
						if (this.encoder.listener != null) {
							final byte[] temp_data = new byte[encoderBufferInfo.size];
							encodedData.get(temp_data);
							// Dividing presentationTimeUs by 1000 gives milliseconds; 33366
							// becomes 33.
							this.encoder.listener.onEncodedData(encoderBufferInfo.presentationTimeUs / 1000, encoderBufferInfo.size, temp_data);
						}
			        }

		            // release encoded data
		            this.encoder.codec.releaseOutputBuffer(encoderStatus, false);

		            // End of stream is only logged; the loop keeps going until stopRunning clears
		            // the flag.
		            if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		                Log.e("LVVideoEncoder", "encodedData - BUFFER_FLAG_END_OF_STREAM");
		            }
		        }
			}
			
			return encoderStatus;
		}

		public void stopRunning() {
			this.running = false;
		}

		@Override
		public final void run() {
			if (this.encoder.codec == null) {
				this.running = false;
				return;
			}

			this.encoderOutputBuffers = this.encoder.codec.getOutputBuffers();
			Log.e("LVVideoEncoder", "EncodingThreadRunnable - run");
			while (this.running) {
				// drain encoded output; wait briefly when none is available
				if (drainOutputBuffers() == MediaCodec.INFO_TRY_AGAIN_LATER) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// release the codec, under the lock queueInputFrame holds while it uses it
			synchronized (this.encoder) {
				this.encoder.codec.stop();
				this.encoder.codec.release();
				this.encoder.codec = null;
			}
		}
	}
}
