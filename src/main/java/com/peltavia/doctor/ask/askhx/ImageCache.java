/*
 * Process-wide singleton LRU cache of chat thumbnails, keyed by thumbnail path.
 */
package com.peltavia.doctor.ask.askhx;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 聊天图片缩略图的内存缓存，键为缩略图路径
 */
public class ImageCache {
	private static final ImageCache instance = new ImageCache();
	/**
	 * Capacity is one eighth of the VM heap limit in bytes, for example 16 MB for a 128 MB limit.
	 * sizeOf counts each bitmap in bytes, so eviction uses the same unit.
	 */
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static ImageCache getInstance() {
		return instance;
	}

	public Bitmap get(String key) {
		// Null keys are answered here because LruCache rejects them.
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}
}
