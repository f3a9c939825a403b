/*
 * Stand-in for the support library's LRU cache under its shrunk names (not served under them):
 * hands on to the platform's android.util.LruCache.
 */
package y.j;

import android.util.LruCache;

import java.util.Map;

public class f<K, V> extends LruCache<K, V> {

    public f(int maxSize) {
        super(maxSize);
    }

    /** get */
    public final V a(K key) {
        return get(key);
    }

    /** remove */
    public final V b(K key) {
        return remove(key);
    }

    /** size */
    public final int b() {
        return size();
    }

    /** eviction count */
    public final int c() {
        return evictionCount();
    }

    /** snapshot */
    public final Map<K, V> d() {
        return snapshot();
    }

    /** The size of an item; 1 unless a subclass says otherwise. */
    protected int c(V value) {
        return 1;
    }

    @Override
    protected final int sizeOf(K key, V value) {
        return c(value);
    }
}
