/*
 * Exercises BackgroundTask and StringTask through BaseActivity.run. The tests cover the thread
 * each callback runs on and the refusal of a second task under a name already in use. They also
 * cover cancelTask freeing the name at once, the value onPostExecute gets after a cancel or a
 * throw, and StringTask's result and error callbacks. Latches hold the worker thread so a test can
 * observe the activity while a task runs. start() builds a fresh activity and site for each test.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.jav.apps.romeolive2.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
  TestSupport site;
  BaseActivity activity;

  @Before
  public void start() throws Exception {
    site = new TestSupport(5);
    activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
  }

  @After
  public void stop() {
    site.server.stop();
  }

  @Test
  public void runsInItsThreadsAndRefusesTheSameName() {
    // Each callback records whether it ran on the main looper.
    final ArrayList<String> seen = new ArrayList<String>();
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicReference<Object> result = new AtomicReference<Object>();
    BackgroundTask<String> task = new BackgroundTask<String>("job") {
      @Override protected void onPrepare() {
        seen.add("prepare:" + (Looper.myLooper() == Looper.getMainLooper()));
      }
      @Override protected String doInBackground() {
        seen.add("work:" + (Looper.myLooper() == Looper.getMainLooper()));
        try {
          release.await();
        } catch (InterruptedException e) {
          return null;
        }
        return "done";
      }
      @Override protected void onPostExecute(String r) {
        seen.add("post:" + (Looper.myLooper() == Looper.getMainLooper()));
        result.set(r);
      }
    };
    // run returns true when it starts the task. While the task is blocked on release the activity
    // is busy, and a second task named "job" is refused.
    assertTrue(activity.run(task));
    assertTrue(activity.isBusy());
    assertFalse(activity.run(new BackgroundTask<String>("job") { }));
    release.countDown();
    TestSupport.await(() -> result.get() != null);
    assertEquals("done", result.get());
    // onPrepare and onPostExecute run on the main looper, doInBackground off it.
    assertEquals("[prepare:true, work:false, post:true]", seen.toString());
    assertFalse(activity.isBusy());
  }

  @Test
  public void cancelStopsTheTask() {
    final AtomicReference<Object> result = new AtomicReference<Object>("none");
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch queued = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    activity.run(new BackgroundTask<Boolean>("loop") {
      @Override protected Boolean doInBackground() {
        started.countDown();
        // Spins until interrupted, and until queued is released, so the second task is registered
        // while this one still runs.
        while (!Thread.currentThread().isInterrupted() || queued.getCount() > 0) {
          Thread.yield();
        }
        return true;
      }
      @Override protected void onPostExecute(Boolean r) {
        result.set(r);
      }
    });
    try {
      started.await();
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    activity.cancelTask("loop");
    // The name is free at once; the new task keeps it while the cancelled one winds down.
    assertTrue(activity.run(new BackgroundTask<Object>("loop") {
      @Override protected Object doInBackground() {
        try {
          release.await();
        } catch (InterruptedException e) {
        }
        return null;
      }
    }));
    // Lets the cancelled loop end; its onPostExecute gets FALSE, not the true it returned.
    queued.countDown();
    TestSupport.await(() -> !"none".equals(result.get()));
    assertEquals(Boolean.FALSE, result.get());
    // The name is held by the second task, which still waits on release.
    assertFalse(activity.run(new BackgroundTask<Object>("loop") { }));
    // Releases that task so its thread does not stay blocked after the test.
    release.countDown();
  }

  @Test
  public void throwingTaskGetsTheFailureValue() {
    final AtomicReference<Object> result = new AtomicReference<Object>("none");
    activity.run(new BackgroundTask<Boolean>("boom") {
      @Override protected Boolean doInBackground() {
        // A throw gives onPostExecute FALSE and leaves the activity open.
        throw new IllegalStateException("boom");
      }
      @Override protected void onPostExecute(Boolean r) {
        result.set(r);
      }
    });
    TestSupport.await(() -> !"none".equals(result.get()));
    assertEquals(Boolean.FALSE, result.get());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void stringTaskLoadsAPage() throws Exception {
    site.page("msg/hello.php", "<p>Hello</p>");
    final ArrayList<Object> calls = new ArrayList<Object>();
    // A loaded page calls onResult with the body, then onError(false).
    activity.run(new StringTask("hello", "msg/hello.php") {
      @Override protected void onResult(String markdown) {
        calls.add(markdown);
      }
      @Override protected void onError(boolean hadError) {
        calls.add(hadError);
      }
    });
    TestSupport.await(() -> calls.size() == 2);
    assertEquals("[<p>Hello</p>, false]", calls.toString());

    calls.clear();
    // A missing page calls only onError(true) and shows a toast containing the task name.
    activity.run(new StringTask("missing", "msg/none.php") {
      @Override protected void onResult(String markdown) {
        calls.add(markdown);
      }
      @Override protected void onError(boolean hadError) {
        calls.add(hadError);
      }
    });
    TestSupport.await(() -> calls.size() == 1);
    assertEquals("[true]", calls.toString());
    TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("missing"));
  }
}
