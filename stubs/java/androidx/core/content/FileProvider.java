// Stand-in for AndroidX's androidx.core.content.FileProvider: files are named under "root" by their
// absolute path (content://<authority>/root/<path>) and served read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** Shares app files with other apps through content Uris. */
public class FileProvider extends ContentProvider {

	private static final String ROOT = "root";

	public static Uri getUriForFile(Context context, String authority, File file) {
		// Any file gets a Uri here, named by its absolute path under "root"; the AndroidX
		// FileProvider only maps files under paths set in its XML meta-data and throws
		// IllegalArgumentException for others.
		return new Uri.Builder().scheme("content").authority(authority)
				.appendPath(ROOT).appendEncodedPath(Uri.encode(file.getAbsolutePath().substring(1), "/")).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file always opens read-only, while AndroidX honours the
		// requested mode.
		return ParcelFileDescriptor.open(toFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("No queries");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}

	private static File toFile(Uri uri) throws FileNotFoundException {
		String path = uri.getPath();
		if (!path.startsWith("/" + ROOT + "/")) {
			throw new FileNotFoundException("Not a shared file: " + uri);
		}
		return new File(path.substring(ROOT.length() + 1));
	}
}
