/*
 * Feeds SearchPageParser result pages built from one navigation block and three row layouts, then
 * checks both the returned items and what the parser writes into the account's profile cache.
 * COMPLEX spreads one profile over four table rows, SIMPLE packs a profile into one row with
 * br-separated cells, and CLUB is a club entry. Further tests cover posted forms and paging and
 * notice pages. They also cover fetchProfile for id 0, a fresh cached profile, a deleted profile,
 * a missing page and a login page.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import app.contact.Contact;
import app.contact.FetchResult;
import app.contact.ResultItem;
import app.core.Account;
import app.util.FormField;

@RunWith(RobolectricTestRunner.class)
public class SearchPageParserTest {
  /**
   * The settings link text is read as the user name and the page=online link as the online state;
   * the resultPage=2 link makes a second page known.
   */
  static final String NAV = "<html><body><table><tr><td><a href=\"/settings/index.php?page=online\">me</a></td></tr>"
      + "<tr><td>Pages</td><td><a href=\"?action=showPage&amp;searchType=detail&amp;searchResultId=88&amp;resultPage=2\">2</a></td></tr></table>\n";
  /**
   * Four rows for one profile. "45 km away, single&nbsp;&nbsp;- today 12:00" yields statusText
   * "45, single" and timeInfo "today 12:00". The headline cell gives the main picture, "Beach"
   * from its alt text, and the phone.
   */
  static final String COMPLEX = "<tr><td rowspan=\"3\"><img src=\"/img/big601.jpg\"></td>"
      + "<td><a href=\"/profile/?set=601\">Dora</a><span>new here</span></td>"
      + "<td>45 km away, single&nbsp;&nbsp;- today 12:00</td><td>Hamburg <img class=\"gpsTracked\" src=\"/g.png\"></td></tr>\n"
      + "<tr><td><span>Alias: Dodo</span></td><td>likes cats</td><td><span class=\"distance\">12&nbsp;km</span></td>"
      + "<td>dora@example.org</td><td><img src=\"/img/av601.jpg\"></td></tr>\n"
      + "<tr><td>Hobby</td><td>Music</td><td></td><td></td></tr>\n"
      + "<tr><td colspan=\"5\" class=\"headline\"><img src=\"/img/main601.jpg\" alt=\"Picture: Beach\"><span>0171 555</span></td></tr>\n";
  /**
   * A one-row profile. The dash text gives statusText "30, here", while the ". 28 . Bremen" parts
   * join the br-separated "Sporty" to make the note "Sporty, 28, Bremen".
   */
  static final String SIMPLE = "<tr><td><img src=\"/img/t602.jpg\"></td><td><a href=\"/profile/?set=602\">Emil</a>"
      + " &ndash; 30 km away, here . 28 . Bremen<br /><span>0160 123</span></td>"
      + "<td><span class=\"distance\">30&nbsp;km</span><br />Bremen<br />emil@example.org<br />Sporty</td><td>online</td></tr>\n";
  /**
   * A club entry: it gets type 3, the text after the » gives statusText, and the br list gives
   * alias, location and email.
   */
  static final String CLUB = "<tr><td><a href=\"/club/?x=1&amp;page=club&amp;secure=ab\"><img src=\"/img/c603.jpg\"></a></td>"
      + "<td><a href=\"/club/?set=603\">Night Club</a><br /><span>Club &raquo; Hamburg</span></td>"
      + "<td>Members<br /><br />Nightlife<br />Hamburg<br/>club@example.org</td><td></td></tr>\n";

  TestSupport site;
  Context ctx;
  Account account;
  SearchPageParser parser;

  @Before
  public void start() throws Exception {
    site = new TestSupport(5);
    ctx = RomeoLive.getApp();
    account = RomeoLive.getApp().account;
    parser = new SearchPageParser(account);
  }

  @After
  public void stop() {
    site.server.stop();
  }

  /**
   * Wraps rows in the result table that follows NAV.
   */
  static String page(String rows) {
    return NAV + "<table><colgroup><col></colgroup>\n" + rows + "</table></body></html>";
  }

  @Test
  public void readsAllKindsOfRows() throws Exception {
    site.page("search/index.php?action=execute&searchType=detail", page(COMPLEX + SIMPLE + CLUB));
    assertEquals(FetchResult.OK, parser.searchByUrl(ctx, "action=execute&searchType=detail"));
    ArrayList<ResultItem> items = parser.getItems();
    assertEquals(3, items.size());
    // Items come in page order with falling rank.
    assertTrue(items.get(0).rank > items.get(1).rank && items.get(1).rank > items.get(2).rank);
    assertEquals("me", parser.getUserName());
    assertTrue(parser.isOnline());

    ResultItem first = items.get(0);
    assertEquals("today 12:00", first.timeInfo);
    assertEquals("/img/main601.jpg", first.imageUrl);
    assertEquals("Beach", first.imageTitle);
    assertTrue(first.imageChanged);
    Contact dora = account.profiles.get(ctx, 601);
    assertEquals("Dora", dora.name);
    assertEquals("new here", dora.extra);
    assertEquals("45, single", dora.statusText);
    assertEquals("Hamburg", dora.location);
    assertTrue(dora.sensor);
    assertEquals("Dodo", dora.alias);
    assertEquals("dora@example.org", dora.email);
    assertEquals("/img/av601.jpg", dora.avatarUrl);
    assertEquals("likes cats, Hobby, Music", dora.note);
    // The two layouts yield "12km" and "30 km" from the same kind of distance span.
    assertEquals("12km", dora.getDisplayName());
    assertEquals("0171 555", dora.phone);
    assertEquals("/img/big601.jpg", dora.thumb);
    // A profile just filled from a result row is not stale.
    assertFalse(dora.isStale());

    Contact emil = account.profiles.get(ctx, 602);
    assertEquals("30, here", emil.statusText);
    assertEquals("0160 123", emil.phone);
    assertEquals("30 km", emil.getDisplayName());
    assertEquals("Bremen", emil.location);
    assertEquals("emil@example.org", emil.email);
    assertEquals("Sporty, 28, Bremen", emil.note);
    assertEquals("online", emil.status);

    Contact club = account.profiles.get(ctx, 603);
    assertEquals("Night Club", club.name);
    assertEquals(3, club.type);
    assertEquals("Hamburg", club.statusText);
    assertEquals("Nightlife", club.alias);
    assertEquals("Hamburg", club.location);
    assertEquals("club@example.org", club.email);
  }

  @Test
  public void postsFormsAndPages() throws Exception {
    site.page("search/index.php?action=execute&searchType=detail", page(SIMPLE));
    site.page("search/index.php?action=showPage&searchType=detail&searchResultId=88&resultPage=2", page(CLUB));
    ArrayList<FormField> fields = new ArrayList<FormField>();
    fields.add(new FormField("age", "30"));
    // A posted search with one field uses the same path as the URL search; the link in NAV gives
    // two pages.
    assertEquals(FetchResult.OK, parser.searchByPost(ctx, "action=execute&searchType=detail", fields));
    assertEquals(1, parser.getItems().size());
    assertTrue(parser.hasNextPage());
    assertEquals(2, (int) parser.getPageCount());
    // nextPage appends the club row after the first page's single item; a further call finds no
    // next page.
    assertEquals(FetchResult.OK, parser.nextPage(ctx));
    assertEquals(603, parser.getItems().get(1).id);
    assertEquals(FetchResult.NOTHINGTHERE, parser.nextPage(ctx));
  }

  @Test
  public void noticesGiveNothingThere() throws Exception {
    // An information icon with text and no result rows gives NOTHINGTHERE with that text as the
    // message; the next good search clears it.
    site.page("search/index.php?a=1", "<html><table><tr><td><img src=\"/img/24/information.png\">No profiles found</div></td></tr></table>");
    assertEquals(FetchResult.NOTHINGTHERE, parser.searchByUrl(ctx, "a=1"));
    assertEquals("No profiles found", parser.getMessage());
    site.page("search/index.php?a=2", page(SIMPLE));
    assertEquals(FetchResult.OK, parser.searchByUrl(ctx, "a=2"));
    assertFalse(parser.hasMessage());
  }

  @Test
  public void fetchProfileCases() throws Exception {
    // Id 0 returns OK with no page registered.
    assertEquals(FetchResult.OK, parser.fetchProfile(ctx, 0));

    // A cached profile with a current fetch time and a thumbnail is OK, though no page for 700 is
    // registered in this test.
    Contact fresh = account.profiles.get(ctx, 700);
    fresh.fetchedAt = System.currentTimeMillis();
    fresh.thumb = "/img/t700.jpg";
    assertEquals(FetchResult.OK, parser.fetchProfile(ctx, 700));

    // An error notice for 701 marks the cached profile as deleted and not contactable.
    site.page("search/index.php?action=execute&searchType=direct&directMode=id&directValue=701",
        "<html><table><tr><td><img src=\"/img/24/error.png\">Profile deleted</div></td></tr></table>");
    Contact gone = account.profiles.get(ctx, 701);
    assertEquals(FetchResult.NOTHINGTHERE, parser.fetchProfile(ctx, 701));
    assertTrue(gone.deleted);
    assertFalse(gone.isContactable());

    // With no page for 702 the result is LOADERROR; the profile's phone holds the
    // profile_loaderror text and its thumb stays null.
    assertEquals(FetchResult.LOADERROR, parser.fetchProfile(ctx, 702));
    assertEquals(ctx.getString(R.string.profile_loaderror), account.profiles.get(ctx, 702).phone);
    assertNull(account.profiles.get(ctx, 702).thumb);

    // A login form gives LOGGEDOUT, and 704, which has no page, then gives LOGGEDOUT too.
    site.page("search/index.php?action=execute&searchType=direct&directMode=id&directValue=703",
        "<html><form name=\"loginform\"></form><table><tr><td>login</td></tr></table>");
    assertEquals(FetchResult.LOGGEDOUT, parser.fetchProfile(ctx, 703));
    assertEquals(FetchResult.LOGGEDOUT, parser.fetchProfile(ctx, 704));
  }
}
