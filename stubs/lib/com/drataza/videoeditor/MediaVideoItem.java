/*
 * Stand-in for the video editor library's MediaVideoItem (com.drataza.videoeditor), outside code
 * that can't be had: only the members the app calls. Real work goes through served packages:
 * mp4parser reads the MP4 (duration, size, rotation, bitrate), cuts it and adds the music track
 * without re-encoding; jcodec decodes H.264 frames for thumbnails. Burning the cover text into the
 * frames needs re-encoding, so Overlay is a plain stand-in and the export leaves the frames as
 * they are.
 */
package com.drataza.videoeditor;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.mp4parser.Container;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.mp4parser.muxer.tracks.MP3TrackImpl;
import org.mp4parser.support.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class MediaVideoItem extends MediaItem {
    private static final String TAG = "MediaVideoItem";

    /** Display angles: frames shown as stored, landscape, or turned a quarter to portrait. */
    private static final int ANGLE_NONE = 0;
    private static final int ANGLE_LANDSCAPE = 100;
    private static final int ANGLE_PORTRAIT = 101;

    private final long mDurationMs;
    private final int mWidth;
    private final int mHeight;
    private final int mDisplayAngle;
    private final int mVideoBitrate;
    private final long mKeyFrameIntervalMs;

    private long mBeginBoundaryMs;
    private long mEndBoundaryMs;
    private Overlay mOverlay;
    private BackgroundAudioTrack mAudioTrack;
    private volatile boolean mThumbnailListCancelled;

    /**
     * Reads the file's video track. Throws IllegalArgumentException "Invalid File or File not
     * found" when the file is missing or holds no MP4 video track. The editor and rendering mode
     * are not used: nothing is re-encoded, so frames keep their size.
     */
    public MediaVideoItem(VideoEditor editor, String mediaItemId, String filename, int renderingMode)
            throws IOException {
        super(mediaItemId, filename);
        Movie movie = open(filename);
        try {
            Track video = videoTrack(movie);
            long timescale = video.getTrackMetaData().getTimescale();
            mDurationMs = video.getDuration() * 1000 / timescale;
            mWidth = (int) video.getTrackMetaData().getWidth();
            mHeight = (int) video.getTrackMetaData().getHeight();
            Matrix matrix = video.getTrackMetaData().getMatrix();
            if (Matrix.ROTATE_90.equals(matrix) || Matrix.ROTATE_270.equals(matrix)) {
                mDisplayAngle = ANGLE_PORTRAIT;
            } else {
                mDisplayAngle = mWidth > mHeight ? ANGLE_LANDSCAPE : ANGLE_NONE;
            }
            long bytes = 0;
            for (Sample sample : video.getSamples()) {
                bytes += sample.getSize();
            }
            mVideoBitrate = (int) (bytes * 8 * 1000 / Math.max(mDurationMs, 1));
            long[] syncSamples = video.getSyncSamples();
            mKeyFrameIntervalMs = syncSamples == null ? 0 : mDurationMs / Math.max(syncSamples.length, 1);
        } finally {
            close(movie);
        }
        mBeginBoundaryMs = 0;
        mEndBoundaryMs = mDurationMs;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getDisplayAngle() {
        return mDisplayAngle;
    }

    /** Bits per second of the video track. */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /** Whole megabytes an export of this many milliseconds takes, at the file's own rate. */
    public long getOutputFileSize(long durationMs) {
        return new File(getFilename()).length() * durationMs / mDurationMs / (1024 * 1024);
    }

    /**
     * True when thumbnails lie at least a key frame interval apart, so taking the key frame before
     * each time moves it little.
     */
    public boolean isThumbnailSpeedPreferedOverAccuracy(int thumbnailCount, long startMs, long endMs) {
        return (endMs - startMs) / thumbnailCount >= mKeyFrameIntervalMs;
    }

    /**
     * Blocks while it decodes thumbnailCount frames evenly spread from startMs on, each scaled to
     * width x height as stored (not turned by the display angle), and hands each to the callback
     * on this thread; a frame that can't be decoded comes as null. Stops early once cancelled.
     */
    public void getThumbnailList(int width, int height, long startMs, long endMs, int thumbnailCount,
            boolean isSpeedPreferred, GetThumbnailListCallback callback) throws IOException {
        FileChannelWrapper channel = NIOUtils.readableChannel(new File(getFilename()));
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            for (int i = 0; i < thumbnailCount && !mThumbnailListCancelled; i++) {
                int timeMs = (int) (startMs + (endMs - startMs) * i / thumbnailCount);
                Bitmap bitmap = null;
                try {
                    if (isSpeedPreferred) {
                        grab.seekToSecondSloppy(timeMs / 1000.0);
                    } else {
                        grab.seekToSecondPrecise(timeMs / 1000.0);
                    }
                    Picture picture = grab.getNativeFrame();
                    if (picture != null) {
                        bitmap = toBitmap(picture, width, height);
                    }
                } catch (JCodecException e) {
                    Log.w(TAG, "no frame at " + timeMs + " ms", e);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no frame at " + timeMs + " ms", e);
                }
                if (!mThumbnailListCancelled) {
                    callback.onThumbnail(bitmap, i, timeMs);
                }
            }
        } catch (JCodecException e) {
            throw new IOException(e);
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    public void cancelThumbnailList() {
        mThumbnailListCancelled = true;
    }

    public void setExtractBoundaries(long beginMs, long endMs) {
        mBeginBoundaryMs = beginMs;
        mEndBoundaryMs = endMs;
    }

    public void addOverlay(Overlay overlay) {
        mOverlay = overlay;
    }

    public void removeOverlay() {
        mOverlay = null;
    }

    /** The item has one background track; a new one replaces the last. */
    public void addBackgroundAudioTrack(BackgroundAudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    public void removeBackgroundAudioTrack() {
        mAudioTrack = null;
    }

    /**
     * Cover text for the first frames. Plain stand-in: the text is not burned into the frames.
     */
    public class Overlay {
        public Overlay(String[] lines, int textColor, int borderColor, float lineSpacingExtra) {
        }
    }

    /**
     * A music file (ADTS .aac, .mp3, or .m4a/.mp4) that replaces the clip's own sound on export.
     * Throws IllegalArgumentException when the file can't be read as one of these.
     */
    public static class BackgroundAudioTrack {
        private final String mFilename;

        public BackgroundAudioTrack(String filename) {
            mFilename = filename;
            try {
                open().close();
            } catch (IOException e) {
                throw new IllegalArgumentException("Unsupported audio file: " + filename, e);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Unsupported audio file: " + filename, e);
            }
        }

        Track open() throws IOException {
            String name = mFilename.toLowerCase(Locale.ROOT);
            if (name.endsWith(".aac")) {
                return new AACTrackImpl(new FileDataSourceImpl(mFilename));
            }
            if (name.endsWith(".mp3")) {
                // MP3TrackImpl reads frames from the current position, so an ID3v2 tag is skipped.
                FileDataSourceImpl source = new FileDataSourceImpl(mFilename);
                ByteBuffer head = source.map(0, 10);
                if (head.get(0) == 'I' && head.get(1) == 'D' && head.get(2) == '3') {
                    source.position(10 + ((head.get(6) & 0x7f) << 21 | (head.get(7) & 0x7f) << 14
                            | (head.get(8) & 0x7f) << 7 | head.get(9) & 0x7f));
                }
                MP3TrackImpl track = new MP3TrackImpl(source);
                // MP3TrackImpl leaves its esds data buffer at its end, so it would be written empty.
                ((AudioSampleEntry) track.getSampleEntries().get(0)).getBoxes(ESDescriptorBox.class).get(0)
                        .getData().rewind();
                return track;
            }
            if (name.endsWith(".m4a") || name.endsWith(".mp4")) {
                Movie movie = MovieCreator.build(mFilename);
                Track audio = null;
                for (Track track : movie.getTracks()) {
                    if (audio == null && "soun".equals(track.getHandler())) {
                        audio = track;
                    } else {
                        track.close();
                    }
                }
                if (audio != null) {
                    return audio;
                }
            }
            throw new IOException("no audio track in " + mFilename);
        }
    }

    /**
     * Writes the part between the extract boundaries to filename. Cuts fall on samples, and the
     * start moves back to the key frame at or before it so the copy decodes from its first frame.
     */
    void export(String filename) throws IOException {
        if (mOverlay != null) {
            Log.w(TAG, "cover text is not burned into the frames (stand-in)");
        }
        Movie source = open(getFilename());
        Track music = null;
        try {
            Movie movie = new Movie();
            movie.setMatrix(source.getMatrix());
            Track video = videoTrack(source);
            long beginMs = keyFrameTimeMs(video, mBeginBoundaryMs);
            for (Track track : source.getTracks()) {
                if (mAudioTrack == null || !"soun".equals(track.getHandler())) {
                    movie.addTrack(clip(track, beginMs, mEndBoundaryMs));
                }
            }
            if (mAudioTrack != null) {
                music = mAudioTrack.open();
                movie.addTrack(clip(music, 0, mEndBoundaryMs - beginMs));
            }
            Container container = new DefaultMp4Builder().build(movie);
            FileOutputStream out = new FileOutputStream(filename);
            try {
                container.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            close(source);
            if (music != null) {
                music.close();
            }
        }
    }

    private static Movie open(String filename) throws IOException {
        if (!new File(filename).isFile()) {
            throw new IllegalArgumentException("Invalid File or File not found: " + filename);
        }
        try {
            return MovieCreator.build(filename);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid File or File not found: " + filename, e);
        }
    }

    private static Track videoTrack(Movie movie) {
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                return track;
            }
        }
        throw new IllegalArgumentException("Invalid File or File not found: no video track");
    }

    private static void close(Movie movie) throws IOException {
        for (Track track : movie.getTracks()) {
            track.close();
        }
    }

    /** Start time, in ms rounded down, of the last key frame at or before timeMs. */
    private static long keyFrameTimeMs(Track track, long timeMs) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long limit = timeMs * timescale / 1000;
        long time = 0;
        long keyTime = 0;
        int sync = 0;
        for (int i = 0; i < durations.length && time <= limit; i++) {
            // Sync sample numbers count from 1; without a table every sample is a key frame.
            if (syncSamples == null || (sync < syncSamples.length && syncSamples[sync] == i + 1)) {
                keyTime = time;
                sync++;
            }
            time += durations[i];
        }
        return keyTime * 1000 / timescale;
    }

    /** The samples that start in [beginMs, endMs). */
    private static Track clip(Track track, long beginMs, long endMs) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long begin = beginMs * timescale / 1000;
        long end = endMs * timescale / 1000;
        long time = 0;
        int from = durations.length;
        int to = durations.length;
        for (int i = 0; i < durations.length; i++) {
            if (from == durations.length && time >= begin) {
                from = i;
            }
            if (time >= end) {
                to = i;
                break;
            }
            time += durations[i];
        }
        return new ClippedTrack(track, from, Math.max(from, to));
    }

    private static Bitmap toBitmap(Picture picture, int width, int height) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        // jcodec keeps samples as signed bytes, 128 below their 0..255 value.
        byte[] data = rgb.getPlaneData(0);
        int w = picture.getCroppedWidth();
        int h = picture.getCroppedHeight();
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = 3 * ((y + picture.getStartY()) * picture.getWidth() + x + picture.getStartX());
                colors[y * w + x] = 0xff000000 | (data[o] + 128) << 16 | (data[o + 1] + 128) << 8
                        | (data[o + 2] + 128);
            }
        }
        Bitmap frame = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        Bitmap thumbnail = Bitmap.createScaledBitmap(frame, width, height, true);
        if (thumbnail != frame) {
            frame.recycle();
        }
        return thumbnail;
    }
}
