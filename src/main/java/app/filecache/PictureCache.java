/*
 * Holds decoded pictures in memory in an LruCache keyed by string and limited to 2 MB of bitmap
 * data. getPicture hands out only items that have a bitmap and a positive intrinsic height, and
 * evicts anything else.
 */
package app.filecache;

import android.util.LruCache;

import net.jav.apps.romeolive2.PicDrawable;

public final class PictureCache {

    public LruCache<String, PicDrawable> cache = new LruCache<String, PicDrawable>(2097152) {

        @Override
        protected final int sizeOf(String key, PicDrawable item) {
            return sizeOf(item);
        }

        // Bytes per row times height, so 400 bytes by 100 rows counts as 40000. If the bitmap is
        // missing or the call fails, 20 KB is assumed.
        private int sizeOf(final PicDrawable item) {
            int size = 20 * 1024;

            try {
                size = item.bitmap.getRowBytes() * item.bitmap.getHeight();
            } catch (Exception e) {
            }

            return size;
        }
    };

    public static boolean isValidPicture(PicDrawable item) {
        return item != null && item.getIntrinsicHeight() > 0 && item.bitmap != null;
    }

    /**
     * A miss also goes through evict, which then removes nothing; the caller gets null either way.
     */
    public final PicDrawable getPicture(String key) {
        synchronized (cache) {
            PicDrawable item = cache.get(key);

            if (!isValidPicture(item)) {
                item = null;
                evict(key);
            }

            return item;
        }
    }

    public final void evict(String key) {
        cache.remove(key);
    }

    @Override
    public final String toString() {
        return cache.toString()
               + String.format("PIC[entries=%d,size=%dkb,evicts=%d]", cache.snapshot().size(), cache.size() / 1024, cache.evictionCount());
    }
}
