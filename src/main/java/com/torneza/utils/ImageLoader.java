/*
 * Keeps one process-wide map from URL to soft-referenced bitmap and a pool of three daemon threads
 * that fill it. loadBitmap answers from the map at once; on a miss it returns null and queues a
 * download and decode, whose bitmap is stored in the map and handed back through the caller's
 * Message. The static helpers all work on the single instance created at class load, so every
 * caller shares one cache.
 */
package com.torneza.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs in the background and keeps them in a memory cache.
 */
public final class ImageLoader {

	private static final ImageLoader	instance = new ImageLoader();

	/**
	 * Synchronized because pool threads put into it while other threads read and remove; soft
	 * references let the collector free bitmaps under memory pressure.
	 */
	private final Map<String, SoftReference<Bitmap>>	cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Three download threads; daemons, so they never keep the process alive
	 */
	private final ExecutorService	executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public Map<String, SoftReference<Bitmap>> getCache() {
		return cache;
	}

	/**
	 * Returns the cached bitmap of the URL. Otherwise returns null, downloads the image in the
	 * background and sends msg to its target with the bitmap (null on failure) in msg.obj.
	 */
	public static Bitmap loadBitmap(final String url, final Message msg) {
		if (url == null) {
			return null;
		}
		SoftReference<Bitmap> ref = instance.cache.get(url);
		// A reference the collector has cleared counts as a miss; its stale entry stays until a
		// new download overwrites it.
		Bitmap cached = ref == null ? null : ref.get();
		if (cached != null) {
			return cached;
		}
		instance.executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				byte[] data = HttpHelper.downloadBytes(url);
				if (data != null) {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				if (bitmap != null) {
					// Failed downloads and undecodable data are not cached, so the next call for
					// that URL tries again.
					instance.cache.put(url, new SoftReference<Bitmap>(bitmap));
				}
				// The message is sent even on failure, with a null obj; sendToTarget hands it to
				// its Handler, which handles it on that handler's thread rather than this pool
				// thread.
				if (msg != null && msg.getTarget() != null) {
					msg.obj = bitmap;
					msg.sendToTarget();
				}
			}
		});
		return null;
	}

	public static void removeFromCache(String url) {
		if (url != null) {
			instance.cache.remove(url);
		}
	}

	public static void clearCache() {
		instance.cache.clear();
	}
}
