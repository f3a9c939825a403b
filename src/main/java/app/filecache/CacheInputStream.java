/*
 * A file stream over a cached entry. Closing it releases the reference that openEntry took, so
 * expiry can delete the file again; the entry is cleared, so a second close releases nothing.
 */
package app.filecache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CacheInputStream extends FileInputStream {

    CacheEntry entry = null;

    public CacheInputStream(String name) throws FileNotFoundException {
        super(name);
    }

    @Override
    public final void close() throws IOException {
        if (entry != null) {
            entry.release();
            entry = null;
        }

        super.close();
    }
}
