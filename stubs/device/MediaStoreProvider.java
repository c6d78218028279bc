/*
 * Answers media queries from a walk of a folder, handing out ids per provider instance in the
 * order files are first seen, taking mime types from the file extension and reading durations only
 * from MP4 movie headers.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's media store (authority "media"), registered by the start and the
 * tests, never by the app's manifest. It answers from the media files under one folder: the
 * external video and audio collections (and single rows by id), and the "phoneStorage" videos
 * under another folder, empty unless set. A requery answers anew, as the device's cursors do;
 * delete removes the file.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION };
    private static final HashMap<String, String> VIDEO_TYPES = new HashMap<>();
    private static final HashMap<String, String> AUDIO_TYPES = new HashMap<>();
    static {
        VIDEO_TYPES.put("mp4", "video/mp4");
        VIDEO_TYPES.put("m4v", "video/mp4");
        VIDEO_TYPES.put("3gp", "video/3gpp");
        VIDEO_TYPES.put("webm", "video/webm");
        VIDEO_TYPES.put("mkv", "video/x-matroska");
        VIDEO_TYPES.put("avi", "video/avi");
        VIDEO_TYPES.put("wmv", "video/x-ms-wmv");
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("wav", "audio/x-wav");
    }

    private File folder;
    private File phoneFolder;
    private final HashMap<String, Long> ids = new HashMap<>();

    public void setFolder(File folder) {
        this.folder = folder;
    }

    public void setPhoneFolder(File phoneFolder) {
        this.phoneFolder = phoneFolder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection, its arguments and the sort order are ignored here, and rows always come sorted by
     * file name, whereas the platform media store applies them; a projected column it does not
     * know gives null here rather than an error.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final String[] columns = projection != null ? projection : COLUMNS;
        final Uri notify = uri;
        final Uri collection = collectionOf(uri);
        final Long id = idOf(uri);
        return new AbstractCursor() {
            private List<Object[]> rows = rows(collection, id, columns);

            @Override
            public boolean requery() {
                rows = rows(collection, id, columns);
                return super.requery();
            }

            @Override public int getCount() { return rows.size(); }
            @Override public String[] getColumnNames() { return columns; }
            @Override public String getString(int column) { Object o = get(column); return o == null ? null : o.toString(); }
            @Override public short getShort(int column) { return (short) getLong(column); }
            @Override public int getInt(int column) { return (int) getLong(column); }
            @Override public long getLong(int column) { Object o = get(column); return o instanceof Number ? ((Number) o).longValue() : 0; }
            @Override public float getFloat(int column) { return getLong(column); }
            @Override public double getDouble(int column) { return getLong(column); }
            @Override public boolean isNull(int column) { return get(column) == null; }

            private Object get(int column) {
                return rows.get(getPosition())[column];
            }

            {
                setNotificationUri(getContext().getContentResolver(), notify);
            }
        };
    }

    /** The row of each media file of the collection (or of one id), titles in order. */
    private synchronized List<Object[]> rows(Uri collection, Long id, String[] columns) {
        ArrayList<Object[]> rows = new ArrayList<>();
        boolean phone = MediaStore.Video.Media.getContentUri("phoneStorage").equals(collection);
        boolean video = phone || MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(collection);
        File root = phone ? phoneFolder : folder;
        if (root == null || !(video || MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(collection))) {
            return rows;
        }
        List<File> files = new ArrayList<>();
        walk(root, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : files) {
            String mime = mimeType(f, video ? VIDEO_TYPES : AUDIO_TYPES);
            if (mime == null) {
                continue;
            }
            long file_id = idFor(f);
            if (id != null && id != file_id) {
                continue;
            }
            String title = f.getName().replaceFirst("\\.[^.]*$", "");
            HashMap<String, Object> values = new HashMap<>();
            values.put(MediaStore.MediaColumns._ID, file_id);
            values.put(MediaStore.MediaColumns.DATA, f.getPath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.Video.VideoColumns.DURATION, durationOf(f));
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = values.get(columns[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Adds every file under dir, in its subfolders too, to files. */
    public static void walk(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    walk(f, files);
                } else {
                    files.add(f);
                }
            }
        }
    }

    private static String mimeType(File f, HashMap<String, String> types) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : types.get(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    private long idFor(File f) {
        Long id = ids.get(f.getPath());
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(f.getPath(), id);
        }
        return id;
    }

    private static Uri collectionOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3) {
            return uri;
        }
        return uri.buildUpon().path(null).appendPath(s.get(0)).appendPath(s.get(1))
                .appendPath(s.get(2)).build();
    }

    private static Long idOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() > 3 ? Long.valueOf(s.get(3)) : null;
    }

    /** Reads a box of an MP4 file, the file placed after its header; null goes on to the next. */
    public interface BoxReader<T> {
        T read(String type, RandomAccessFile in) throws IOException;
    }

    /**
     * Walks the boxes of an MP4 file, going into moov and each trak, and gives each other box to
     * the reader until it answers; null for a file that is not an MP4 or cannot be read.
     */
    public static <T> T readBoxes(File f, BoxReader<T> reader) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long end = in.length();
            long pos = 0;
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                String box = new String(type, "US-ASCII");
                if (box.equals("moov") || box.equals("trak")) {
                    pos += 8;
                    continue;
                }
                T answer = reader.read(box, in);
                if (answer != null) {
                    return answer;
                }
                if (size < 8) {
                    return null;
                }
                pos += size;
            }
        } catch (IOException e) {
            // unreadable: no answer
        }
        return null;
    }

    /**
     * The file's own duration in ms from an MP4 movie header (mvhd inside moov); 0 for a file
     * that is not an MP4 or cannot be read, as a device reports it.
     */
    public static long durationOf(File f) {
        Long duration = readBoxes(f, (box, in) -> {
            if (!box.equals("mvhd")) {
                return null;
            }
            int version = in.read();
            in.skipBytes(3 + (version == 1 ? 16 : 8));
            long timescale = in.readInt() & 0xffffffffL;
            long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
            return timescale == 0 ? 0 : length * 1000 / timescale;
        });
        return duration == null ? 0 : duration;
    }

    /**
     * Always null here, while the platform media store reports a MIME type for its collections and
     * items.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is stored and null comes back, unlike the platform media store, which adds a row and
     * returns its uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Only a uri naming one id deletes anything, and selection is ignored; the platform media
     * store can also delete by selection across a whole collection.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Long id = idOf(uri);
        for (Object[] row : rows(collectionOf(uri), id, new String[] { MediaStore.MediaColumns.DATA })) {
            if (id != null && new File((String) row[0]).delete()) {
                getContext().getContentResolver().notifyChange(collectionOf(uri), null);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Always 0, with nothing changed, while the platform media store updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
