/*
 * Opens read-only descriptors for files directly inside the app's cache/updates directory, named
 * by the URI's last path segment. It reports the APK MIME type for any URI, and query, insert,
 * delete and update do nothing.
 */
package id.telnevio.basmallacontroller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the APK that OnlineUpdate.download kept in cache/updates to the installer, as
 * content://<package>.update/<file name>, read-only.
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File directory = new File(getContext().getCacheDir(), "updates");
        String name = uri.getLastPathSegment();
        File file = name == null ? null : new File(directory, name);
        // A decoded segment holding a separator, such as a/b.apk, has parent updates/a and is
        // refused. Directories and absent files fail isFile.
        if (file == null || !directory.equals(file.getParentFile()) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
