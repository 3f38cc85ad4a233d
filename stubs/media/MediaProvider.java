package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks. Each
 * inserted row is a file of its own; it holds only what MediaStore.Images.Media.insertImage and
 * reading back a shared URI call.
 */
public class MediaProvider extends ContentProvider {
	private long rows;

	private File file(Uri uri) {
		return new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only a counter advances; the values are never kept, unlike Android's media provider,
		// which records them.
		return ContentUris.withAppendedId(uri, ++rows);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return file(uri).delete() ? 1 : 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Always null here, where Android's media provider returns a cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
