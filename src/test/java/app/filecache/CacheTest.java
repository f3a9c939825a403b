/*
 * Exercises CacheManager's file entries on internal and SD storage: moving an existing entry to
 * the SD card, naming entries from URLs, write-once contents, size-based expiry that spares
 * entries still open, and clearing with a progress dialog. It also checks PictureCache's in-memory
 * limit, its least-recently-used eviction and its statistics string.
 */
package app.filecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.PicDrawable;
import net.jav.apps.romeolive2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;
import app.ui.ProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  Context ctx = RuntimeEnvironment.getApplication();

  static ByteArrayOutputStream bytes(int size, int value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < size; i++) {
      out.write(value);
    }
    return out;
  }

  @Test
  public void writesReadsAndMovesEntries() throws Exception {
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    // Puts an entry in the internal cache directory before start, so that scanning with the SD
    // card enabled must move it to the SD location.
    Files.write(new File(ctx.getCacheDir(), ".pic.old.jpg").toPath(), new byte[] { 9, 9 });
    CacheManager cache = new CacheManager(ctx, true);
    TestSupport.await(() -> cache.internalLocation.scanned && cache.sdcardLocation.scanned
        && !new File(ctx.getCacheDir(), ".pic.old.jpg").exists());
    assertTrue(cache.hasEntry("pic", "old.jpg"));
    assertTrue(new File(cache.sdcardLocation.getPath(), ".pic.old.jpg").exists());

    assertTrue(cache.writeEntry("pic", "http://img.example.com/a/b.jpg", bytes(3, 7)));
    assertTrue(cache.hasEntry("pic", "http://img.example.com/a/b.jpg"));
    assertEquals(3, cache.getEntrySize("pic", "http://img.example.com/a/b.jpg"));
    // The URL's last two path parts, a and b.jpg, are joined into the file name ".pic.ab.jpg".
    assertTrue(cache.getEntryPath("pic", "http://img.example.com/a/b.jpg").endsWith("/.pic.ab.jpg"));
    // Writing the same key again still returns true but keeps the first contents: the first byte
    // read is 7 and the size stays 3.
    assertTrue(cache.writeEntry("pic", "http://img.example.com/a/b.jpg", bytes(5, 1)));
    FileInputStream in = cache.openEntry("pic", "http://img.example.com/a/b.jpg");
    assertEquals(7, in.read());
    in.close();
    assertEquals(3, cache.getEntrySize("pic", "http://img.example.com/a/b.jpg"));
    assertFalse(cache.hasEntry("pic", "none.jpg"));
    assertNull(cache.openEntry("pic", "none.jpg"));
  }

  @Test
  public void expiresUnusedEntriesAndClears() throws Exception {
    CacheManager cache = new CacheManager(ctx, false);
    // Four 300 KB entries plus 10 bytes go past 1 MB, so expiry drops one 300 KB entry. p0 stays
    // because it is still open, leaving 3 * 307200 + 10 bytes.
    for (int i = 0; i < 4; i++) {
      cache.writeEntry("pic", "p" + i, bytes(300 * 1024, i));
    }
    FileInputStream open = cache.openEntry("pic", "p0");
    cache.writeEntry("pic", "small", bytes(10, 1));
    TestSupport.await(() -> cache.internalLocation.usedBytes < 1024 * 1024);
    assertEquals(3 * 300 * 1024 + 10, cache.internalLocation.usedBytes);
    assertTrue(cache.hasEntry("pic", "p0"));
    open.close();

    BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    ProgressDialog pd = activity.progress();
    pd.showProgress(0, R.string.loading, false, true);
    // The dialog's maximum is the file count before clearing, and its last progress value is one
    // less than that count.
    int files = new File(cache.internalLocation.getPath()).listFiles().length;
    cache.clearFiles(pd, cache.internalLocation);
    TestSupport.await(() -> new File(cache.internalLocation.getPath()).listFiles().length == 0);
    assertFalse(cache.hasEntry("pic", "p0"));
    assertEquals(0, cache.internalLocation.usedBytes);
    android.app.ProgressDialog shown = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    assertEquals(files, shown.getMax());
    assertEquals(files - 1, shown.getProgress());
  }

  @Test
  public void pictureCacheKeepsTwoMegabytes() {
    // Each 512x256 ARGB_8888 bitmap takes 512 * 256 * 4 bytes, which is 512 KB, so four of them
    // fill 2048 KB.
    PictureCache pictures = new PictureCache();
    for (int i = 0; i < 4; i++) {
      pictures.cache.put("p" + i, new PicDrawable(ctx.getResources(), Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888)));
    }
    assertTrue(pictures.getPicture("p0") != null);
    // Reading p0 just before made it recently used, so adding p4 evicts p1 instead.
    pictures.cache.put("p4", new PicDrawable(ctx.getResources(), Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888)));
    assertNull(pictures.getPicture("p1"));
    assertTrue(pictures.getPicture("p0") != null);
    assertTrue(pictures.toString().endsWith("PIC[entries=4,size=2048kb,evicts=1]"));

    // A drawable without a bitmap is never returned, and afterwards the cache holds three
    // pictures, 1536 KB, with two evictions counted.
    pictures.cache.put("bad", new PicDrawable(ctx.getResources(), null));
    assertNull(pictures.getPicture("bad"));
    assertTrue(pictures.toString().endsWith("PIC[entries=3,size=1536kb,evicts=2]"));
  }
}
