// Stand-in for Android's MediaStore provider (authority "media"): serves the files of a folder, with
// images/, video/ and audio/ below it, as rows of the media tables and as readable files.
package home.thuis.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public final class MediaFolder extends ContentProvider {
    /** The folder whose images/, video/ and audio/ subfolders hold the phone's media. */
    public static volatile File folder;

    @Override public boolean onCreate() { return true; }

    // content://media/external/images/media[/id] → images/, and so on for video and audio.
    private static File[] files(Uri uri) {
        File[] found = new File(folder, uri.getPathSegments().get(1)).listFiles(File::isFile);
        if (found == null) return new File[0];
        Arrays.sort(found);
        return found;
    }

    private static long id(File file) { return file.getName().hashCode() & 0x7fffffffL; }

    /**
     * Selection, arguments and sort are ignored, unlike MediaStore, which filters and orders rows
     * by them.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files(uri)) {
            if (uri.getPathSegments().size() > 3 && id(file) != Long.parseLong(uri.getLastPathSegment())) continue;
            Object[] row = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                String name = projection[column];
                row[column] = name.equals(MediaStore.MediaColumns._ID) ? id(file) : name.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName()
                    : name.equals(MediaStore.MediaColumns.SIZE) ? file.length() : name.equals(MediaStore.MediaColumns.DATE_MODIFIED) ? file.lastModified() / 1000 : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * The mode is ignored and files always open read-only, unlike MediaStore, which also opens for
     * writing.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (File file : files(uri)) if (String.valueOf(id(file)).equals(uri.getLastPathSegment())) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * Null for every URI, unlike MediaStore, which reports MIME types.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only media."); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException("Read-only media."); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException("Read-only media."); }
}
