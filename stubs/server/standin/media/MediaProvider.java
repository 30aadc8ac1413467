/*
 * STAND-IN: replaces the device's media store (authority media, the gallery's images), which every
 * phone has and Robolectric has not. Written from what the app does with a picked image: the
 * profile screen queries its MediaStore.Images.Media.DATA (file path) and decodes that file; the
 * contact form hands the content Uri to Picasso and to the mail app, which open it. It is not
 * Android's provider. A host or test puts an image file into the gallery through the resolver:
 * insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, {_data = path, mime_type}) gives its Uri.
 * Register it as the host: Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE};

    /** The gallery's images: the file path and type of each, its id is its index + 1. */
    private final List<String[]> images = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        images.add(new String[]{values.getAsString(MediaStore.Images.Media.DATA), values.getAsString(MediaStore.Images.Media.MIME_TYPE)});
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int id = 1; id <= images.size(); id++) {
            if (isItem(uri) && ContentUris.parseId(uri) != id) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = value(id, columns[c]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        return isItem(uri) ? image(uri)[1] : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isItem(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri + " (" + mode + ")");
        return ParcelFileDescriptor.open(new File(image(uri)[0]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no images");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app changes no images");
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private synchronized String[] image(Uri uri) throws IllegalArgumentException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > images.size()) throw new IllegalArgumentException("no image " + uri);
        return images.get((int) id - 1);
    }

    private Object value(int id, String column) {
        if (MediaStore.Images.Media._ID.equals(column)) return id;
        if (MediaStore.Images.Media.DATA.equals(column)) return images.get(id - 1)[0];
        if (MediaStore.Images.Media.MIME_TYPE.equals(column)) return images.get(id - 1)[1];
        return null;
    }
}
