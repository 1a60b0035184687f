/*
 * Resolves each request through three levels: the static memory cache keyed by url and size, the
 * file cache named by the url's hash, and finally an HTTP download into that file. DisplayImage
 * records the url for the view, then either shows a memory hit at once or clears the view and
 * queues a PhotosLoader on the shared pool. The loader rechecks that the view still wants this
 * url, fills the caches and hands the result to display. display runs on the main thread and drops
 * stale results using the same imageViews map.
 */
package jp.fenrevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the server into ImageViews in the background.
 *
 * A picture is downloaded once into a file cache (the app's cache directory) and decoded scaled
 * down to about the requested size, then kept in a memory cache. When a view is asked for several
 * pictures in turn, only the last request is shown. DisplayImage may be called from any thread;
 * the views are always changed on the main thread.
 */
public class ImageLoader {

	/**
	 * Shared by every instance, so screens that create a new loader for each refresh still reuse
	 * the decoded pictures. Soft references let the system reclaim them when memory runs low.
	 */
	private static final Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new LinkedHashMap<String, SoftReference<Bitmap>>(10, 1.5f, true));

	/**
	 * Last url asked for each view, also shared, so the last request wins even across instances.
	 */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Shared by all instances, so at most five loads run at once; later requests wait in the
	 * pool's queue.
	 */
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5);

	private final File cacheDir;
	/**
	 * Carries view updates from pool threads onto the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// Downloads go in an images subfolder of the app cache directory, the folder that
		// clearCache empties.
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * Shows the picture at url in imageView. size is the wanted width or height in pixels: the
	 * picture is decoded with the largest power-of-two reduction that keeps both sides at or above
	 * it. A picture already in memory is shown at once; otherwise the view is cleared and the
	 * picture is set when it has loaded. A picture that cannot be loaded leaves the view empty.
	 */
	public void DisplayImage(String url, ImageView imageView, int size) {
		// Recorded before anything else, so a request queued earlier for this view is seen as
		// stale when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = getFromMemory(url, size);
		if (bitmap != null) {
			display(new PhotoToLoad(url, imageView, size), bitmap);
		} else {
			// Clearing first keeps the view from showing an earlier url's picture while this one
			// loads.
			display(new PhotoToLoad(url, imageView, size), null);
			executorService.submit(new PhotosLoader(new PhotoToLoad(url, imageView, size)));
		}
	}

	/**
	 * Empties the memory and file caches, so pictures whose file on the server has changed are
	 * downloaded again.
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static String key(String url, int size) {
		// The size is part of the key because one url decoded for two sizes gives two bitmaps; a
		// url asked at 720 is stored under url#720.
		return url + "#" + size;
	}

	private Bitmap getFromMemory(String url, int size) {
		SoftReference<Bitmap> ref = memoryCache.get(key(url, size));
		// Null both when the picture was never cached and when the system has cleared the soft
		// reference.
		return ref == null ? null : ref.get();
	}

	private Bitmap getBitmap(String url, int size) {
		// The file name is the url's hash code, so the same url always maps to the same file.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));

		// A file left from an earlier download is decoded without going to the network.
		Bitmap b = decodeFile(f, size);
		if (b != null) {
			return b;
		}

		// from the server
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			// Written to a temporary file and renamed when complete, so a loader decoding the
			// same url at the same time never reads a half-written file.
			File tmp = File.createTempFile("download", null, cacheDir);
			OutputStream os = new FileOutputStream(tmp);
			copyStream(is, os);
			os.close();
			is.close();
			conn.disconnect();
			// When the rename fails, the temporary file is removed, and decodeFile then finds f
			// only if another loader has already put it there; otherwise null is returned.
			if (!tmp.renameTo(f)) {
				tmp.delete();
			}
			return decodeFile(f, size);
		} catch (Exception ex) {
			Log.e("ImageLoader", "load failed: " + url, ex);
			return null;
		}
	}

	/**
	 * Decodes the file scaled down by a power of two. Returns null when the file is missing or
	 * not a picture.
	 */
	private Bitmap decodeFile(File f, int size) {
		if (!f.exists()) {
			return null;
		}
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			// This first pass fills only outWidth and outHeight; no pixels are allocated.
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Example with size 400 and a 2000x1600 picture: 1000x800 passes, so scale becomes 2;
			// 500x400 still passes, so scale becomes 4; 250x200 fails, so the picture is decoded
			// at 500x400. A size of 0 or less skips the loop and decodes at full size.
			while (size > 0) {
				if (width_tmp / 2 < size || height_tmp / 2 < size) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// inSampleSize 4 makes each side a quarter of the original.
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			return bitmap;
		} catch (Exception e) {
			Log.e("ImageLoader", "decode failed: " + f, e);
			return null;
		}
	}

	private static void copyStream(InputStream is, OutputStream os) throws java.io.IOException {
		byte[] bytes = new byte[4096];
		int count;
		// read returns -1 only at end of stream; a read may fill less than the buffer, so only
		// count bytes are written.
		while ((count = is.read(bytes)) != -1) {
			os.write(bytes, 0, count);
		}
	}

	/**
	 * True when the view has been asked for another picture since this request.
	 */
	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = imageViews.get(photoToLoad.imageView);
		// A missing entry also counts as reused, so nothing is drawn into a view that has no
		// recorded url.
		return tag == null || !tag.equals(photoToLoad.url);
	}

	/**
	 * Sets the bitmap (null clears the view) on the main thread, unless the view has moved on to
	 * another url by then.
	 */
	private void display(final PhotoToLoad photoToLoad, final Bitmap bitmap) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (imageViewReused(photoToLoad)) {
					return;
				}
				if (bitmap != null) {
					photoToLoad.imageView.setImageBitmap(bitmap);
				} else {
					photoToLoad.imageView.setImageDrawable(null);
				}
			}
		};
		// Runs at once on the main thread, as when DisplayImage is called from the UI, so the view
		// is set or cleared before the call returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	// Task for the queue
	private static class PhotoToLoad {
		public final String url;
		public final ImageView imageView;
		public final int size;

		public PhotoToLoad(String u, ImageView i, int s) {
			url = u;
			imageView = i;
			size = s;
		}
	}

	/**
	 * Pool task for one request; it does the file and network work of getBitmap off the main
	 * thread.
	 */
	private class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			// Skips the load entirely when the view moved on while this task waited in the queue.
			if (imageViewReused(photoToLoad)) {
				return;
			}
			// Another request for the same picture may have finished while this one waited.
			Bitmap bmp = getFromMemory(photoToLoad.url, photoToLoad.size);
			if (bmp == null) {
				bmp = getBitmap(photoToLoad.url, photoToLoad.size);
			}
			// Failed loads are not cached, so a later DisplayImage for the same url tries again.
			if (bmp != null) {
				memoryCache.put(key(photoToLoad.url, photoToLoad.size), new SoftReference<Bitmap>(bmp));
			}
			// Called even with null, which clears the view only if it still wants this url.
			display(photoToLoad, bmp);
		}
	}
}
