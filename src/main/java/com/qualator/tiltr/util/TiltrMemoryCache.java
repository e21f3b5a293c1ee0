/*
 * Lazily created, process-wide cache of bitmaps by string key. Its cap is 80% of the VM's maximum
 * heap, in KB. An add is refused once the summed size of the stored bitmaps reaches the cap, and
 * the refusal sets the full flag; clearAllBitmaps recycles and removes every bitmap and resets
 * that flag.
 */
package com.qualator.tiltr.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TiltrMemoryCache {

	private boolean isFull;
	private int maxSize;
	private static TiltrMemoryCache cache;

	private ConcurrentHashMap<String, Bitmap> cacheMemory;

	private TiltrMemoryCache() {
		// The flag starts true, and adding never clears it; only clearAllBitmaps or setFull does.
		isFull = true;
		// For example, a 256 MB heap gives 262144 KB and a cap of 209715 KB.
		maxSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) * 0.8);
		cacheMemory = new ConcurrentHashMap<String, Bitmap>();
	}

	public static TiltrMemoryCache getSharedManager() {
		if (cache == null) {
			cache = new TiltrMemoryCache();
		}
		return cache;
	}

	public void addBitmapWithKey(String key, Bitmap bitmap) {
		synchronized (cacheMemory) {
			// The size is checked before the put, so a large bitmap added just under the cap can
			// push the total past it. A duplicate key replaces the earlier bitmap.
			if (getCurrentCacheSize() < maxSize) {
				cacheMemory.put(key, bitmap);
			} else {
				setFull(true);
			}
		}
	}

	public Bitmap getBitmapWithKey(String key) {
		synchronized (cacheMemory) {
			if (cacheMemory.keySet().contains(key)) {
				return cacheMemory.get(key);
			} else {
				return null;
			}
		}
	}

	public int getCurrentCacheSize() {
		synchronized (cacheMemory) {
			int currentSize = 0;
			Iterator<Bitmap> it = cacheMemory.values().iterator();
			while (it.hasNext()) {
				// The integer division runs per bitmap, so a bitmap under 1024 bytes counts as 0
				// KB.
				currentSize += it.next().getByteCount() / 1024;
			}

			return currentSize;
		}
	}

	public void clearAllBitmaps(int whichOne) {
		synchronized (cacheMemory) {
			List<String> list = new ArrayList<String>(cacheMemory.keySet());
			Collections.sort(list);
			for (String string : list) {
				// Recycling frees the pixel memory, so callers still holding one of these bitmaps
				// can no longer draw it.
				cacheMemory.get(string).recycle();	
			}
			cacheMemory.clear();
			setFull(false);
		}
	}

	public boolean isFull() {
		return isFull;
	}

	public void setFull(boolean isFull) {
		this.isFull = isFull;
	}

}
