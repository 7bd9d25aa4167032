/*
 * A shared, process-wide cache of bitmaps keyed by string, backed by an LruCache measured in KiB.
 * Call initializeCache before adding or reading images; until then the add and clear methods do
 * nothing.
 */
package com.almera.foodapp;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    public static final String ACT = "BitmapCache";

    private static BitmapCache sCache;

    private LruCache<String, Bitmap> imagesWarehouse;


    /**
     * Created lazily on first call and reused after that.
     */
    public static BitmapCache getInstance() {
        if (sCache == null) {
            sCache = new BitmapCache();
        }
        return sCache;
    }

    public void initializeCache() {
        // Budget in KiB: a 256 MiB heap gives 262144 KiB and a cache of 32768 KiB.
        final int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMem / 8;

        imagesWarehouse = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in KiB, to match the capacity's units. For example, 4000 bytes per
                // row over 1000 rows gives 3906 KiB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }
    public void addImageToWarehouse(String key, Bitmap value) {
        // An existing key is never replaced, and null bitmaps are skipped because LruCache.put
        // rejects null.
        if (imagesWarehouse != null && imagesWarehouse.get(key) == null && value != null) {
            imagesWarehouse.put(key, value);
        }
    }

    public Bitmap getImageFromWarehouse(String key) {
        // A null key returns null here, because LruCache.get throws on a null key.
        if (key != null) {
            return imagesWarehouse.get(key);
        } else {
            return null;
        }
    }

    public void removeImageFromWarehouse(String key) {
        if (getImageFromWarehouse(key) != null) {
            imagesWarehouse.remove(key);
        }
    }

    public void clearCache() {
        if (imagesWarehouse != null) {
            // Removes every entry and leaves the cache ready to be filled again.
            imagesWarehouse.evictAll();
        }
    }
}
