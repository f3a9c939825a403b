package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rl2code.api.MessageBuilder;
import com.rl2code.api.impl.PRMsgObj;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.jav.apps.romeolive2.RomeoLive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.util.FormEncoder;
import app.util.FormField;

@RunWith(RobolectricTestRunner.class)
public class SiteServerTest {
  TestSupport site;
  Context ctx;
  Account account;

  @Before
  public void start() throws Exception {
    site = new TestSupport(5);
    ctx = RomeoLive.getApp();
    account = RomeoLive.getApp().account;
  }

  @After
  public void stop() {
    site.server.stop();
  }

  @Test
  public void servesPagesForGetAndPost() throws Exception {
    site.page("search/index.php", "<p>plain</p>");
    site.page("search/index.php?a=1", "<p>one</p>");
    assertEquals("<p>one</p>", account.fetch(ctx, "search/index.php?a=1"));
    assertEquals("<p>plain</p>", account.fetch(ctx, "search/index.php?a=2"));
    ArrayList<FormField> fields = new ArrayList<FormField>();
    fields.add(new FormField("q", "x"));
    assertEquals("<p>plain</p>", account.postForm(ctx, "search/index.php", fields));
    assertNull(account.fetch(ctx, "nothing.php"));
  }

  @Test
  public void storesUploadedBackups() throws Exception {
    File local = File.createTempFile("local", ".backup");
    byte[] data = { 0, 1, 2, (byte) 0xff, 13, 10, 45, 45 };
    Files.write(local.toPath(), data);
    account.backupInfo.load(ctx);
    assertFalse(account.backupInfo.isAvailable());
    String reply = account.postForm(ctx, "uploadbackup.php",
        FormEncoder.forFiles(new File[] { local }).addField("username", "me"));
    assertEquals("STORED", reply);
    assertArrayEquals(data, Files.readAllBytes(new File(site.pages, "backups/me.backup").toPath()));
    account.backupInfo.load(ctx);
    assertTrue(account.backupInfo.isAvailable());
    assertEquals("backups/me.backup", account.backupInfo.getFileName());
  }

  @Test
  public void keepsApiMessages() {
    MessageBuilder builder = new MessageBuilder();
    builder.params.text = "hi \"you\"";
    PRMsgObj sent = account.api.sendMessage(account, builder.build(7));
    assertFalse(sent.hasError());

    assertEquals("hi \"you\"", account.api.getMessages(account, 7).get(0).text);
    ctx.getSharedPreferences("RomeoLivePrefs", Context.MODE_PRIVATE).edit().putInt("userid", 7).commit();
    ArrayList<PRMsgObj> partnerView = account.api.getMessages(account, 5);
    assertEquals(1, partnerView.size());
    assertEquals(5, partnerView.get(0).from);

    ctx.getSharedPreferences("RomeoLivePrefs", Context.MODE_PRIVATE).edit().putInt("userid", 5).commit();
    assertTrue(account.api.deleteMessage(account, sent.id));
    assertEquals(0, account.api.getMessages(account, 7).size());
  }
}
