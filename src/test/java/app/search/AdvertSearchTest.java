/*
 * Runs AdvertSearch against canned result pages and checks what it reads. That covers the heading,
 * one result per market link with the seller's set id and name, and the paging URL without its
 * page number. It also covers the FetchResult and errorMessage for error pages and for an
 * unreachable server. start() builds the search with one category field before each test. The page
 * path stays the same, so registering it again changes what the next search gets.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import net.jav.apps.romeolive2.R;
import net.jav.apps.romeolive2.RomeoLive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.contact.FetchResult;
import app.util.FormField;

@RunWith(RobolectricTestRunner.class)
public class AdvertSearchTest {
  static final String PAGE = "search/?searchType=advert&action=execute";
  /**
   * Paging link prefix with &amp; escapes; the tests append a page number and the closing markup.
   */
  static final String LINK = "<a href=\"/search/?action=showPage&amp;searchType=advert&amp;searchResultId=77&amp;resultPage=";
  TestSupport site;
  Context ctx;
  AdvertSearch search;

  @Before
  public void start() throws Exception {
    site = new TestSupport(5);
    ctx = RomeoLive.getApp();
    ArrayList<FormField> params = new ArrayList<FormField>();
    params.add(new FormField("category", "bikes"));
    search = new AdvertSearch(RomeoLive.getApp().account, params);
  }

  @After
  public void stop() {
    site.server.stop();
  }

  @Test
  public void readsTheResultPage() throws Exception {
    site.page(PAGE, "<table><tr class=\"headerHeadline\"><td>Adverts &amp; more</td></tr>\n<tr><td>"
        + LINK + "2\">2</a> " + LINK + "3\">3</a> " + LINK + "7\">7</a></td></tr>\n"
        + "<tr><td><a href=\"/market/view.php?id=11\">Bike</a> by <a href=\"/profile/setcard/index.php?set=501\">Anna</a></td></tr>\n"
        + "<tr><td><a href=\"/market/view.php?id=12\">Car &amp; trailer</a> by <a href=\"/profile/setcard/index.php?set=502\">Ben</a></td></tr></table>");
    // Three page links and two result rows. Entities are decoded in the heading and titles, and
    // the stored page URL drops resultPage and the escapes.
    assertEquals(FetchResult.OK, search.search(ctx));
    assertEquals("Adverts & more", search.heading);
    assertEquals(2, search.results.size());
    assertEquals(12, search.results.get(1).id);
    assertEquals("Car & trailer", search.results.get(1).title);
    assertEquals(502, search.results.get(1).setId);
    assertEquals("Ben", search.results.get(1).setName);
    assertEquals("search/?action=showPage&searchType=advert&searchResultId=77", search.searchPageUrl);
    assertTrue(search.hasMorePages());
    assertFalse(search.hasError());

    // A new search pages through its own result.
    site.page(PAGE, "<table><tr class=\"headerHeadline\"><td>Adverts</td></tr>\n<tr><td>"
        + LINK.replace("77", "78") + "2\">2</a></td></tr></table>");
    // The second search replaces searchPageUrl with the new result id 78.
    assertEquals(FetchResult.OK, search.search(ctx));
    assertEquals("search/?action=showPage&searchType=advert&searchResultId=78", search.searchPageUrl);
  }

  @Test
  public void errorPagesAndNoServer() throws Exception {
    site.page(PAGE, "<table><tr class=\"headerHeadline\"><td>Adverts</td></tr></table>"
        + "<div><img src=\"/img/24/error.png\" alt=\"\">\tSearch timed out</div>");
    // This error block gives SEARCHTIMEDOUT, with its text, minus the leading tab, as
    // errorMessage.
    assertEquals(FetchResult.SEARCHTIMEDOUT, search.search(ctx));
    assertEquals("Search timed out", search.errorMessage);

    site.page(PAGE, "<p>maintenance</p>");
    // A page without the result table is a LOADERROR with error_html. A stopped server is a
    // LOADERROR with error_noromeo instead.
    assertEquals(FetchResult.LOADERROR, search.search(ctx));
    assertEquals(ctx.getString(R.string.error_html), search.errorMessage);

    site.server.stop();
    assertEquals(FetchResult.LOADERROR, search.search(ctx));
    assertEquals(ctx.getString(R.string.error_noromeo), search.errorMessage);
  }
}
