/*
 * Records one cached file: its name, location, size, reference count and last access time. Entries
 * sort by an expiry score, and the cache deletes from the high-score end first.
 */
package app.filecache;

import java.io.File;

final class CacheEntry  implements Comparable {

    String fileName;
    CacheLocation location;
    long size;
    int refCount;
    long lastAccess;

    public CacheEntry(File in, CacheLocation location) {
        this.fileName = in.getName();
        this.location = location;
        size = in.length();
        lastAccess = (in.lastModified() > 0) ? in.lastModified() : System.currentTimeMillis();
    }

    /**
     * An unused entry scores (size/5000 + 1) times the seconds since last access, so 12000 bytes
     * idle for 60 s gives 3 * 60 = 180. An entry holding any reference scores -1 and sorts first.
     */
    private long score() {
        // weigh down the influence of the size
        long basedOnSize = (size / 5000) + 1;

        // items in use get the lowest score, so they are expired last
        return (isUnused()) ? (basedOnSize * ((System.currentTimeMillis() - lastAccess)  / 1000)) : -1;
    }

    @Override
    public final int compareTo(Object ent2) {
        final CacheEntry c2 = (CacheEntry) ent2;
        final long s1 = this.score();
        final long s2 = c2.score();

        return (s1 == s2) ? 0 : (s1 < s2 ? -1 : 1);
    }

    public final boolean isUnused() {
        return refCount == 0;        
    }

    /**
     * Never goes below zero, so an extra release does no harm.
     */
    public final void release() {
        if(refCount > 0) {
            refCount--;
        }
    }
}
