/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by string, and evicts the least
 * recently used ones once their combined byte size passes one eighth of the app's memory class.
 * putBitmap updates the running size under the object lock and then calls trimMemory, which
 * removes entries from the head of the access-ordered map until the total fits. getBitmap returns
 * the cached bitmap or null.
 */
package com.kd.lib.droid.net;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.android.volley.toolbox.ImageLoader;
import com.kd.lib.droid.tool.wrapper.ActivityUtil;

import java.util.LinkedHashMap;
import java.util.Map;

final class CustomImageCache implements ImageLoader.ImageCache {
    /**
     * The memory class is scaled to bytes and then cut to an eighth; a memory class of 64 gives 64
     * * 1024 * 1024 / 8 = 8,388,608 bytes.
     */
    private static final int MAX_MEMORY_CACHE_SIZE = ActivityUtil.getMemoryClass() * 1024 * 1024 / 8;
    /**
     * The true flag orders iteration by access, so the first entry is always the least recently
     * used one.
     */
    private final LinkedHashMap<String, Bitmap> memoryMap = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
    /**
     * Sum of getByteCount over every bitmap in memoryMap.
     */
    private int memorySize;

    // Evicts least recently used entries until the cache fits into MAX_MEMORY_CACHE_SIZE.
    private void trimMemory() {
        while(true) {
            String key;
            Bitmap value;
            synchronized (this) {
                // A negative total, or a non-zero total with an empty map, means the sizes no
                // longer match the map, and the code falls through to the throw below.
                if (this.memorySize >= 0 && (!this.memoryMap.isEmpty() || this.memorySize == 0)) {
                    if (this.memorySize <= MAX_MEMORY_CACHE_SIZE || this.memoryMap.isEmpty()) {
                        break;
                    }
                    Map.Entry<String, Bitmap> toEvict = this.memoryMap.entrySet().iterator().next();
                    key = toEvict.getKey();
                    value = toEvict.getValue();
                    this.memoryMap.remove(key);
                    // Uses the same getByteCount as putBitmap so that additions and removals
                    // cancel exactly.
                    this.memorySize -= getByteCount(value);
                    continue;
                }
                throw new IllegalStateException(this.getClass().getName() + ".getByteCount() is reporting inconsistent results!");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static final int getByteCount(Bitmap bitmap) {
        // From KitKat on, the allocation size is used, which can be larger than the pixel bytes
        // when a bitmap reuses a bigger buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        } else {
            return bitmap.getByteCount();
        }
    }

    @Override
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = this.memoryMap.get(key);

        if (bitmap != null) {
            return bitmap;
        }

        synchronized (this) {
            bitmap = this.memoryMap.get(key);

            if (bitmap != null) {
                return bitmap;
            }

        }
        return null;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        synchronized (this) {
            this.memorySize += getByteCount(bitmap);
            Bitmap oldValue = this.memoryMap.put(key, bitmap);
            // When a key is replaced, the old bitmap's size is subtracted so that the bitmap
            // stored under that key is counted only once.
            if (oldValue != null) {
                this.memorySize -= getByteCount(oldValue);
            }
        }

        // Called after the lock is released; trimMemory takes the lock again for each eviction
        // step.
        trimMemory();
    }
}
