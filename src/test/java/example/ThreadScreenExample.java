package example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;
import net.jav.apps.romeolive2.RomeoLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.messages.MessageThreadActivity;

/**
 * Does the host's part: opens the thread screen against a running server, prints its rows and
 * saves a screenshot. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThreadScreenExample {

  @Test
  public void showThread() throws Exception {
    RomeoLive app = RomeoLive.getApp();
    app.getSharedPreferences("RomeoLivePrefs", 0).edit().putString("url", System.getProperty("url"))
        .putString("username", System.getProperty("username", "me"))
        .putInt("userid", Integer.getInteger("user")).commit();
    Intent intent = new Intent(app, MessageThreadActivity.class)
        .putExtra(BaseActivity.EXTRA_PARTNER, Integer.getInteger("partner").intValue());
    MessageThreadActivity screen = Robolectric.buildActivity(MessageThreadActivity.class, intent).setup().get();
    for (int i = 0; i < 300 && (!screen.isLoaded() || screen.isBusy()); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
    System.out.println("title: " + screen.getTitle());
    ListView list = (ListView) screen.findViewById(R.id.LVpanel);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      System.out.println("row: " + ((TextView) row.findViewById(R.id.msgText)).getText());
    }
    View root = screen.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "thread.png"))) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
