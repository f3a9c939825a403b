/*
 * Shows at most one help hint per refresh on an Android screen and remembers which hints the user
 * has dismissed. refresh reads the dismissed ids stored in SharedPreferences under the activity's
 * simple class name and builds the hint list for that screen. It then points the shared HintView
 * at the first hint whose view is found and visible up the tree. A click on the HintView stores
 * the pending id as dismissed, commits, and posts another refresh so the next hint in the list
 * appears. pendingHintId links the two steps: refresh sets it, onClick reads and resets it.
 */
package app.hints;

import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import net.jav.apps.romeolive2.Activitys.ALogin;
import app.messages.MessageThreadActivity;
import net.jav.apps.romeolive2.Activitys.AMainScreen;
import net.jav.apps.romeolive2.Activitys.AProfile;
import net.jav.apps.romeolive2.Activitys.ASearchFilterList;
import net.jav.apps.romeolive2.Activitys.ASearchResult;
import net.jav.apps.romeolive2.Activitys.ASetting6;
import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.HintView;
import net.jav.apps.romeolive2.R;

import app.util.DialogUtils;
import app.util.FormEncoder;
import app.util.HtmlUtils;

public final class HintTracker implements View.OnClickListener {
  private BaseActivity activity;
  private View anchorView;
  
  public HintView scrollView;
  private SharedPreferences prefs;
  /**
   * Key in SharedPreferences under which this screen's dismissed hint ids are stored.
   */
  private String screenName;

  public HintTracker(BaseActivity activity, SharedPreferences prefs, HintView scroll, View anchor) {
    this.activity = activity;
    this.prefs = prefs;
    this.scrollView = scroll;
    this.anchorView = anchor;
    screenName = activity.getClass().getSimpleName();
    //add this as onClick interceptor
    scrollView.setOnClickListener(this);
    // Shows the first pending hint right away; the click listener set above lets the user dismiss
    // it.
    refresh();
  }

