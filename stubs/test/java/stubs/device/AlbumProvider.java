/*
 * Unlike MediaStore, rows live only in memory, files sit under this app's external "album" folder,
 * and query ignores selection and sort order.
 */
package stubs.device;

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
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the album, the system's MediaStore provider (tests only; register it for the
 * "media" authority): insert keeps the row and creates its file, RELATIVE_PATH/DISPLAY_NAME
 * under a folder of the app's, with the MIME type's extension where the name has none;
 * openFile opens that file; query answers DISPLAY_NAME and DATA.
 */
public class AlbumProvider extends ContentProvider {

    private final Map<Long, File> rows = new ConcurrentHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = new File(getContext().getExternalFilesDir("album"), relativePath == null ? "" : relativePath);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // 如系统相册：名称没有扩展名时按 MIME 类型补上
        if (!name.contains(".") && mimeType != null) {
            String subtype = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase();
            name += "jpeg".equals(subtype) ? ".jpg" : "." + subtype;
        }
        File file = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !file.isFile() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        long id = nextId++;
        rows.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = rows.get(ContentUris.parseId(uri));
        if (file != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = file.getName();
                } else if (MediaStore.MediaColumns.DATA.equals(columns[i])) {
                    row[i] = file.getAbsolutePath();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where MediaStore gives the item's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete change nothing and return 0, where MediaStore applies them.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
