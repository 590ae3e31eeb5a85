/*
 * Stands in for the phone's media extractor (MediaExtractor) where the app asks it about a file, on
 * Robolectric's MediaExtractor shadow: setDataSource(path) reads the file's own tracks (an MP4's
 * sample entries, with mp4parser) and gives each its MIME type. A file that is no MP4 has no
 * tracks.
 */
package com.drataza.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    private static final Map<String, String> MIMES = Map.of("avc1", MediaFormat.MIMETYPE_VIDEO_AVC,
            "avc3", MediaFormat.MIMETYPE_VIDEO_AVC, "hvc1", MediaFormat.MIMETYPE_VIDEO_HEVC,
            "mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4, "s263", MediaFormat.MIMETYPE_VIDEO_H263,
            "mp4a", MediaFormat.MIMETYPE_AUDIO_AAC);

    @Implementation
    @Override
    protected void setDataSource(String path) {
        DataSource source = DataSource.toDataSource(path);
        ReflectionHelpers.<Map<DataSource, ?>>getStaticField(ShadowMediaExtractor.class, "tracksMap").remove(source);
        try (IsoFile iso = new IsoFile(path)) {
            MovieBox movie = iso.getMovieBox();
            for (TrackBox track : movie != null ? movie.getBoxes(TrackBox.class) : List.<TrackBox>of()) {
                String type = track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry().getType();
                String handler = track.getMediaBox().getHandlerBox().getHandlerType();
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, MIMES.getOrDefault(type,
                        ("vide".equals(handler) ? "video/" : "soun".equals(handler) ? "audio/" : "application/") + type));
                // Each track gets only its MIME type and no sample data. A device's extractor also
                // gives duration, size and the samples.
                addTrack(source, format, new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            // not an MP4 the extractor can read: no tracks
        }
        super.setDataSource(path);
    }
}
