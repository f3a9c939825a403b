/*
 * Describes one cache directory with a byte budget and a running usage total. reset revalidates
 * the directory and zeroes both usage and the scanned flag, so the counts must be rebuilt by a
 * rescan. getPath returns null while the location is invalid.
 */
package app.filecache;

import android.os.StatFs;

import java.io.File;

import app.util.HtmlUtils;

public final class CacheLocation {
    public boolean valid;
    public long maxBytes;
    public long usedBytes = 0;
    String name;
    private File dir;
    boolean scanned;

    public CacheLocation(String name, File dir, long maxBytes) {
        this.name = name;
        this.dir = dir;
        this.maxBytes = maxBytes;
        reset();

         HtmlUtils.info(this, "Created cache location " + name + " at " + dir + ", validity=" + valid);
    }

    public final void reset() {
        valid = validate();
        usedBytes = 0;
        scanned = false;
    }

    /**
     * Creates the directory if it is missing, then lets HtmlUtils.checkDirectory decide validity;
     * a null directory is always invalid.
     */
    public final boolean validate() {
        if (dir == null) {
            valid = false;
        } else {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            valid = HtmlUtils.checkDirectory(dir, false);
        }

        return valid;
    }

    public final String getPath() {
        return valid ? (dir + File.separator) : null;
    }

    public final long getAvailableBytes() {
        if (valid) {
            try {
                StatFs fs = new StatFs(dir.toString());
                // The block count is widened to double before the multiply, so the product of two
                // ints cannot overflow. An invalid location, or any StatFs error, yields 0.
                double blocks = fs.getAvailableBlocks();
                return (long) (blocks * fs.getBlockSize());
            } catch (Exception e) {
            }
        }

        return 0;
    }

    public final long getAvailableMb() {
        return getAvailableBytes() / 1024 / 1024;
    }

    public final void addUsedBytes(long amount) {
        usedBytes += amount;
    }

    @Override
    public final String toString() {
        return "Location[" + ((valid) ? "valid" : "invalid") + ", name=" + name + ", size=" + (usedBytes / 1024) + "kB]";
    }

}
