package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;
import net.jav.apps.romeolive2.RomeoLive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadActivityTest {
  static final String PROFILE = "search/index.php?action=execute&searchType=direct&directMode=id&directValue=";
  TestSupport site;

  @Before
  public void start() throws Exception {
    site = new TestSupport(500);
    site.page(PROFILE + "700", "<html><table><tr><td>me</td></tr><tr><td></td></tr></table><table>"
        + "<tr><td><img src=\"/img/t7.jpg\"></td><td><a href=\"/profile/?set=700\">Emil</a> &ndash; here<br /><span>-</span></td>"
        + "<td>Bremen</td><td>online</td></tr></table></html>");
  }

  @After
  public void stop() {
    site.server.stop();
  }

  ActivityController<MessageThreadActivity> open(int partner) {
    Intent intent = new Intent(RomeoLive.getApp(), MessageThreadActivity.class).putExtra(BaseActivity.EXTRA_PARTNER, partner);
    return Robolectric.buildActivity(MessageThreadActivity.class, intent).setup();
  }

  static String rows(MessageThreadActivity a) {
    ListView list = (ListView) a.findViewById(R.id.LVpanel);
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      s.append(((TextView) row.findViewById(R.id.msgText)).getText()).append('|');
    }
    return s.toString();
  }

  @Test
  public void opensTheThread() throws Exception {
    site.send(700, 500, "Hello");
    site.send(500, 700, "Hi Emil");
    site.send(700, 900, "not ours");
    MessageThreadActivity a = open(700).get();
    TestSupport.await(() -> rows(a).equals("Hello|Hi Emil|") && !a.isBusy());
    assertEquals("Hello|Hi Emil|", rows(a));
    assertEquals("Emil", a.getTitle().toString());
    assertEquals(View.VISIBLE, a.findViewById(R.id.LLBottomContent).getVisibility());
  }
}