  /**
   * Hints go into a LinkedHashMap in listed order, so the listing decides which hint is tried
   * first; on the main screen 230 is tried before 210 and 209, whatever the ids.
   */
  public synchronized void refresh() {
    HashSet<Integer> hidden = HintParser.parseIdSet(//
                        prefs.getString(screenName, "") //
                        );

    LinkedHashMap<Integer,Hint> hints = new LinkedHashMap<Integer,Hint>();

    // Screens are told apart by simple class name; a screen not listed here gets no hints.
    if(screenName.equals(ALogin.class.getSimpleName())) {
      // A Hint given viewId 0 moves its parent id into viewId, so these views are looked up
      // directly under anchorView.
      HintParser.addHintIfNew(hidden, hints, new Hint(100, R.id.loginPanel, 0, R.string.xhelp100) );
      HintParser.addHintIfNew(hidden, hints, new Hint(101, R.id.urlPanel, 0, R.string.xhelp101) );
      HintParser.addHintIfNew(hidden, hints, new Hint(102, R.id.userNamesButton, 0, R.string.xhelp102) );
    }

    if(screenName.equals(ASearchResult.class.getSimpleName())) {
      // With two ids, the target view is searched inside the parent view found under anchorView.
      HintParser.addHintIfNew(hidden, hints, new Hint(110, R.id.headlayout1, R.id.titleText, R.string.xhelp110) );
      HintParser.addHintIfNew(hidden, hints, new Hint(111, R.id.headlayout1, R.id.offersTitle, R.string.xhelp111) );

      HintParser.addHintIfNew(hidden, hints, new Hint(112, R.id.background, 0, R.string.xhelp112) );

      HintParser.addHintIfNew(hidden, hints, new Hint(113, R.id.LVpanel, R.id.backupInfo, R.string.xhelp113) );
    }

    if(screenName.equals(ASearchFilterList.class.getSimpleName())) {
      HintParser.addHintIfNew(hidden, hints, new Hint(115, R.id.ListView01, 0, R.string.xhelp115) );
      HintParser.addHintIfNew(hidden, hints, new Hint(116, R.id.linearLayout1, 0, R.string.xhelp116) );
      HintParser.addHintIfNew(hidden, hints, new Hint(117, R.id.editSearch, 0, R.string.xhelp117) );
      HintParser.addHintIfNew(hidden, hints, new Hint(118, R.id.deleteSearch, 0, R.string.xhelp118) );
      HintParser.addHintIfNew(hidden, hints, new Hint(119, R.id.visibility, 0, R.string.xhelp119) );
    }

    if(screenName.equals(ASetting6.class.getSimpleName())) {
      HintParser.addHintIfNew(hidden, hints, new Hint(120, R.id.locationInfo, 0, R.string.xhelp120) );
      HintParser.addHintIfNew(hidden, hints, new Hint(121, 5627, 0, R.string.xhelp121) );
      HintParser.addHintIfNew(hidden, hints, new Hint(122, R.id.spinner1, 0, R.string.xhelp122) );
      HintParser.addHintIfNew(hidden, hints, new Hint(123, R.id.checkBox1, 0, R.string.xhelp123) );
      HintParser.addHintIfNew(hidden, hints, new Hint(124, R.id.checkBox2, 0, R.string.xhelp124) );
      HintParser.addHintIfNew(hidden, hints, new Hint(125, R.id.ScrollView01, 0, R.string.xhelp125) );
    }

    if(screenName.equals(AProfile.class.getSimpleName())) {
      HintParser.addHintIfNew(hidden, hints, new Hint(130, R.id.ScrollView01, 0, R.string.xhelp130) );
      HintParser.addHintIfNew(hidden, hints, new Hint(131, R.id.ListView01, 0, R.string.xhelp131) );
      HintParser.addHintIfNew(hidden, hints, new Hint(134, R.id.LLRow1, 0, R.string.xhelp134) );
      HintParser.addHintIfNew(hidden, hints, new Hint(133, R.id.tabhost, 0, R.string.xhelp133) );
      HintParser.addHintIfNew(hidden, hints, new Hint(135, R.id.LLRow2, 0, R.string.xhelp135) );
    }

    if(screenName.equals(MessageThreadActivity.class.getSimpleName())) {
      HintParser.addHintIfNew(hidden, hints, new Hint(160, BaseActivity.CONTENT_ID, 0, R.string.xhelp160) );
      HintParser.addHintIfNew(hidden, hints, new Hint(161, R.id.headlayout1, R.id.offersTitle, R.string.xhelp161) );
    }

    if(screenName.equals(AMainScreen.class.getSimpleName())) {
      HintParser.addHintIfNew(hidden, hints, new Hint(230, R.id.headlayout1, 0, R.string.xhelp230) );
      HintParser.addHintIfNew(hidden, hints, new Hint(210, R.id.topmenu, R.id.moreImage, R.string.xhelp210) );
      HintParser.addHintIfNew(hidden, hints, new Hint(209, R.id.topmenu, R.id.moreImage, R.string.xhelp209) );
      HintParser.addHintIfNew(hidden, hints, new Hint(223, R.id.userInfoLay, 0, R.string.xhelp223) );
      HintParser.addHintIfNew(hidden, hints, new Hint(211, R.id.layoutMsg, 0, R.string.xhelp211) );
      // Hint ids here differ from their text ids (2120 with xhelp212), so dismissals are stored
      // under 2120.
      HintParser.addHintIfNew(hidden, hints, new Hint(2120, R.id.layoutFav, 0, R.string.xhelp212) );
      HintParser.addHintIfNew(hidden, hints, new Hint(2130, R.id.layoutVis, 0, R.string.xhelp213) );
      HintParser.addHintIfNew(hidden, hints, new Hint(215, R.id.layoutNew5, R.id.payload, R.string.xhelp215) );
      HintParser.addHintIfNew(hidden, hints, new Hint(216, R.id.layoutNew5, R.id.relativeLayout1, R.string.xhelp216) );
      HintParser.addHintIfNew(hidden, hints, new Hint(217, R.id.layoutSearch, 0, R.string.xhelp217) );
      HintParser.addHintIfNew(hidden, hints, new Hint(218, R.id.layoutSearch, R.id.imageView1, R.string.xhelp218) );
      HintParser.addHintIfNew(hidden, hints, new Hint(219, R.id.layoutSearch, R.id.relativeLayout1, R.string.xhelp219) );
      HintParser.addHintIfNew(hidden, hints, new Hint(220, R.id.layoutSearch, R.id.ETSearch, R.string.xhelp220) );
      HintParser.addHintIfNew(hidden, hints, new Hint(221, R.id.layoutSearch, R.id.imageView3, R.string.xhelp221) );
      HintParser.addHintIfNew(hidden, hints, new Hint(222, R.id.layoutSearch, R.id.imageView2, R.string.xhelp222) );
    }

    ArrayList<Hint> sorted = new ArrayList<Hint>(hints.values());

    // Ansicht sichtbar? IDs prüfen!!
    View view = null;
    try {

      Hint xhelp = null;
      View xhelpView = null;
      // Ends at the first hint whose view exists and is visible along with all its ancestors; a
      // missing or hidden view only skips the hint, so it can show on a later refresh.
      for(int ii = 0; ii < sorted.size() && xhelp == null; ii++) {
        xhelpView = null;
        xhelp = sorted.get(ii);
        view = xhelp.parentViewId == 0? anchorView : anchorView.findViewById(xhelp.parentViewId);
        if(view != null) {
          view = view.findViewById(xhelp.viewId);
        }
        if(view != null && isVisibleUpTree(view)) {
          xhelpView = view;
        } else {
          xhelp = null;
        }
      }

      if(xhelp != null && xhelpView != null) {
        // Remembered for onClick, which marks exactly this id as dismissed.
        pendingHintId = xhelp.hintId;

        DialogUtils.focusView(xhelpView);
        HintView hintView = scrollView;
        String text = activity.getString(xhelp.textId);
        // The target's scroll container, the target and the text are all set on the HintView
        // before update is called.
        hintView.scrollParent = HintView.findScrollView(xhelpView);
        HtmlUtils.log(hintView, "found ScrollView " + hintView.scrollParent);
        hintView.target = xhelpView;
        hintView.text = text;
        hintView.update();
        hintView.setOnTouchListener(hintView);
        hintView.setVisibility(View.VISIBLE);
      }
    } catch(Exception ex) {
      // no hint is shown if the lookup fails
    }
  }

