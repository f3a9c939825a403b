/*
 * Checks SetListSearch over two pages of set cells. Each cell's profile link gives the id and name
 * and its image gives the item's URL. The first page's paging link leads to page 2, whose items
 * are appended. The site is created inside the test and shut down by stop().
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import net.jav.apps.romeolive2.RomeoLive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.contact.FetchResult;
import app.core.Account;

@RunWith(RobolectricTestRunner.class)
public class SetListSearchTest {
  TestSupport site;

  @After
  public void stop() {
    site.server.stop();
  }

  /**
   * One cell: a profile link with the name, then a popup link wrapping the thumbnail
   * /img/t<id>.jpg.
   */
  static String item(int id, String name) {
    return "<td><a href=\"/profile/?set=" + id + "\">" + name + "</a><a href=\"/pix/popup.php/p" + id
        + "\"><img src=\"/img/t" + id + ".jpg\"></a></td>";
  }

  @Test
  public void pagesThroughTheSets() throws Exception {
    site = new TestSupport(5);
    String nav = "<html><body><table><tr><td>me</td></tr><tr><td>Pages</td><td>"
        + "<a href=\"?action=showPage&amp;searchType=sets&amp;searchResultId=9&amp;resultPage=2\">2</a></td></tr></table>";
    site.page("search/index.php?searchType=sets&action=execute",
        nav + "<table><tr>" + item(601, "Carla") + item(602, "Dan &amp; Eve") + "</tr></table></body></html>");
    site.page("search/index.php?action=showPage&searchType=sets&searchResultId=9&resultPage=2",
        nav + "<table><tr>" + item(603, "Fay") + "</tr></table></body></html>");
    Context ctx = RomeoLive.getApp();
    Account account = RomeoLive.getApp().account;
    SetListSearch search = new SetListSearch(account);

    assertEquals(FetchResult.OK, search.searchByUrl(ctx, "searchType=sets&action=execute"));
    assertEquals(2, search.getItems().size());
    assertEquals(602, search.getItems().get(1).id);
    assertEquals("/img/t602.jpg", search.getItems().get(1).imageUrl);
    // The name is stored in the profile cache with its entity decoded.
    assertEquals("Dan & Eve", account.profiles.get(ctx, 602).name);

    assertEquals(FetchResult.OK, search.nextPage(ctx));
    assertEquals(3, search.getItems().size());
    assertEquals("Fay", account.profiles.get(ctx, 603).name);
    // Page 2 repeats the link to page 2, yet no further page is reported and nextPage gives
    // NOTHINGTHERE.
    assertFalse(search.hasNextPage());
    assertEquals(FetchResult.NOTHINGTHERE, search.nextPage(ctx));
  }
}
