/*
 * Serves a single image row from a content provider registered under the authority support.picked,
 * pointing at a real image file on the host disk. make writes the file, records its path in the
 * static field and registers the provider. query then builds the row from that path, so make must
 * run before the app queries the returned URI.
 */
package support;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The device's picker, the host's part: one content row holding the path of a real image file in
 * its _data column. Without a projection the provider picks the column order, as a device's does:
 * the path is not column 1.
 */
public class PickedImage extends ContentProvider {
	/**
	 * Static because Robolectric creates the provider instance itself; each make call overwrites
	 * it.
	 */
	public static String path;

	/** Writes a width x height image in the format to a temp file and returns the content URI to hand back. */
	public static Uri make(int width, int height, String format) throws IOException {
		File file = File.createTempFile("picked", "." + format);
		file.deleteOnExit();
		// A new buffer is all black; only size and format matter, e.g. make(37, 23, "png") gives
		// the 37-pixel width checked after upload.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
		path = file.getAbsolutePath();
		Robolectric.setupContentProvider(PickedImage.class, "support.picked");
		return Uri.parse("content://support.picked/images/1");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// With a projection, each requested column gets a value: _data gets the path, _id gets the
		// integer 1, and any other column the text picked; e.g. a projection of {_data} yields a
		// one-column row holding only the path.
		String[] columns = projection != null ? projection : new String[] { "_id", "_display_name", "_data" };
		MatrixCursor c = new MatrixCursor(columns);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			row[i] = "_data".equals(columns[i]) ? path : "_id".equals(columns[i]) ? (Object) 1 : "picked";
		}
		c.addRow(row);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Read-only: insert, delete and update change nothing.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
