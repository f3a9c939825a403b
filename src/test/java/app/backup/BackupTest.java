/*
 * Checks backup and restore end to end. BackupManager must export the message tables and three
 * preference files to an encrypted file and then restore them exactly. It must refuse a wrong
 * password or a truncated file and leave the current data untouched in both cases. The SD card and
 * online providers are driven through their asynchronous check, upload and download calls, and
 * each callback result is recorded so the tests can wait on it and compare the whole sequence.
 */
package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.jav.apps.romeolive2.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  TestSupport site;
  BaseActivity activity;
  final ArrayList<String> results = new ArrayList<String>();
  /**
   * Each result is stored as "kind:value" in arrival order; waiting for the list to reach a size
   * is how each test knows an asynchronous step has ended.
   */
  final BackupProvider.BackupCallback callback = new BackupProvider.BackupCallback() {
    public void onCheckResult(boolean finished) {
      results.add("check:" + finished);
    }
    public void onUploadResult(boolean ok) {
      results.add("upload:" + ok);
    }
    public void onDownloadResult(boolean ok) {
      results.add("download:" + ok);
    }
  };

  @Before
  public void start() throws Exception {
    site = new TestSupport(500);
    activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
  }

  @After
  public void stop() {
    site.server.stop();
  }

  /**
   * Renders every row of mailsb and uflags plus the default, app and helper preferences as one
   * string, so two equal dumps mean the data matches exactly.
   */
  String dump() {
    SQLiteDatabase db = activity.getDatabaseManager().getDatabase();
    StringBuilder s = new StringBuilder();
    for (String table : new String[] { "mailsb", "uflags" }) {
      Cursor c = db.query(table, null, null, null, null, null, null);
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++) {
          s.append(c.getString(i)).append(',');
        }
        s.append(';');
      }
      c.close();
    }
    return s + PreferenceManager.getDefaultSharedPreferences(activity).getAll().toString()
        + activity.getSharedPreferences("RomeoLivePrefs", 0).getAll() + activity.getSharedPreferences("helper", 0).getAll();
  }

  @Test
  public void exportsAndImportsEverything() throws Exception {
    SQLiteDatabase db = activity.getDatabaseManager().getDatabase();
    // Writes 300 long rows so the export spans more than one read buffer; row 2 has a null text to
    // check that nulls survive.
    for (int i = 1; i <= 300; i++) {
      ContentValues v = new ContentValues();
      v.put("msgid", i);
      v.put("partner", 700);
      v.put("outgoing", i % 2);
      v.put("text", i == 2 ? null : "text " + i + " of a thread long enough to fill more than one read buffer");
      v.put("time", 1000 + i);
      db.insert("mailsb", null, v);
    }
    db.execSQL("insert into uflags values (700, 708, 1)");
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sound", true).commit();
    activity.getSharedPreferences("helper", 0).edit().putString("MessageThreadActivity", "160").commit();
    String before = dump();
    final ArrayList<String> progress = new ArrayList<String>();
    BackupManager manager = new BackupManager(activity, message -> progress.add(message));
    File file = File.createTempFile("backup", ".bin");
    assertTrue(manager.exportToFile(file.getPath(), "secret"));
    assertTrue(progress.get(0).startsWith("Backup: "));

    // Changes rows and settings after the export, so a later successful import is visible and a
    // failed one can be shown to have changed nothing.
    db.execSQL("delete from mailsb where msgid > 3");
    db.execSQL("update uflags set value = 0");
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sound", false).putInt("extra", 1).commit();
    activity.getSharedPreferences("helper", 0).edit().clear().commit();
    String changed = dump();

    // A wrong password must fail, set lastError and leave the changed data exactly as it was.
    assertFalse(manager.importFromFile(file.getPath(), "wrong"));
    assertNotNull(manager.lastError);
    assertEquals(changed, dump());

    assertTrue(manager.importFromFile(file.getPath(), "secret"));
    assertEquals(before, dump());
    // dump prints a null column as "null", so this count is what proves row 2 came back as a real
    // null.
    assertEquals(1, DatabaseUtils.queryNumEntries(db, "mailsb", "text is null"));

    // A damaged file fails and leaves everything as it was.
    byte[] whole = Files.readAllBytes(file.toPath());
    // Cutting the file to half its length makes it damaged, and the import must fail without
    // touching the restored data.
    Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
    assertFalse(manager.importFromFile(file.getPath(), "secret"));
    assertEquals(before, dump());
  }

  @Test
  public void sdCardProvider() throws Exception {
    // Before any upload the check still reports finished, but wasSuccessful is false because there
    // is no backup yet.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File local = new File(activity.getCacheDir(), "local.backup");
    SdCardBackup sd = new SdCardBackup(activity, local.getPath(), callback);
    sd.startCheckBackup();
    TestSupport.await(() -> results.size() == 1);
    assertFalse(sd.wasSuccessful());

    Files.write(local.toPath(), new byte[] { 1, 2, 3 });
    sd.startUpload();
    TestSupport.await(() -> results.size() == 2);
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(sd.getLocation()).toPath()));
    sd.startCheckBackup();
    TestSupport.await(() -> results.size() == 3);
    assertTrue(sd.wasSuccessful());
    // The upload leaves the local file gone, and the download must bring back the same three
    // bytes.
    assertFalse(local.exists());
    sd.startDownload();
    TestSupport.await(() -> results.size() == 4);
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(local.toPath()));
    assertEquals("[check:true, upload:true, check:true, download:true]", results.toString());

    // With storage removed, both the check and the upload fail, and the error text begins with
    // "Error: ".
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    sd.startCheckBackup();
    TestSupport.await(() -> results.size() == 5);
    assertFalse(sd.wasSuccessful());
    sd.startUpload();
    TestSupport.await(() -> results.size() == 6);
    assertEquals("upload:false", results.get(5));
    assertTrue(sd.getErrorMessage().startsWith("Error: "));
  }

  @Test
  public void onlineProvider() throws Exception {
    // A user name with a space and a non-ASCII letter, together with six arbitrary bytes, must
    // survive the upload and come back byte for byte.
    activity.getSharedPreferences("RomeoLivePrefs", 0).edit().putString("username", "Anna J\u00fcrgen").commit();
    File local = new File(activity.getCacheDir(), "local.backup");
    byte[] data = { 0, 13, 10, 45, 45, (byte) 200 };
    OnlineBackup online = new OnlineBackup(activity, local.getPath(), callback);
    online.startCheckBackup();
    TestSupport.await(() -> results.size() == 1);
    assertFalse(online.wasSuccessful());
    Files.write(local.toPath(), data);
    online.startUpload();
    TestSupport.await(() -> results.size() == 2);
    online.startCheckBackup();
    TestSupport.await(() -> results.size() == 3);
    assertTrue(online.wasSuccessful());
    online.startDownload();
    TestSupport.await(() -> results.size() == 4);
    assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    assertEquals("[check:true, upload:true, check:true, download:true]", results.toString());

    // Once the server is stopped, a direct download returns false and keeps the local file intact,
    // and every asynchronous call then reports false with hasError set.
    site.server.stop();
    assertFalse(online.download(online.remotePath));
    assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    results.clear();
    online.startUpload();
    TestSupport.await(() -> results.size() == 1);
    online.startCheckBackup();
    TestSupport.await(() -> results.size() == 2);
    assertTrue(online.hasError());
    online.startDownload();
    TestSupport.await(() -> results.size() == 3);
    assertTrue(online.hasError());
    assertEquals("[upload:false, check:false, download:false]", results.toString());
  }
}
