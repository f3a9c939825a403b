/*
 * Gives every screen a shared frame and services. inflateLayout puts the screen's layout under a
 * header with title, busy indicator, search field and hints. A TaskRunner runs the screen's
 * background tasks, and runningTasks drives the busy indicator. Commands sent through sendCommand
 * arrive on the main thread in handleMessage, and the options menu is rebuilt on each prepare.
 * Between onResume and onPause the screen is the account's front activity.
 */
package net.jav.apps.romeolive2;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

import app.contact.MessageThread;
import app.contact.LocationMessage;
import app.core.Account;
import app.core.DatabaseManager;
import app.events.MessageEvent;
import app.hints.HintTracker;
import app.location.LocationSelector;
import app.location.LocationSource;
import app.task.BackgroundTask;
import app.task.TaskRunner;
import app.ui.MenuBuilder;
import app.ui.ProgressDialog;
import app.ui.SearchController;
import app.util.HtmlUtils;

/**
 * The base of every screen: its frame with header and hints, its tasks, dialogs, commands and menu.
 */
public class BaseActivity extends Activity {

    /** Start extra: the id of the thread's partner. */
    public static final String EXTRA_PARTNER = "partnerId";
    /** The id of the frame that holds the screen's own layout. */
    public static final int CONTENT_ID = 8306;

    protected BaseActivity activity = this;
    protected MessageThread thread;
    protected boolean isLegacy = false;
    public SearchController searchController;

