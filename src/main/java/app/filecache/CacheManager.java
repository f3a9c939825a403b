/*
 * Keeps a disk cache of byte blobs across an internal and an sdcard CacheLocation, with an
 * in-memory map from file name to CacheEntry guarded by synchronizing on that map. Writers call
 * writeEntry, which may start a background expiry pass and then stores the data through a temp
 * file renamed to a key built from type and path. Readers use hasEntry, openEntry or getEntryPath
 * with the same key. Scans run on background threads and rebuild each location's entries and
 * usage, then pick the active location and move internal files to the sdcard. Media mount and
 * removal broadcasts trigger revalidation and rescans.
 */
package app.filecache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import app.ui.ProgressDialog;
import app.util.FormEncoder;
import app.util.HtmlUtils;
import app.util.IoHelper;

public final class CacheManager {

    /**
     * The match is greedy, so everything up to the last ".com/" is stripped, and extensionFor then
     * removes the slashes: a key "<host>.com/a/b.jpg" gives ".ab.jpg".
     */
    public static final Pattern HOST_PATTERN = Pattern.compile(".*\\.com/");
    /**
     * The budget for the sdcard location: 2 MB on low-end devices, otherwise 10 MB. The internal
     * location gets a fixed 1 MB.
     */
    private static final long MAX_SIZE = (FormEncoder.isLowEndDevice() ? 2 : 10) * 1024l * 1024l;

    public Context context;
    public BroadcastReceiver sdCardReceiver = null;

    public CacheLocation internalLocation;
    public CacheLocation sdcardLocation;

    private CacheLocation activeLocation;

    /**
     * Keyed by file name, which equals the key from buildKey; every access synchronizes on this
     * map. The expiring and remounting flags are guarded by the manager itself.
     */
    HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
    boolean expiring = false;

    boolean remounting = false;

