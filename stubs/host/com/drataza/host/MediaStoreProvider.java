/*
 * Stand-in for the phone's media provider (MediaStore, authority "media") and its media scanner:
 * a table of the files the scanner has indexed and one of the video thumbnails it has made.
 * HostApplication installs it and indexes a file when an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast
 * names it. It answers queries and deletes on <volume>/video/media, <volume>/audio/media,
 * <volume>/file, <volume>/video/thumbnails (each with an optional /<id>) and
 * <volume>/audio/artists, and makes thumbnails (ContentResolver.loadThumbnail: a frame of the
 * video as a JPEG file, kept with a thumbnails row) through openTypedAssetFile. Durations come
 * from the files themselves. Like the scanner, it tells the metadata retriever (Robolectric's
 * MediaMetadataRetriever) each video's size, duration and middle frame, which ThumbnailUtils reads.
 */
package com.drataza.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.drataza.videoeditor.MediaItem;
import com.drataza.videoeditor.MediaVideoItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.MP3TrackImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class MediaStoreProvider extends ContentProvider {

    private static final String ARTISTS = "(SELECT DISTINCT artist_id AS _id, artist FROM files WHERE media_type = 2)";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, media_type INTEGER, duration INTEGER, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, artist_id INTEGER, artist TEXT, is_drm INTEGER)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER, UNIQUE (video_id, kind))");
        return true;
    }

    /** Indexes the file as the media scanner does; a file that is gone loses its row. */
    void scan(File file) {
        String path = file.getAbsolutePath();
        if (!file.isFile()) {
            mDb.delete("files", "_data = ?", new String[] {path});
        } else {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
            values.put("_display_name", name);
            values.put("mime_type", mime);
            // Images and other files get 0 here, while a device's scanner gives images 1.
            values.put("media_type", mime == null ? 0 : mime.startsWith("video/") ? 3 : mime.startsWith("audio/") ? 2 : 0);
            values.put("duration", durationMs(file));
            values.put("_size", file.length());
            values.put("date_added", System.currentTimeMillis() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            // Every file gets artist 1, "<unknown>", whereas a device's scanner reads the artist
            // from the file's tags.
            values.put("artist_id", 1);
            values.put("artist", "<unknown>");
            values.put("is_drm", 0);
            mDb.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (mime != null && mime.startsWith("video/")) {
                retrieverKnows(path, values.getAsLong("duration"));
            }
        }
        getContext().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
    }

    /**
     * What MediaMetadataRetriever reads from a video for ThumbnailUtils.createVideoThumbnail: its
     * size, duration and middle frame (as is, and scaled to the MINI_KIND size it asks for).
     */
    private static void retrieverKnows(String path, long durationMs) {
        try {
            Bitmap frame = frame(path, durationMs);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, Integer.toString(frame.getWidth()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, Integer.toString(frame.getHeight()));
            ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), durationMs * 1000 / 2, 512, 384,
                    Bitmap.createScaledBitmap(frame, 512, 384, true));
        } catch (IOException | RuntimeException e) {
            // a video without a decodable frame: the retriever knows nothing of it
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        boolean artists = path.size() > 2 && "artists".equals(path.get(2));
        String[] where = where(uri);
        Cursor cursor = mDb.query(artists ? ARTISTS : table(uri), projection,
                DatabaseUtils.concatenateWhere(where[0], selection),
                args(where, selectionArgs), null, null, sortOrder);
        // any change on the volume (content://media/<volume>/...) reaches the cursor's observers
        cursor.setNotificationUri(getContext().getContentResolver(),
                new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).appendPath(path.get(0)).build());
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = where(uri);
        int count = mDb.delete(table(uri), DatabaseUtils.concatenateWhere(where[0], selection),
                args(where, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The table a Uri's rows are in: <volume>/video/thumbnails has its own. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() > 2 && "video".equals(path.get(1)) && "thumbnails".equals(path.get(2)) ? "thumbnails" : "files";
    }

    /** The clause for the rows a Uri names: its media type, then its id as a parameter if it ends in one. */
    private static String[] where(Uri uri) {
        List<String> path = uri.getPathSegments();
        String type = path.size() > 2 && "media".equals(path.get(2))
                ? ("video".equals(path.get(1)) ? "media_type = 3" : "audio".equals(path.get(1)) ? "media_type = 2" : null) : null;
        String last = path.get(path.size() - 1);
        if (!last.matches("\\d+")) {
            return new String[] {type};
        }
        return new String[] {DatabaseUtils.concatenateWhere(type, "_id = ?"), last};
    }

    /** The Uri's own parameters, then the caller's. */
    private static String[] args(String[] where, String[] selectionArgs) {
        String[] own = Arrays.copyOfRange(where, 1, where.length);
        return selectionArgs == null ? own : DatabaseUtils.appendSelectionArgs(own, selectionArgs);
    }

    /**
     * A thumbnail of a video row: its middle frame as a JPEG (ContentResolver.loadThumbnail asks for
     * "image/*"), kept as the video's MINI_KIND thumbnail (the kind the app asks for).
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] {"_data", "duration"}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            Bitmap frame = frame(cursor.getString(0), cursor.getLong(1));
            if (frame == null) {
                throw new FileNotFoundException("no frame in " + cursor.getString(0));
            }
            File jpeg = new File(getContext().getCacheDir(), "thumbnail" + uri.getLastPathSegment() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                // opts is ignored, so the JPEG keeps the frame's full size, while a device's
                // provider scales it to the size asked for.
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues values = new ContentValues();
            values.put("_data", jpeg.getPath());
            values.put("video_id", Long.parseLong(uri.getLastPathSegment()));
            values.put("kind", MediaStore.Video.Thumbnails.MINI_KIND);
            values.put("width", frame.getWidth());
            values.put("height", frame.getHeight());
            mDb.insertWithOnConflict("thumbnails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(jpeg, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException | RuntimeException e) {
            throw (FileNotFoundException) new FileNotFoundException(uri.toString()).initCause(e);
        } finally {
            cursor.close();
        }
    }

    /** The video's middle frame, as the editor library decodes it. */
    private static Bitmap frame(String path, long durationMs) throws IOException {
        final Bitmap[] frame = new Bitmap[1];
        MediaVideoItem item = new MediaVideoItem(null, path, path, 0);
        item.getThumbnailList(item.getWidth(), item.getHeight(), durationMs / 2, durationMs, 1, true,
                new MediaItem.GetThumbnailListCallback() {
                    @Override
                    public void onThumbnail(Bitmap bitmap, int index, int timeMs) {
                        frame[0] = bitmap;
                    }
                });
        return frame[0];
    }

    /** Milliseconds the file plays: an MP4's movie header, or the frames of an MP3 or ADTS AAC; 0 if unknown. */
    static long durationMs(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        try {
            if (name.endsWith(".mp3") || name.endsWith(".aac")) {
                FileDataSourceImpl source = new FileDataSourceImpl(file);
                ByteBuffer head = source.map(0, 10);
                if (head.get(0) == 'I' && head.get(1) == 'D' && head.get(2) == '3') {
                    // the frames start after an ID3v2 tag
                    source.position(10 + ((head.get(6) & 0x7f) << 21 | (head.get(7) & 0x7f) << 14
                            | (head.get(8) & 0x7f) << 7 | head.get(9) & 0x7f));
                }
                Track track = name.endsWith(".mp3") ? new MP3TrackImpl(source) : new AACTrackImpl(source);
                try {
                    return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
                } finally {
                    track.close();
                }
            }
            try (IsoFile iso = new IsoFile(file)) {
                MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
                return header.getDuration() * 1000 / header.getTimescale();
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every Uri, whereas the platform's media provider answers with the
        // row's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A device's media provider accepts inserts and updates. Here rows come only from scan.
        throw new UnsupportedOperationException("only the media scanner adds files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("only the media scanner changes files");
    }
}
