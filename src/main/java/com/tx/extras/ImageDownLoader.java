package com.tx.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures by URL: from memory, else from the "Images" folder under
 * FileUtils.getStorageDirectory(), else from the network in the background.
 */
public class ImageDownLoader {

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	/**
	 * Shared by every instance, since each caller makes its own ImageDownLoader.
	 */
	static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	static {
		pool.allowCoreThreadTimeOut(true);
	}
	private ArrayList<Future<?>> tasks = new ArrayList<Future<?>>();

	public ImageDownLoader(Context context) {
	}

	/**
	 * Returns the picture when it is cached; otherwise returns null, downloads it and passes it (null
	 * on failure) to the listener on the UI thread.
	 */
	public Bitmap downloadImage(final String url, final onImageLoaderListener listener) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) return bitmap;
		final File file = new File(FileUtils.getStorageDirectory() + "/Images", String.valueOf(url.hashCode()));
		if (file.exists() && (bitmap = BitmapFactory.decodeFile(file.getPath())) != null) {
			memoryCache.put(url, bitmap);
			return bitmap;
		}
		tasks.add(pool.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = download(url, file);
				if (bmp != null) memoryCache.put(url, bmp);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(bmp, url);
					}
				});
			}
		}));
		return null;
	}

	/**
	 * Drops this loader's downloads that have not started yet.
	 */
	public void cancelTask() {
		for (Future<?> task : tasks) task.cancel(false);
		tasks.clear();
	}

	/**
	 * Each download writes a file of its own and moves it into place once read, so loads of one picture
	 * at the same time never read each other's half-written or deleted file.
	 */
	private static Bitmap download(String url, File file) {
		File part = new File(file.getPath() + "-" + Thread.currentThread().getId());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			file.getParentFile().mkdirs();
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			part.delete();
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(part.getPath());
		if (bitmap == null) part.delete();
		else part.renameTo(file);
		return bitmap;
	}
}
