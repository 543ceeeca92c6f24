// Stand-in for the device's document storage: a DocumentsProvider serving
// Environment.getExternalStorageDirectory() under EXTERNAL_STORAGE_PROVIDER_AUTHORITY, with
// document ids "primary:<relative path>". Tests and the start register it as the system would.
package com.seltebex.stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class ExternalStorageProvider extends DocumentsProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /** Registers the provider with Robolectric, as the system would. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /** The document id of a file under the storage root. */
    public static String id(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        return "primary:" + (path.equals(root) ? "" : path.substring(root.length() + 1));
    }

    private static File file(String id) throws FileNotFoundException {
        if (!id.startsWith("primary:")) throw new FileNotFoundException(id);
        String rel = id.substring("primary:".length());
        File root = Environment.getExternalStorageDirectory();
        return rel.isEmpty() ? root : new File(root, rel);
    }

    /** A cursor with the asked columns, all four when none are asked. */
    private static MatrixCursor cursor(String[] projection) {
        // With no projection, this stub gives four columns; the platform's external storage
        // provider also returns the flags and last-modified columns by default.
        return new MatrixCursor(projection != null ? projection : COLUMNS);
    }

    private static void add(MatrixCursor cursor, File file) {
        String mime = Document.MIME_TYPE_DIR;
        if (!file.isDirectory()) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null) mime = "application/octet-stream";
        }
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
            .add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor queryRoots(String[] projection) {
        // This stub always returns an empty cursor with only the root id column and ignores the
        // projection, unlike the platform provider, which returns a row for each storage root with
        // its title, flags and document id.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        File file = file(id);
        if (!file.exists()) throw new FileNotFoundException(id);
        MatrixCursor cursor = cursor(projection);
        add(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = cursor(projection);
        File[] kids = file(parentId).listFiles();
        if (kids != null) for (File kid : kids) add(cursor, kid);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(file(parentId), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException("Could not create " + displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(file);
    }

    @Override
    public String renameDocument(String id, String displayName) throws FileNotFoundException {
        File from = file(id), to = new File(from.getParentFile(), displayName);
        if (!from.renameTo(to)) throw new FileNotFoundException("Could not rename " + id);
        return id(to);
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) throw new FileNotFoundException("Could not delete " + id);
    }
}
