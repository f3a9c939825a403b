/*
 * Checks Account's line reader and how a fetched page changes the login state, using an Account
 * built on the running application.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import net.jav.apps.romeolive2.RomeoLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  @Test
  public void readUntilTakesTheMarkerThenTheRest() {
    Account account = new Account(RomeoLive.getApp());
    BufferedReader r = new BufferedReader(new StringReader("<tr><td>a</td></tr><tr>b</tr> tail"));
    // Each call returns text through the end of the marker; once the marker is gone it returns the
    // rest, and then null at the end of input.
    assertEquals("<tr><td>a</td></tr>", account.readUntil(r, "</tr>"));
    assertEquals("<tr>b</tr>", account.readUntil(r, "</tr>"));
    assertEquals(" tail", account.readUntil(r, "</tr>"));
    assertNull(account.readUntil(r, "</tr>"));
  }

  @Test
  public void loginFormEndsTheSession() {
    RomeoLive.getApp().getSharedPreferences("RomeoLivePrefs", 0).edit().putString("username", "me").commit();
    Account account = new Account(RomeoLive.getApp());
    assertTrue(account.isLoggedIn());
    // Text without HTML is invalid; a normal page keeps the user logged in, and a page with the
    // login form is valid but ends the session.
    assertFalse(account.isValidPage("no html", "test"));
    assertTrue(account.isValidPage("<p>page</p>", "test"));
    assertTrue(account.isLoggedIn());
    assertTrue(account.isValidPage("<form name=\"loginform\">", "test"));
    assertTrue(account.isLoggedOut());
    assertFalse(account.isLoggedIn());
  }
}