  /**
   * Walks up from the view through its parents while each one is VISIBLE; a null or non-View
   * parent throws, which ends the walk and keeps the result so far. Example: a VISIBLE button
   * inside a GONE layout yields false.
   */
  private static boolean isVisibleUpTree(View view) {
    boolean r = view.getVisibility() == View.VISIBLE;
    while(view != null && r) {
      try {
        view = (View)view.getParent();
        r &= view.getVisibility() == View.VISIBLE;
      } catch(Exception ex) {
        view = null;
      }
    }
    return r;
  }

  /**
   * Hint wurde ausgewählt und kann nun für immer gelöscht werden.
   */
  @Override
  public void onClick(View view) {
    final SharedPreferences prefs = this.prefs;
    final String name = this.screenName;
    final int id = pendingHintId;

    // Reads the stored set again, then adds the id; a HashSet ignores a repeat.
    HashSet<Integer> hidden = HintParser.parseIdSet(prefs.getString(name, ""));

    hidden.add(id);

    SharedPreferences.Editor e = prefs.edit();
    StringBuilder values = new StringBuilder();
    // Writes the set back as comma-separated ids, e.g. "101,100"; HashSet order is arbitrary,
    // which a set parsed by parseIdSet does not depend on.
    for(Integer hid : hidden) {
      if(values.length()>0) {
        values.append(",");
      }

      values.append(hid);
    }

    e.putString(name, values.toString());
    FormEncoder.commit(e);

    // Cleared until refresh shows a new hint and sets it again.
    pendingHintId = 0;

    // The refresh is posted to the anchor view's queue so it runs after this click has been
    // handled, and is skipped once the activity is finishing.
    if(!activity.isFinishing()) {
      // Effekt: Reset scrollView (reload)
      anchorView.post(new Runnable() {
        @Override
        public void run() {
          refresh();
        }
      });
    }
  }

  // current pending visible Hint
  public int pendingHintId;
}