    /**
     * Without doScan, nothing is scanned and no receiver is registered, so the internal location
     * stays active.
     */
    public CacheManager(Context ctx, boolean doScan) {
        this.context = ctx;

        internalLocation = new CacheLocation("internal", context.getCacheDir(), 1 * 1024 * 1024);
        sdcardLocation = new CacheLocation("sdcard", new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/.cache"), MAX_SIZE);

        activeLocation = internalLocation;

        if (doScan) {
            scanLocation(internalLocation);
            scanLocation(sdcardLocation);

            sdCardReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context ctx, Intent intent) {
                    HtmlUtils.debug(CacheManager.this, "Received SDCard event: " + intent.getData());
                    refreshLocations();
                }
            };

            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            context.registerReceiver(sdCardReceiver, filter);

            refreshLocations();
        }
    }

    /**
     * The leading dot makes every cache file hidden, which is what scanLocation looks for; type
     * "pic" with the key above gives ".pic.ab.jpg".
     */
    private static String buildKey(String type, String key) {
        return '.' + type + extensionFor(key);
    }

    public static final String extensionFor(String key) {
        return (key == null) ? ".null" : '.' + HOST_PATTERN.matcher(key).replaceFirst("").replace("/", "");
    }

    /**
     * The sdcard should count as valid only when storage is mounted and its cache directory
     * exists. On a mismatch it is revalidated and one rescan thread is started; the remounting
     * flag keeps a second event from starting another scan while one runs. Errors are logged and
     * swallowed.
     */
    private void refreshLocations() {
        try {
            boolean shouldBeValid = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && sdcardLocation.getPath() != null
                                    && new File(sdcardLocation.getPath()).exists();

            if (sdcardLocation.valid != shouldBeValid) {
                sdcardLocation.validate();

                boolean startRemount;
                synchronized(this) {
                    startRemount = !remounting;
                    if (startRemount) {
                        remounting = true;
                    }
                }

                if (startRemount) {
                    new Thread (new Runnable() {
                        @Override
                        public final void run() {
                            scanLocation(internalLocation);
                            scanLocation(sdcardLocation);

                            synchronized (CacheManager.this) {
                                remounting = false;
                            }
                        }
                    }, "RL/remountEvent").start();
                }
            }

            selectLocation();

        } catch (Exception ex) {
            HtmlUtils.debug(this, "problem validating sdcard", ex);
        }
    }

    private void selectLocation() {
        CacheLocation oldLoc = activeLocation;

        // The sdcard is chosen only once it is valid and its scan has finished; otherwise writes
        // go to internal storage.
        activeLocation = (sdcardLocation.valid && sdcardLocation.scanned) ? sdcardLocation : internalLocation;

        if (activeLocation != oldLoc) {
             HtmlUtils.debug(this, "Changed cache location to " + activeLocation.name);
        }
    }

    private static boolean isSkippable(File file) {
        return !file.isFile() || ".nomedia".equals(file.getName());
    }

    private static boolean isOverLimit(CacheLocation loc) {
        return loc.usedBytes > loc.maxBytes;
    }

    /**
     * Runs only when usage exceeds maxBytes, and deletes down to 90% of it, so a 10 MB budget is
     * trimmed below 9 MB. After an ascending sort, entries are taken from the end, so the highest
     * scores go first: large files that have been idle a long time. Entries still in use are
     * dropped from the list but stay on disk.
     */
    private static void expire(CacheManager mngr, CacheLocation loc, ArrayList<CacheEntry> entries) {

        if (isOverLimit(loc)) {

            long before = System.currentTimeMillis();
            long threshold = (long) (loc.maxBytes * 0.9);

            long removedEntries = 0;
            long removedEntriesMissing = 0;
            long removedSize = 0;

            HtmlUtils.debug(mngr, "Expiry: start expire " + loc.name + ", has " + loc.usedBytes / 1024
                    + "kb in " + entries.size() + " files, to " + threshold / 1024 + "kb");

            try {
                // Sorting reads refCount and lastAccess, which openEntry changes under this same
                // lock.
                synchronized (mngr.entries) {
                    Collections.sort(entries);
                }

                while (threshold < loc.usedBytes && entries.size() > 0) {
                    CacheEntry entry = entries.remove(entries.size() - 1);

                    File victim = new File(loc.getPath() + entry.fileName);

                    // A file that is already gone only needs its mapping and usage removed.
                    if (!victim.exists()) {
                        synchronized (mngr.entries) {
                            mngr.entries.remove(entry.fileName);
                            loc.addUsedBytes(-entry.size);
                            removedSize += entry.size;
                            removedEntriesMissing += 1;
                        }
                        continue;
                    }

                    if (entry.isUnused() && !isSkippable(victim)) {
                        synchronized (mngr.entries) {
                            victim.delete();
                            mngr.entries.remove(entry.fileName);
                            loc.addUsedBytes(-entry.size);

                            removedSize += entry.size;
                            removedEntries += 1;

                            // Pauses 100 ms after every tenth deletion.
                            if (removedEntries % 10 == 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }

                before = System.currentTimeMillis() - before;

                HtmlUtils.debug(mngr, "Expiry: done " + loc.name + " in " + before + "ms, removed " + removedSize / 1024
                        + "kb in " + removedEntries + " and " + removedEntriesMissing + " missing files");
            } catch (Exception e) {
                 HtmlUtils.debug(mngr, "expiry failed", e);
            }

        }
    }

    /**
     * Runs only once both locations are scanned. Internal entries are collected under the lock and
     * then copied outside it. For each moved file, its size is shifted from the internal to the
     * sdcard usage total and its entry is repointed to the sdcard.
     */
    private static void moveFiles(CacheManager mngr) {
        if (mngr.internalLocation.scanned && mngr.sdcardLocation.scanned) {
            try {
                ArrayList<CacheEntry> inInternal = new ArrayList<CacheEntry>();

                synchronized (mngr.entries) {
                    for (Map.Entry<String, CacheEntry> entry: mngr.entries.entrySet()) {
                        if (entry.getValue().location == mngr.internalLocation) {
                            inInternal.add(entry.getValue());
                        }
                    }
                }

                long movedFiles = 0;

                for (CacheEntry entry: inInternal) {
                    File iFile = new File(mngr.internalLocation.getPath() + entry.fileName);
                    File sFile = new File(mngr.sdcardLocation.getPath() + entry.fileName);

                    // The size is read before any copy, so both usage totals change by the same
                    // amount.
                    long size = iFile.length();

                    if (!isSkippable(iFile)) {
                        // A whole file already on the sdcard counts as moved, so only the internal
                        // copy is deleted; a part left by a failed copy is copied over.
                        boolean moved = sFile.exists() && sFile.length() == size;

                        if (!moved && iFile.exists()) {
                            FileOutputStream sOut = new FileOutputStream(sFile);
                            moved = IoHelper.copy(new FileInputStream(iFile), sOut);
                        }

                        if (moved) {
                            iFile.delete();

                            entry.location = mngr.sdcardLocation;
                            mngr.internalLocation.addUsedBytes(-size);
                            mngr.sdcardLocation.addUsedBytes(size);

                            movedFiles += 1;
                        }
                    }
                }

                 HtmlUtils.debug(mngr, "Found and moved " + movedFiles + " of " + inInternal.size() + " files from "
                                              + mngr.internalLocation.name + " to " + mngr.sdcardLocation.name);

            } catch (Exception e) {
                 HtmlUtils.debug(mngr, "Problem cleaning / moving old cache data", e);
            }
        }
    }

    /**
     * Returns at once for an invalid location. Otherwise a background thread deletes every
     * non-skippable file in the directory, mapped or not, subtracts mapped sizes from their
     * location's usage and reports each index to the optional dialog.
     */
    public final void clearFiles(final ProgressDialog pd, final CacheLocation location) {
        if (!location.valid) {
            return;
        }

        HtmlUtils.debug(this, "Start clearing files on " + location.name + ", free space reported is " + location.getAvailableMb() + "MB");

        final Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                final long before = System.currentTimeMillis();

                File[] files = new File(location.getPath()).listFiles();
                long deleted = 0;

                if (pd != null) {
                    pd.setRange(0, files.length);
                }

                for (int i = 0; i < files.length; ++i) {

                    File file = files[i];

                    if (!isSkippable(file)) {
                        synchronized (entries) {
                            CacheEntry entry = entries.remove(file.getName());
                            if (entry != null) {
                                entry.location.addUsedBytes(-entry.size);
                            }
                            file.delete();
                            ++deleted;
                        }
                    }

                    if (pd != null) {
                        pd.setProgress(i);
                    }
                }

                HtmlUtils.debug(CacheManager.this, "Done clearing files on " + location.name + " in "
                        + (System.currentTimeMillis() - before) + "ms, deleted " + deleted + " files");
            }
        }, "RL/cacheClear");
        t.start();
    }

    /**
     * Synchronously resets the location and drops every mapping that points at it; if the location
     * is valid, a background thread then rebuilds them. When that thread finishes, it marks the
     * location scanned, reselects the active location and tries to move internal files to the
     * sdcard.
     */
    private void scanLocation(final CacheLocation location) {

        location.reset();

        synchronized (entries) {
            Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator();

            long prescanned = 0;

            while(it.hasNext()) {
                Map.Entry<String, CacheEntry> entry = it.next();

                if (entry.getValue().location == location) {
                    it.remove();
                    ++prescanned;
                }
            }

            if (prescanned > 0) {
                 HtmlUtils.debug(CacheManager.this, "Prescan for files on " + location.name + " removed " + prescanned + " entries from mapping");
            }
        }

        if (location.valid) {
             HtmlUtils.debug(CacheManager.this, "Start scanning for files on " + location.name + ", free space reported is " + location.getAvailableMb() + "MB");

            final Thread t = new Thread(new Runnable() {
                @Override
                public final void run() {
                    final long before = System.currentTimeMillis();

                    long added = 0;
                    File[] files = new File(location.getPath()).listFiles();

                    for (int i = 0; i < files.length; ++i) {
                        File file = files[i];

                        // Only hidden regular files are indexed, which matches the dot-prefixed
                        // names that buildKey produces.
                        if (file.isFile() && file.isHidden()) {
                            CacheEntry entry = new CacheEntry(file, location);

                            synchronized (entries) {
                                entries.put(file.getName(), entry);
                            }

                            ++added;
                            // Usage starts from zero after reset, so it ends as the sum of the
                            // indexed file sizes.
                            location.addUsedBytes(entry.size);
                        }
                    }

                    location.scanned = true;

                     HtmlUtils.debug(CacheManager.this, "Done scanning for files on " + location.name + " in " + (System.currentTimeMillis() - before) + "ms, "
                                                          + location.usedBytes / 1024 + "kB in " + added + " files");

                    selectLocation();
                    moveFiles(CacheManager.this);
                }
            }, "RL/cacheScan");
            t.start();
        } else {
             HtmlUtils.debug(CacheManager.this, "Skip scanning for files on " + location.name + ", no valid state");
        }
    }

    /**
     * An entry whose location has since become invalid counts as missing.
     */
    public final boolean hasEntry(String type, String path) {
        String key = buildKey(type, path);

        synchronized(entries) {
            CacheEntry entry = entries.get(key);
            return entry != null && entry.location.valid;
        }
    }

    public final long getEntrySize(String type, String path) {
        String key = buildKey(type, path);

        synchronized(entries) {
            CacheEntry entry = entries.get(key);
            return (entry == null) ? 0 : entry.size;
        }
    }

    /**
     * A hit updates lastAccess and takes a reference before the file is opened, so expiry skips it
     * until the returned CacheInputStream is closed. If opening fails, the reference is released,
     * the mapping is dropped and the locations are rechecked. Misses and failures both return
     * null.
     */
    public final FileInputStream openEntry(String type, String path) {
        String key = buildKey(type, path);

        synchronized (entries) {
            CacheEntry entry = entries.get(key);

            if (entry != null && entry.location.valid) {
                entry.lastAccess = System.currentTimeMillis();
                entry.refCount++;
                try {
                    CacheInputStream fis = new CacheInputStream(entry.location.getPath() + key);
                    fis.entry = entry;

                    return fis;

                } catch (Exception ex) {
                     HtmlUtils.info(this, "tried to use not existant entry for: " + key);
                    entry.release();
                    entries.remove(key);

                    refreshLocations();
                }
            }
        }

        return null;
    }

    /**
     * Changes neither lastAccess nor refCount; a mapping whose file does not exist is removed.
     */
    public final String getEntryPath(String type, String path) {
        String key = buildKey(type, path);

        synchronized(entries) {
            CacheEntry entry = entries.get(key);

            String result = (entry != null) ? entry.location.getPath() + key : null;

            if (result == null || !new File(result).exists()) {
                entries.remove(key);
            }

            return result;
        }
    }

    /**
     * When either location is over budget, starts a background expiry pass, at most one at a time,
     * then writes the stream to a temp file in the active location. If the temp file cannot be
     * created, the locations are refreshed, and after a one-second wait one retry is made in
     * whichever location is active then. Both streams are closed in every case. The temp file is
     * then renamed to the key; if the key is already mapped, the new data is discarded, the old
     * entry is kept and true is still returned.
     */
    public final boolean writeEntry(String type, String path, ByteArrayOutputStream in) {
        synchronized (this) {
            if (!expiring && (isOverLimit(internalLocation) || isOverLimit(sdcardLocation))) {
                expiring = true;

                new Thread(new Runnable() {
                    public final void run() {
                        ArrayList<CacheEntry> iEntries = new ArrayList<CacheEntry>();
                        ArrayList<CacheEntry> eEntries;

                        synchronized (entries) {
                            eEntries = new ArrayList<CacheEntry>(entries.values());
                        }

                        // Walks backwards so that remove(i) does not shift entries not yet
                        // visited; what remains are the sdcard entries.
                        for (int i = eEntries.size() - 1; i >= 0; --i) {
                            if (eEntries.get(i).location == internalLocation) {
                                iEntries.add(eEntries.remove(i));
                            }
                        }

                        expire(CacheManager.this, internalLocation, iEntries);
                        expire(CacheManager.this, sdcardLocation, eEntries);

                        synchronized (CacheManager.this) {
                            expiring = false;
                        }
                    }
                }, "RL/cacheExpire").start();
            }
        }

        File tmpFile = null;
        // Captured so the entry and its usage are booked on the location the temp file was created
        // in, even if the active location changes meanwhile.
        CacheLocation location = activeLocation;

        try {
            tmpFile = File.createTempFile(".tmp", ".tmp", new File(location.getPath()));
        } catch (Exception ex) {
            HtmlUtils.warn(this, "Can not create tempfile");

            refreshLocations();

            try {
                Thread.sleep(1000);
            } catch (Exception e2) {
            }

            tmpFile = null;
        }

        FileOutputStream out = null;

        try {
            if (tmpFile == null) {
                location = activeLocation;
                tmpFile = File.createTempFile(".tmp", ".tmp", new File(location.getPath()));
            }

            out = new FileOutputStream(tmpFile);

            in.writeTo(out);
        } catch (Exception ex) {
            if (tmpFile != null) {
                tmpFile.delete();
                tmpFile = null;
            }

             HtmlUtils.debug(this, "writeToCache EX", ex);
        } finally {
            HtmlUtils.closeQuietly(out);
            HtmlUtils.closeQuietly(in);
        }

        if (tmpFile == null) {
            return false;
        }

        String key = buildKey(type, path);

        synchronized (entries) {
            CacheEntry old = entries.get(key);

            if (old == null) {
                File file = new File(location.getPath() + key);
                if (tmpFile.renameTo(file)) {
                    CacheEntry entry = new CacheEntry(file, location);
                    entries.put(file.getName(), entry);
                    // Usage grows only when a new key is added.
                    location.addUsedBytes(file.length());

                    return true;
                } else {
                     HtmlUtils.warn(this, "writeToCache: could not rename tempfile: " + key);
                    tmpFile.delete();
                }

            } else {
                tmpFile.delete();
                return true;
            }

            return false;
        }
    }
}
