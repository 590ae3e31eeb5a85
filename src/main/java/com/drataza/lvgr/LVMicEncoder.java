/*
 * Captures stereo 16-bit PCM from the microphone at 32 kHz, encodes it to AAC-LC at 64 kbps, and
 * hands each encoded frame to a listener. The constructor builds and configures both the codec and
 * the recorder. start() launches one background loop, on the supplied executor or on a new thread;
 * the loop starts both, reads 2048-byte chunks, stamps each one and feeds it through
 * offerAudioEncoder. stop() only clears the volatile flag, and the loop then releases the recorder
 * and the codec itself. offerAudioEncoder and the final codec release both lock the instance, so a
 * feed never overlaps the release.
 */
package com.drataza.lvgr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class LVMicEncoder {
    public interface OnListener {
        void onEncodedData(long timestampUs, int dataSize, byte[] encoded_data);
    }
    private OnListener listener = null;
    private AudioRecord audioRecord = null;
    private int bufferSize = 0;
    private volatile boolean recording = false;
    private boolean started = false;
    /**
     * Capacity is 50, and the loop preloads 25 arrays; each read takes a pooled array while one is
     * left and otherwise allocates a fresh 2048-byte one.
     */
    private final ArrayBlockingQueue<byte[]> bufferPool = new ArrayBlockingQueue<>(50);
    private MediaCodec encoder = null;
    /**
     * Millisecond offset added to the masked wall clock in every timestamp the loop computes.
     */
    private long baseTimeMs = 0;
    final class RecordingRunnable implements Runnable {
        @Override
        public final void run() {
            int i;
            for (i = 0; i < 25; i++) {
                bufferPool.add(new byte[2048]);
            }
            // The codec has to be started before the first offerAudioEncoder call, and the
            // recorder before the first read.
            encoder.start();
            audioRecord.startRecording();
            while (recording) {
                byte[] buf;
                final long nanoTime = System.nanoTime();
                // Worked example: a masked clock of 1000 ms plus a base of 500 gives 1500 ms. The
                // next line turns that into 1,500,000,000 ns and adds the sub-millisecond part of
                // nanoTime, say 123456, for 1,500,123,456 ns. offerAudioEncoder then divides by
                // 1000 to get 1,500,123 µs.
                long timestampNs = (System.currentTimeMillis() & Integer.MAX_VALUE) + baseTimeMs;
                timestampNs = timestampNs * 1000000L + nanoTime % 1000000L;
                if (bufferPool.isEmpty()) {
                    buf = new byte[2048];
                } else {
                    buf = bufferPool.poll();
                }
                // Only the bytes read are passed on; an error code passes nothing.
                int ret = audioRecord.read(buf, 0, 2048);
                if(ret == AudioRecord.ERROR_INVALID_OPERATION || ret == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e("LVMicEncoder", "Read error");
                }
                if(encoder != null && ret > 0) {
                    // A short read is trimmed to its exact length because offerAudioEncoder queues
                    // data.length bytes. A full 2048-byte chunk is 512 stereo 16-bit frames, which
                    // is 16 ms at 32 kHz.
                    offerAudioEncoder(ret < buf.length ? Arrays.copyOf(buf, ret) : buf, timestampNs);
                }
            }
            // The recorder and the encoder are released on this thread once the loop exits, so
            // stop() only has to clear the flag.
            if(audioRecord != null) {
                audioRecord.setRecordPositionUpdateListener(null);
                audioRecord.release();
                audioRecord = null;
                Log.i("AudioSoftwarePoller", "stopped");
            }
            // Taking the instance lock waits out any offerAudioEncoder still running on another
            // thread before the codec is released; after that the null check there turns later
            // offers into no-ops.
            synchronized (LVMicEncoder.this) {
                encoder.release();
                encoder = null;
            }
        }
    }
    public LVMicEncoder(long baseTimeStamp) {
        try {
            baseTimeMs = baseTimeStamp;
            final MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 32000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            int minBufferSize = AudioRecord.getMinBufferSize(32000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // The recorder buffer is 48 KiB unless the platform minimum is larger. In that case
            // the minimum is rounded up to the next multiple of 2048 and doubled, because the
            // shift binds after the multiply: for example 50000 becomes 25 × 2048 = 51200, then
            // 102400.
            bufferSize = 48 * 1024;

            if (bufferSize < minBufferSize)
                bufferSize = (((minBufferSize / 2048) + 1) * 2048 << 1);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    32000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Throwable thrown) {
            // The helper throws the original throwable itself; the throw keyword here only
            // satisfies the compiler's flow analysis.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them on the constructor
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public synchronized void offerAudioEncoder(final byte[] data,final long timestampNs) {
        if(encoder != null) {
            try {
                final ByteBuffer[] inputbuffers = encoder.getInputBuffers();
                final ByteBuffer[] outputbuffers = encoder.getOutputBuffers();
                // A timeout of -1 blocks until the codec frees an input slot, so the recording
                // loop stalls instead of dropping a chunk.
                int inbufidx = encoder.dequeueInputBuffer(-1);
                if (inbufidx >= 0) {
                    final ByteBuffer bytebuffer = inputbuffers[inbufidx];
                    bytebuffer.clear();
                    bytebuffer.put(data);
                    encoder.queueInputBuffer(inbufidx, 0, data.length, timestampNs / 1000L, 0);
                }
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Drains every output that becomes ready within 100 µs per poll. Any negative
                // index, including format-change or buffer-change notices, ends the drain until
                // the next offer.
                for (int outbufidx = encoder.dequeueOutputBuffer(info, 100); outbufidx >= 0; outbufidx = encoder.dequeueOutputBuffer(info, 100)) {
                    final ByteBuffer outbuf = outputbuffers[outbufidx];
                    if (listener != null) {
                        // The listener receives the codec's microsecond presentation time.
                        byte[] encoded_data = new byte[info.size];
                        // Copying info.size bytes out lets the output buffer go back to the codec
                        // straight after the callback.
                        outbuf.get(encoded_data);
                        listener.onEncodedData(info.presentationTimeUs, encoded_data.length, encoded_data);
                    }
                    encoder.releaseOutputBuffer(outbufidx, false);
                }
            } catch (final Throwable e) {
                // Codec errors are printed and swallowed, so the recording loop keeps running.
                e.printStackTrace();
            }
        }
    }

    public void setOnListener(OnListener listener) {
        this.listener = listener;
    }

    private ThreadPoolExecutor executor = null;
    /**
     * Takes effect only if set before start(); otherwise start() creates its own thread.
     */
    public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Only the first call starts the recording task; the codec and recorder cannot be started again.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        recording = true;
        if (executor != null) {
            executor.execute(new RecordingRunnable());
        } else {
            new Thread(new RecordingRunnable(), "Audio Recorder Thread").start();
        }
    }


    /**
     * The loop sees the cleared flag only after its current read and feed finish, and then it
     * releases the recorder and the codec.
     */
    public void stop() {
        recording = false;
    }
}
