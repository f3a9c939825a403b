/*
 * Drives the message-thread screen under Robolectric against the local test site from TestSupport.
 * Each test seeds messages or canned pages, opens the activity for a partner id through open(),
 * and acts on it through the helpers below. Those helpers read list rows, pick popup items by
 * title prefix and confirm dialogs. Results arrive later, so each step waits with
 * TestSupport.await on the visible rows or on isBusy() before it asserts. start() registers the
 * partner's profile page before every test and stop() shuts the server down after it, so each test
 * begins with the same site.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

import net.jav.apps.romeolive2.Activitys.AGalleryOverview;
import net.jav.apps.romeolive2.Activitys.AProfile;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.core.Account;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadActivityTest {
  /**
   * Relative path of the direct id search. Appending a partner id gives the profile page the
   * activity reads for that partner; start() registers it for 700.
   */
  static final String PROFILE = "search/index.php?action=execute&searchType=direct&directMode=id&directValue=";
  TestSupport site;

  @Before
  public void start() throws Exception {
    // A fresh site for every test; the pages and messages added through it are what the activity
    // fetches.
    site = new TestSupport(500);
    // Canned result page for id 700: a header table, then one row with a thumbnail, a profile link
    // whose text becomes the activity title, a status, a city and an online marker.
    site.page(PROFILE + "700", "<html><table><tr><td>me</td></tr><tr><td></td></tr></table><table>"
        + "<tr><td><img src=\"/img/t7.jpg\"></td><td><a href=\"/profile/?set=700\">Emil</a> &ndash; here<br /><span>-</span></td>"
        + "<td>Bremen</td><td>online</td></tr></table></html>");
  }

  @After
  public void stop() {
    // Stopping the server leaves the next test's TestSupport to start from nothing;
    // sendsTextAndThumbsUp also stops it mid-test to make a send fail.
    site.server.stop();
  }

  /**
   * Puts the partner id into EXTRA_PARTNER and runs setup(), which takes the activity through
   * create, start and resume. The controller is returned so a test can also pause, stop and
   * destroy the activity.
   */
  ActivityController<MessageThreadActivity> open(int partner) {
    Intent intent = new Intent(RomeoLive.getApp(), MessageThreadActivity.class).putExtra(BaseActivity.EXTRA_PARTNER, partner);
    return Robolectric.buildActivity(MessageThreadActivity.class, intent).setup();
  }

  /**
   * Joins each row's msgText with a trailing bar, so two messages read as "A|B|" and an empty
   * adapter as "". Rows are inflated from the adapter, not taken from the ListView's children, so
   * rows off screen count too.
   */
  static String rows(MessageThreadActivity a) {
    ListView list = (ListView) a.findViewById(R.id.LVpanel);
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      s.append(((TextView) row.findViewById(R.id.msgText)).getText()).append('|');
    }
    return s.toString();
  }

  /**
   * Clicks the first item of the latest popup whose title starts with the given text, by calling
   * its click listener directly. Throws if nothing matches, so a missing action fails the test at
   * once.
   */
  static void choose(String title) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (popup.getMenu().getItem(i).getTitle().toString().startsWith(title)) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        return;
      }
    }
    throw new AssertionError("no item " + title);
  }

  /**
   * Same prefix search as choose(), but without clicking, for asserting that an action is absent.
   */
  static boolean hasItem(String title) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (popup.getMenu().getItem(i).getTitle().toString().startsWith(title)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Presses the positive button of the latest AlertDialog; if no dialog has been shown, the cast
   * yields null and this throws.
   */
  static void yes() {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /**
   * Waits until the first load has finished and no task runs, so a test does not race the initial
   * fetch.
   */
  static MessageThreadActivity loaded(MessageThreadActivity a) {
    TestSupport.await(() -> a.isLoaded() && !a.isBusy());
    return a;
  }

  /**
   * getChildAt takes an index among the visible children, hence the subtraction of the first
   * visible position. When that row is not laid out, the ListView itself stands in as the clicked
   * view.
   */
  static void tap(MessageThreadActivity a, int position) {
    ListView list = (ListView) a.findViewById(R.id.LVpanel);
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    list.performItemClick(row == null ? list : row, position, list.getAdapter().getItemId(position));
  }

  /**
   * Opens the attach menu and picks an entry by title prefix.
   */
  static void attach(MessageThreadActivity a, String item) {
    a.findViewById(R.id.attachButton).performClick();
    choose(item);
  }

  /**
   * Account of the app object, used to check what the API and the local store hold after an
   * action.
   */
  Account account() {
    return RomeoLive.getApp().account;
  }

  @Test
  public void opensTheThread() throws Exception {
    site.send(700, 500, "Hello");
    site.send(500, 700, "Hi Emil");
    // A message from 700 to 900 must not show up; only messages between the partner and 500 belong
    // to this thread.
    site.send(700, 900, "not ours");
    MessageThreadActivity a = open(700).get();
    // Waits on the row text itself, since the thread is complete only once both messages have
    // arrived.
    TestSupport.await(() -> rows(a).equals("Hello|Hi Emil|") && !a.isBusy());
    assertEquals("Hello|Hi Emil|", rows(a));
    // The title comes from the profile page registered in start().
    assertEquals("Emil", a.getTitle().toString());
    assertEquals(View.VISIBLE, a.findViewById(R.id.LLBottomContent).getVisibility());
  }

  @Test
  public void lowIdsHideTheInputAndDraftsComeBack() throws Exception {
    // Partner id 50 gets no input area and a single placeholder row holding thread_empty;
    // stripping the bar leaves that row's text.
    MessageThreadActivity low = loaded(open(50).get());
    assertEquals(View.GONE, low.findViewById(R.id.LLBottomContent).getVisibility());
    assertEquals(RomeoLive.getApp().getString(R.string.thread_empty), rows(low).replace("|", ""));

    ActivityController<MessageThreadActivity> first = open(700);
    loaded(first.get());
    ((EditText) first.get().findViewById(R.id.editText)).setText("half done");
    // Tearing the first activity down and opening a new one for the same partner must bring back
    // the unsent text.
    first.pause().stop().destroy();
    MessageThreadActivity again = loaded(open(700).get());
    assertEquals("half done", ((EditText) again.findViewById(R.id.editText)).getText().toString());
  }

  @Test
  public void sendsTextAndThumbsUp() throws Exception {
    MessageThreadActivity a = loaded(open(700).get());
    EditText field = (EditText) a.findViewById(R.id.editText);
    field.setText("How are you?");
    // The field is cleared once the send succeeds.
    a.findViewById(R.id.sendButton).performClick();
    TestSupport.await(() -> rows(a).equals("How are you?|"));
    assertEquals("", field.getText().toString());

    // Pressing send with an empty field sends thumbsUp instead, and both sends then sit on the
    // server for partner 700.
    a.findViewById(R.id.sendButton).performClick();
    TestSupport.await(() -> rows(a).equals("How are you?|" + MessageThreadActivity.thumbsUp + "|"));
    assertEquals(2, account().api.getMessages(account(), 700).size());

    // With the server stopped the send fails and the typed text stays in the field.
    site.server.stop();
    field.setText("lost?");
    a.findViewById(R.id.sendButton).performClick();
    TestSupport.await(() -> !a.isBusy());
    assertEquals("lost?", field.getText().toString());
  }

  @Test
  public void picksAndSendsPictures() throws Exception {
    // The own picture list is served as a JSON array of three ids.
    site.page("api/pictures?user=500", "[\"p1\",\"p2\",\"p3\"]");
    MessageThreadActivity a = loaded(open(700).get());
    attach(a, RomeoLive.getApp().getString(R.string.topic_pictures));
    // The attach entry starts the gallery for a result; the test builds a real AGalleryOverview
    // from that intent.
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(AGalleryOverview.class.getName(), pick.getComponent().getClassName());

    AGalleryOverview gallery = Robolectric.buildActivity(AGalleryOverview.class, pick).setup().get();
    ListView list = (ListView) gallery.findViewById(R.id.galleryList);
    TestSupport.await(() -> list.getAdapter() != null);
    assertEquals(3, list.getAdapter().getCount());
    // Checking positions 0 and 2 selects p1 and p3, so the counter on the thread screen shows 2.
    list.setItemChecked(0, true);
    list.setItemChecked(2, true);
    gallery.findViewById(R.id.galleryDone).performClick();
    // The gallery's result code and intent are passed back to the thread activity by hand.
    shadowOf(a).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    assertEquals("2", ((TextView) a.findViewById(R.id.attachCount)).getText().toString());

    a.findViewById(R.id.sendButton).performClick();
    // The row shows the last picture, and the message on the server carries both attachments.
    TestSupport.await(() -> rows(a).contains("[picture p3]"));
    assertEquals(2, account().api.getMessages(account(), 700).get(0).attachments.size());
  }

  @Test
  public void quickShareAndStandardTexts() throws Exception {
    // The selector page lists one standard text whose onclick carries id 4; the text for id 4 and
    // partner 700 is served separately.
    site.page("msg/messageStandardTextSelector.ajax.php",
        "<a href=\"#\" onclick=\"chooseStandardText(4)\">Greeting</a>");
    site.page("msg/ajaxTextSegment.php?textId=4&partnerId=700", "Hello there!");
    MessageThreadActivity a = loaded(open(700).get());
    attach(a, RomeoLive.getApp().getString(R.string.quickshare));
    // Quick share asks first; after it is confirmed, a toast ending with the sent string appears.
    yes();
    TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith(RomeoLive.getApp().getString(R.string.sent)));

    attach(a, RomeoLive.getApp().getString(R.string.topic_textpre));
    // Choosing the standard text by its link title fills the input field with the fetched text.
    choose("Greeting");
    TestSupport.await(() -> ((EditText) a.findViewById(R.id.editText)).length() > 0);
    assertEquals("Hello there!", ((EditText) a.findViewById(R.id.editText)).getText().toString());

    // Storing 700 as userid in the app's preferences makes this a thread with oneself, and the
    // attach menu then lacks quick share.
    RomeoLive.getApp().getSharedPreferences("RomeoLivePrefs", 0).edit().putInt("userid", 700).commit();
    MessageThreadActivity self = loaded(open(700).get());
    self.findViewById(R.id.attachButton).performClick();
    assertTrue(!hasItem(RomeoLive.getApp().getString(R.string.quickshare)));
  }

  @Test
  public void messageActions() throws Exception {
    site.send(700, 500, "Spam?");
    site.send(500, 700, "Mine");
    // The overview page carries a messagelist form. Message 1's page has a visible mark-spam link
    // and a hidden no-spam label, and the vote endpoint answers with a plain page.
    site.page("mitglieder/messages/uebersicht.php", "<form name=\"messagelist\"></form>");
    site.page("msg/?id=1", "<a id=\"markSpamLink\" style=\"display:inline\" onclick=\"userSetSpamScore(1)\">spam</a>"
        + "<a id=\"markNoSpamLink\" style=\"display:none\">It is spam</a>");
    site.page("msg/ajaxSpamScore.php?id=1&vote=spam&isSpam=true", "<html><body>ok</body></html>");
    MessageThreadActivity a = loaded(open(700).get());
    TestSupport.await(() -> rows(a).equals("Spam?|Mine|"));
    Context ctx = RomeoLive.getApp();

    // Copy puts the tapped message's text on the clipboard.
    tap(a, 0);
    choose(ctx.getString(R.string.copy));
    assertEquals("Spam?", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

    // Locks both rows, waiting for each task to finish before the store is checked.
    for (int row = 0; row < 2; row++) {
      tap(a, row);
      choose(ctx.getString(R.string.lock));
      TestSupport.await(() -> !a.isBusy());
    }
    ArrayList<Long> ids = account().store.getMessageIds(700, null);
    assertTrue(account().store.getMessage(ids.get(0)).locked && account().store.getMessage(ids.get(1)).locked);
    tap(a, 0);
    choose(ctx.getString(R.string.unlock));
    TestSupport.await(() -> !a.isBusy());
    assertTrue(!account().store.getMessage(ids.get(0)).locked);

    tap(a, 0);
    // Mark spam shows a sheet whose first entry is the text of the hidden no-spam link; picking it
    // and confirming runs the vote.
    choose(ctx.getString(R.string.markspam));
    TestSupport.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
    AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("It is spam", sheet.getListView().getAdapter().getItem(0));
    shadowOf(sheet).clickOnItem(0);
    yes();
    TestSupport.await(() -> !a.isBusy());
    // The action must not end with a toast naming markSpamAction.
    assertTrue(!String.valueOf(ShadowToast.getTextOfLatestToast()).contains("markSpamAction"));

    tap(a, 0);
    choose(ctx.getString(R.string.showprofile));
    Intent profile = shadowOf(a).getNextStartedActivity();
    // The profile activity is built from the started intent, and its text begins with the
    // partner's name and a line break.
    AProfile p = Robolectric.buildActivity(AProfile.class, profile).setup().get();
    TestSupport.await(() -> ((TextView) p.findViewById(R.id.profileText)).length() > 0);
    assertTrue(((TextView) p.findViewById(R.id.profileText)).getText().toString().startsWith("Emil\n"));

    // Deleting the second row leaves one row. Options item 3300 is then clicked, and that single
    // row must remain.
    tap(a, 1);
    choose(ctx.getString(R.string.delete));
    TestSupport.await(() -> rows(a).equals("Spam?|"));
    shadowOf(a).clickMenuItem(3300);
    TestSupport.await(() -> !a.isBusy());
    assertEquals("Spam?|", rows(a));
  }

  @Test
  public void menuActions() throws Exception {
    for (String text : new String[] { "one", "two", "three" }) {
      site.send(700, 500, text);
    }
    MessageThreadActivity a = loaded(open(700).get());
    TestSupport.await(() -> rows(a).equals("one|two|three|"));
    ListView list = (ListView) a.findViewById(R.id.LVpanel);

    // Options item 3225 shows the search field. Typing "t" keeps "two" and "three", and back
    // restores the full list.
    shadowOf(a).clickMenuItem(3225);
    ((EditText) a.findViewById(R.id.searchField)).setText("t");
    TestSupport.await(() -> rows(a).equals("two|three|"));
    a.onBackPressed();
    assertEquals("one|two|three|", rows(a));

    // Long-pressing row 1, tapping row 2 and clicking item 3306, then long-pressing row 0 and
    // confirming item 3301, ends with "one" gone.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getAdapter().getItemId(1));
    tap(a, 2);
    shadowOf(a).clickMenuItem(3306);
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
    shadowOf(a).clickMenuItem(3301);
    yes();
    TestSupport.await(() -> rows(a).equals("two|three|"));

    // Item 708 stores flag 708 with value 1 for user 700 in the uflags table.
    shadowOf(a).clickMenuItem(708);
    android.database.Cursor c = account().database.getDatabase().rawQuery("select value from uflags where userid = 700 and flag = 708", null);
    assertTrue(c.moveToFirst() && c.getInt(0) == 1);
    c.close();

    // With storage mounted, item 3303 starts a chooser whose wrapped intent has text containing "<
    // three". With storage removed, it shows a toast about the file problem instead.
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    shadowOf(a).clickMenuItem(3303);
    TestSupport.await(() -> !a.isBusy());
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("< three"));
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
    shadowOf(a).clickMenuItem(3303);
    TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("File access/create problem SDCARD", ShadowToast.getTextOfLatestToast());

    // Item 3301 confirmed here empties the thread on the server and leaves only the placeholder
    // row.
    shadowOf(a).clickMenuItem(3301);
    yes();
    TestSupport.await(() -> rows(a).equals(RomeoLive.getApp().getString(R.string.thread_empty) + "|"));
    assertEquals(0, account().api.getMessages(account(), 700).size());
  }

  @Test
  public void hintsShowOnceEach() {
    // The first hint shows xhelp160. Clicking it records 160 under this class's name in the helper
    // preferences and moves on to xhelp161.
    MessageThreadActivity a = open(700).get();
    TextView hint = (TextView) a.findViewById(R.id.hintView);
    assertEquals(View.VISIBLE, hint.getVisibility());
    assertEquals(a.getString(R.string.xhelp160), hint.getText().toString());
    hint.performClick();
    TestSupport.await(() -> hint.getText().toString().equals(a.getString(R.string.xhelp161)));
    assertTrue(a.getSharedPreferences("helper", 0).getString("MessageThreadActivity", "").contains("160"));

    // A new activity starts at xhelp161, because 160 is stored as seen.
    TextView again = (TextView) open(700).get().findViewById(R.id.hintView);
    assertEquals(a.getString(R.string.xhelp161), again.getText().toString());
  }

  @Test
  public void sendsMyLocation() throws Exception {
    org.robolectric.shadows.ShadowLocationManager lm = shadowOf((android.location.LocationManager)
        RomeoLive.getApp().getSystemService(Context.LOCATION_SERVICE));
    // With both providers off, the send ends in a toast and the progress dialog is not left
    // showing.
    lm.setProviderEnabled("network", false);
    lm.setProviderEnabled("gps", false);
    MessageThreadActivity a = loaded(open(700).get());
    // Opening the thread alone must not report a missing location.
    assertFalse(ShadowToast.showedToast("No location found"));
    attach(a, a.getString(R.string.loc_send));
    yes();
    TestSupport.await(() -> "No location found".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("No location found", ShadowToast.getTextOfLatestToast());
    assertFalse(a.progress().isShowing());
    // Clears toasts so the next wait sees only new ones.
    ShadowToast.reset();

    // Here the provider is on but turned off before any fix arrives; the waiting request ends with
    // the same toast.
    lm.setProviderEnabled("network", true);
    attach(a, a.getString(R.string.loc_send));
    yes();
    TestSupport.await(() -> !a.isBusy());
    lm.setProviderEnabled("network", false);
    TestSupport.await(() -> "No location found".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("No location found", ShadowToast.getTextOfLatestToast());

    lm.setProviderEnabled("network", true);
    attach(a, a.getString(R.string.loc_send));
    yes();
    TestSupport.await(() -> !a.isBusy());
    // A fix that arrives while a request waits is sent as a location message with the coordinates
    // as given.
    android.location.Location fix = new android.location.Location("network");
    fix.setLatitude(52.520008);
    fix.setLongitude(13.404954);
    fix.setAccuracy(30);
    fix.setTime(System.currentTimeMillis());
    lm.simulateLocation(fix);
    TestSupport.await(() -> rows(a).equals("[location 52.520008, 13.404954]|"));
    assertEquals("[location 52.520008, 13.404954]|", rows(a));

    // A refresh looks the location up too, but sends it only when asked, and leaves other dialogs open.
    a.reload();
    TestSupport.await(() -> !a.isBusy());
    // A progress dialog shown by the test must stay open through the fix, and the server still
    // holds only the one location message.
    a.progress().show(R.string.sending);
    lm.simulateLocation(fix);
    TestSupport.await(() -> !a.isBusy());
    assertTrue(a.progress().isShowing());
    assertEquals(1, account().api.getMessages(account(), 700).size());
  }
}