    private TaskRunner taskRunner;
    private ProgressDialog progressDialog;
    /**
     * Holds the keys of tasks reported running; as a set, a key reported twice is removed by a
     * single stop.
     */
    private final HashSet<String> runningTasks = new HashSet<String>();
    private boolean loaded = false;
    /**
     * Bound to the main looper, so commands sent from any thread are handled on the UI thread; it
     * forwards them to the overridable handleMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskRunner = new TaskRunner(this);
        // Without the extra, or with 0, thread stays null.
        int partner = getIntent().getIntExtra(EXTRA_PARTNER, 0);
        if (partner != 0) {
            thread = new MessageThread(getAccount().profiles.get(this, partner));
        }
    }

    /**
     * Puts the layout into the base frame below the header; false when it can't be inflated.
     */
    public boolean inflateLayout(int layoutRes) {
        try {
            setContentView(R.layout.baseframe);
            ViewGroup content = (ViewGroup) findViewById(R.id.content);
            // The frame is looked up by its layout id first and then renamed, so afterwards it is
            // found only by CONTENT_ID.
            content.setId(CONTENT_ID);
            inflater().inflate(layoutRes, content);
            ((TextView) findViewById(R.id.titleText)).setText(getTitle());
            searchController = new SearchController((EditText) findViewById(R.id.searchField));
            // The tracker is built with the private "helper" preferences, the hint view and the
            // root view; this class keeps no reference to it.
            new HintTracker(this, getSharedPreferences("helper", MODE_PRIVATE), (HintView) findViewById(R.id.hintView),
                            findViewById(R.id.hintView).getRootView());
            return true;
        } catch (Exception e) {
            HtmlUtils.logError(this, "inflateLayout", e);
            return false;
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleText = (TextView) findViewById(R.id.titleText);
        // The view is null until inflateLayout has set the frame, so earlier title changes are
        // skipped.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAccount().frontActivity = this;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set once the first resume completes and never cleared here.
        loaded = true;
    }

    @Override
    protected void onPause() {
        // Cleared only while it still points to this screen, so another screen's entry is kept.
        if (getAccount().frontActivity == this) {
            getAccount().frontActivity = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Tasks are cancelled first, then the progress dialog is closed, before the platform's
        // teardown.
        taskRunner.cancelAll();
        hideProgress();
        super.onDestroy();
    }

    public Account getAccount() {
        return ((RomeoLive) getApplication()).account;
    }

    public DatabaseManager getDatabaseManager() {
        return getAccount().database;
    }

    public LayoutInflater inflater() {
        return getLayoutInflater();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isBusy() {
        return !runningTasks.isEmpty();
    }

    public boolean run(BackgroundTask task) {
        return taskRunner.execute(task);
    }

    public void cancelTask(String taskName) {
        taskRunner.cancelTask(taskName);
    }

    /**
     * The header's busy indicator shows while any task runs.
     */
    public void showTaskProgress(String key, boolean running) {
        if (running) {
            runningTasks.add(key);
        } else {
            runningTasks.remove(key);
        }
        View busy = findViewById(R.id.busyIndicator);
        if (busy != null) {
            // For example, start a, start b, stop a: the indicator stays visible until b stops
            // too.
            busy.setVisibility(isBusy() ? View.VISIBLE : View.GONE);
        }
    }

    public ProgressDialog progress() {
        // Created on first use, so there is one per screen; showProgress replaces its inner
        // dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        return progressDialog;
    }

    public void hideProgress() {
        progress().dismiss();
    }

    public void showError(final String message) {
        // Posted to the UI thread, so background tasks may call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showFatalError(String message) {
        showError(message);
        // The screen finishes right after the toast is requested.
        finish();
    }

    /**
     * Sends the screen an empty message with this command.
     */
    public void sendCommand(int what) {
        handler.sendEmptyMessage(what);
    }

    protected void handleMessage(Message msg) {
        // The base handles only command 12; others, such as 61 and 100, take effect only where a
        // subclass overrides this method.
        if (msg.what == 12) {
            showEmptyThread();
        }
    }

    /**
     * Handles an event for the screen. Event 0 looks up the location; its final report comes back
     * as command 61 with a MessageEvent that carries a LocationMessage or has failed.
     */
    public void dispatchEvent(MessageEvent event) {
        // Only type 0 is handled; other events are ignored here.
        if (event.type == 0) {
            LocationSelector selector = new LocationSelector(this);
            LocationSource.LocationCallback callback = new LocationSource.LocationCallback() {
                @Override
                public void onLocation(Location loc, boolean done) {
                    // Interim fixes are ignored; only the final call is reported, with failed set
                    // when no location came.
                    if (done) {
                        MessageEvent report = new MessageEvent(61, loc == null ? null : new LocationMessage(loc));
                        report.failed = loc == null;
                        // Posted through the handler, so the report reaches handleMessage on the
                        // UI thread whatever thread the callback runs on.
                        handler.obtainMessage(61, report).sendToTarget();
                    }
                }
            };
            // A lookup that could not start (no provider) never calls back: report it failed now.
            if (!selector.start(this, callback) && !selector.isRunning()) callback.onLocation(null, true);
        }
    }

    public void reload() {
        sendCommand(100);
    }

    /**
     * The menu follows the list, e.g. its count of messages.
     */
    public void refreshList() {
        invalidateOptionsMenu();
    }

    /**
     * The header shows how many messages are unread.
     */
    public void refreshUnread() {
        TextView unread = (TextView) findViewById(R.id.offersTitle);
        if (unread != null) {
            int count = getAccount().store.getUnreadCount();
            // Zero clears the text; a count of 3, for example, fills the unread format string with
            // 3.
            unread.setText(count == 0 ? "" : getString(R.string.unread, count));
        }
    }

    public void markRead(int partnerId) {
        getAccount().store.markRead(partnerId);
    }

    public void showEmptyThread() {
        Toast.makeText(this, R.string.thread_empty, Toast.LENGTH_SHORT).show();
    }

    /**
     * The menu is built anew each time, so it follows the screen's state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuBuilder builder = new MenuBuilder(menu);
        // Refresh comes first in the menu, because the menu was just cleared. It is never in the
        // action bar, since flag 0 means never.
        builder.add(3300, getText(R.string.refresh), R.drawable.ics_refresh, 0);
        // The subclass adds its items, and its return decides whether the menu shows.
        return onCreateMenu(builder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subclass gets the id first; only when it returns false does the platform handle the
        // item.
        return onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    public boolean onCreateMenu(MenuBuilder builder) {
        return true;
    }

    public boolean onMenuItemSelected(int itemId) {
        return false;
    }
}
