/*
 * Pins down Contact's rules for display names, status text, whether a contact can be messaged and
 * online state, as well as how a contact is built from a PRSenderObj. It also checks that
 * ContactSection's own label field hides the one inherited from Section.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rl2code.api.PicUrls;
import com.rl2code.api.impl.Enums;
import com.rl2code.api.impl.PRSenderObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.list.Section;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
  Context ctx = RuntimeEnvironment.getApplication();

  @Test
  public void displayNameRules() {
    Contact c = new Contact(200);
    // An empty name stays empty, "?x" becomes the radar text, and a lone "?" is kept as it is. The
    // ",42" suffix is cut from "Anna Maria" but kept on "Al".
    c.setDisplayName(ctx, "");
    assertEquals("", c.getDisplayName());
    c.setDisplayName(ctx, "?x");
    assertEquals(ctx.getString(net.jav.apps.romeolive2.R.string.radar), c.getDisplayName());
    c.setDisplayName(ctx, "?");
    assertEquals("?", c.getDisplayName());
    c.setDisplayName(ctx, "Anna Maria,42");
    assertEquals("Anna Maria", c.getDisplayName());
    c.setDisplayName(ctx, "Al,42");
    assertEquals("Al,42", c.getDisplayName());
  }

  @Test
  public void statusTextKeepsTheCount() {
    Contact c = new Contact(200);
    // Only the first word before the comma is kept, so "12 km away,x" becomes "12,x"; text without
    // a comma is stored unchanged.
    c.setStatusText("12 km away,x");
    assertEquals("12,x", c.statusText);
    c.setStatusText("no comma");
    assertEquals("no comma", c.statusText);
  }

  @Test
  public void contactableRules() {
    // Id 100 cannot be contacted while id 101 can, and either the deleted flag or the
    // nonContactable flag turns that off.
    assertFalse(new Contact(100).isContactable());
    Contact c = new Contact(101);
    assertTrue(c.isContactable());
    c.deleted = true;
    assertFalse(c.isContactable());
    c = new Contact(101);
    c.nonContactable = true;
    assertFalse(c.isContactable());
  }

  @Test
  public void onlineStateSetsStatusText() {
    Contact c = new Contact(200);
    // Online leaves the status empty, while offline sets both the online field and the localized
    // offline text.
    c.setOnline(ctx, Enums.ONLINE.ONLINE);
    assertEquals("", c.status);
    c.setOnline(ctx, Enums.ONLINE.OFFLINE);
    assertEquals(Enums.ONLINE.OFFLINE, c.online);
    assertEquals(ctx.getString(net.jav.apps.romeolive2.R.string.online_offline), c.status);
  }

  @Test
  public void contactFromSender() {
    PRSenderObj s = new PRSenderObj();
    s.id = 300;
    s.name = "Ben";
    s.picIdentifier = "p7";
    s.location = new PRSenderObj.Location();
    s.location.name = "Berlin";
    s.location.sensor = true;
    Contact c = new Contact(s);
    assertEquals(300, c.id);
    assertEquals("Ben", c.name);
    assertEquals(PicUrls.thumbUrl("p7"), c.thumb);
    assertTrue(c.hasThumb());
    assertEquals("Berlin", c.location);
    assertTrue(c.sensor);
    // A contact built from a sender starts out stale.
    assertTrue(c.isStale());

    ContactSection section = new ContactSection(1, 5, "B");
    // The cast reads Section's label, "B", while ContactSection's own field of the same name stays
    // null.
    assertEquals("B", ((Section) section).label);
    assertNull(section.label);
  }
}
