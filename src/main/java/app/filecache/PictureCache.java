package app.filecache;

import net.jav.apps.romeolive2.PicDrawable;

import y.j.f;

public final class PictureCache {

    public f<String, PicDrawable> cache = new f(2097152) {

        @Override
        protected final int c(Object item) {
            return sizeOf((PicDrawable) item);
        }

        private int sizeOf(final PicDrawable item) {
            int size = 20 * 1024;

            try {
                // Bitmap bytes, e.g. a 100x100 ARGB_8888 bitmap has 400-byte rows and gives 40000.
                // If the bitmap is missing or the call throws, 20 KB is used.
                size = item.bitmap.getRowBytes() * item.bitmap.getHeight();
            } catch (Exception e) {
            }

            return size;
        }
    };

    /**
     * A picture needs a positive intrinsic height and a bitmap to be usable.
     */
    public static boolean isValidPicture(PicDrawable item) {
        return item != null && item.getIntrinsicHeight() > 0 && item.bitmap != null;
    }

    public final PicDrawable getPicture(String key) {
        synchronized (cache) {
            PicDrawable item = cache.a(key);

            // An absent or unusable picture is returned as null and its key is evicted.
            if (!isValidPicture(item)) {
                item = null;
                evict(key);
            }

            return item;
        }
    }

    public final void evict(String key) {
        cache.b(key);
    }

    @Override
    public final String toString() {
        return cache.toString()
               + String.format("PIC[entries=%d,size=%dkb,evicts=%d]", cache.d().size(), cache.b() / 1024, cache.c());
    }
}
