package app.task;

import android.database.sqlite.SQLiteException;
import android.os.Process;

import com.rl2code.api.impl.PRBaseObj;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;

import net.jav.apps.romeolive2.BaseActivity;

import app.core.Account;
import app.contact.FetchResult;
import y.aq.TaskExecutor;
import y.at.DatabaseErrorReport;
import app.util.HtmlUtils;

/**
 * The <code>TaskRunner</code> provides methods to run <code>BackgroundTask</code>s and
 * ensures they are not running multiple times at the same activity or screen.<br>
 * For this purpose, the task names are put into a <code>HashMap</code>, mapping them to the
 * threads running the tasks. This map ensures that tasks with the same name will not run twice. 
 */
public final class TaskRunner
{
  /**
   * Weak, so a queued or running task does not keep a destroyed activity alive. Every caller must
   * cope with get() returning null.
   */
  private WeakReference<BaseActivity> activityRef;
  private String activityName;

  /**
   * Also serves as the lock for map updates. A name maps to null from execute until its worker
   * starts, then to the worker thread, which cancelTask interrupts. A missing key means the task
   * was cancelled or has finished.
   */
  HashMap<String, Thread>             runningTasks = new HashMap<String, Thread>();
  private TaskExecutor      executor;

  final BaseActivity getActivity()
  {
    return activityRef.get();
  }

  /**
   * Get the corresponding task return type.
   * @return the type of the object which should be returned, or <code>null</code>
   */
  static Type resolveResultType(BackgroundTask task)
  {
    // Any reflection failure yields null, and failureResult then produces null.
    Type result = null;
    try
    {
      result = task.getClass().getDeclaredMethod("doInBackground").getReturnType();
    }
    catch (Exception e)
    {
    }
    return result;
  }

  /**
   * Frees the task's name only while it still maps to the given worker thread (null while queued),
   * so a newer task with the same name keeps its entry.
   */
  private void removeRunningTask(BackgroundTask task, Thread owner)
  {
    if (task != null)
    {
      synchronized (runningTasks)
      {
        runningTasks.remove(task.taskName, owner);
      }
    }
  }

  /**
   * Builds the value posted to onPostExecute after an interruption or exception, chosen so that
   * isFailure rejects it. Boolean gets false, PRBaseObj gets an error, FetchResult gets LOADERROR,
   * Integer and Long get zero, and any other type gets null.
   */
  private static Object failureResult(BackgroundTask task)
  {
    Object result = null;
    Type type = resolveResultType(task);
    if (Boolean.class == type)
    {
      result = new Boolean(false);
    }
    else if (PRBaseObj.class == type)
    {
      PRBaseObj r = new PRBaseObj();
      r.setError("error");
      result = r;
    }
    else if (FetchResult.class == type)
    {
      result = FetchResult.LOADERROR;
    }
    else if (Integer.class == type)
    {
      result = new Integer(0);
    }
    else if (Long.class == type)
    {
      result = new Long(0L);
    }
    return result;
  }

  /**
   * Initialize a new <code>TaskRunner</code> instance bound to the given <code>activity</code>.
   * @param activity this object is bound to
   */
  public TaskRunner(BaseActivity activity)
  {
    activityRef = new WeakReference<BaseActivity>(activity);
    // Kept as a plain string so log lines still name the activity after the weak reference is
    // cleared.
    activityName = activity.getClass().getSimpleName();
  }

  /**
   * This inner class is responsible for running the <code>BackgroundTask</code> in the thread
   * pool and wrap exceptions and display errors in the UI-Thread.
   */
  private final class TaskWorker implements Runnable
  {
    BackgroundTask task;
    /** The pool thread that runs the task, null until it starts. */
    Thread thread;

    public TaskWorker(BackgroundTask task)
    {
      this.task = task;
    }

    public final String toString()
    {
      String name = this.task.taskName;
      name = name == null ? "anon" : name;
      return name + "@" + Integer.toHexString(this.hashCode());
    }

    /**
     * This runs in the UI thread again and calls the <code>onPostExecute(Object)</code>
     * method of the <code>BackgroundTask</code>. This method also takes care for an already stopped task or empty activity.
     * @param result the object returned by the <code>doInBackground</code> method of a <code>BackgroundTask</code>
     */
    private void postResult(final Object result)
    {
      // When the activity is gone or finishing the result is dropped, and on the success path the
      // map entry is then left in place.
      BaseActivity activity = getActivity();
      if (activity != null && !isStopped())
      {
        activity.runOnUiThread(new Runnable()
        {
          public final void run()
          {
            // The name is removed before onPostExecute, so onPostExecute can start another task
            // with the same name.
            removeRunningTask(task, thread);
            try
            {
              getActivity().showTaskProgress(TaskWorker.this.toString(), false);
            }
            catch (Exception e)
            {
              // when activity is gone
            }

            // run the onPostExecute
            task.onPostExecute(result);
            // Blocks until any execute or cancelTask that holds the map lock has finished.
            awaitLock();
          }
        });
      }
    }

    /**
     * 1. run doInBackground
     * 2. post result to onPostExecute
     */
    @SuppressWarnings("unchecked")
    public final void run()
    {
      Thread myThread = Thread.currentThread();
      // Puts the task name into logs and stack traces of this pooled thread.
      myThread.setName("RL/" + this.task.taskName);

      if (isStopped())
      {
        // BaseActivity was destroyed
        removeRunningTask(task, thread);
      }
      else
      {
        // don't run if the task has been canceled before by cancelTask
        synchronized (runningTasks)
        {
          // cancelTask or cancelAll removed the name while this worker was queued. The task is
          // skipped and onPostExecute never runs.
          if (!runningTasks.containsKey(task.taskName))
          {
            return;
          }
          // Records the thread so that cancelTask can interrupt it.
          runningTasks.put(this.task.taskName, thread = Thread.currentThread());
        }

        // define the base error handler for the background task
        Thread.setDefaultUncaughtExceptionHandler(getServices().getUncaughtExceptionHandler());
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try
        {
          // tasks may throw this without declaring it; lets the handler below compile
          if (false)
          {
            throw (ClosedByInterruptException) null;
          }
          final Object result = this.task.doInBackground();
          // An interruption that doInBackground swallowed still leads to the InterruptedException
          // branch, so its result is replaced by the failure value.
          if (myThread.isInterrupted())
          {
            throw new InterruptedException();
          }
          postResult(result);
        }
        catch (InterruptedIOException e)
        {
          // Every interruption branch posts the typed failure value, so onPostExecute still runs,
          // with a value that isFailure rejects.
          logError(this, "got interruped", e);
          postResult(failureResult(this.task));
          removeRunningTask(task, thread);
        }
        catch (InterruptedException e)
        {
          logError(this, "got interruped", e);
          postResult(failureResult(this.task));
          removeRunningTask(task, thread);
          // thread has been stopped, return NOW
          return;
        }
        catch (ClosedByInterruptException e)
        {
          logError(this, "got interruped", e);
          postResult(failureResult(this.task));
          removeRunningTask(task, thread);
        }
        catch (SQLiteException e)
        {
          removeRunningTask(task, thread);
          postResult(failureResult(this.task));
          final BaseActivity activity = getActivity();
          if (activity != null) activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              // Runs on the UI thread because the report uses the activity.
              new DatabaseErrorReport(activity, e);
            }
          });
          return;
        }
        catch (Exception e)
        {
          postResult(failureResult(this.task));
          // remove lock and pass the exception to the default handler
          removeRunningTask(task, thread);
          // Hands the exception to the process-wide handler installed above from the services.
          Thread.UncaughtExceptionHandler exh = Thread.getDefaultUncaughtExceptionHandler();
          exh.uncaughtException(Thread.currentThread(), e);
          return;
        }
        finally
        {
          // hide the progress indicator of this task
          final String key = this.toString();
          // Also runs after the early returns in the catch branches, so the progress indicator is
          // hidden on every path past the map check, while the activity is still there.
          BaseActivity activity = getActivity();
          if (activity != null) activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              try
              {
                getActivity().showTaskProgress(key, false);
              }
              catch (Exception e)
              {
                // when activity is gone
              }
            }
          });
        }
      }
    }
  }

  /**
   * Return whether tasks should be stopped and discarded.
   * @return true if no executor exists or the activity is gone or finishing
   */
  final boolean isStopped()
  {
    BaseActivity activity = getActivity();
    // The executor is null after cancelAll, so every worker still queued counts as stopped.
    return executor == null || activity == null || activity.isFinishing();
  }

  /**
   * Wait until no other thread holds the lock on the running task map.
   */
  final void awaitLock()
  {
    // The empty block acquires and releases the monitor only to wait for the current holder.
    synchronized (runningTasks)
    {
    }
  }

  /**
   * Return services related to the underlying task.
   * @return the account service for this task
   */
  final Account getServices()
  {
    BaseActivity a = getActivity();
    return a == null ? null : a.getAccount();
  }

  /**
   * Log a formatted (info) message for the specified <code>TaskWorker</code>.
   * @param task the worker condition
   * @param msg information message
   */
  private void logInfo(TaskWorker task, String msg)
  {
    HtmlUtils.logInfo(this, activityName + "[" + task + "] " + msg);
  }

  /**
   * Log a formatted error message for the specified <code>TaskWorker</code>.
   * @param task the worker condition (or <code>null</code>)
   * @param msg error message
   */
  final void logError(TaskWorker task, String msg, Throwable t)
  {
    HtmlUtils.logError(this, activityName + (task == null ? " " : "[" + task + "] ") + msg, t);
  }

  /**
   * Cancel all running threads and remove references and locks from the <code>TaskRunner</code>.
   */
  public final synchronized void cancelAll()
  {
    // Calling this a second time does nothing.
    if (executor != null)
    {
      // wait for last call to execute() before shutting down
      awaitLock();
      executor.shutdown();
      executor = null;
      // clear locks from here
      synchronized (runningTasks)
      {
        // Frees all names, so a later execute that creates a new executor can reuse them.
        runningTasks.clear();
      }
    }
  }

  @Override
  public final void finalize() throws Throwable
  {
    // Stops any remaining tasks when the runner is collected.
    cancelAll();
    super.finalize();
  }

  /**
   * Cancel a running task, specified by its name.<br>
   * @param taskName name of the <code>BackgroundTask</code> to cancel.
   */
  public final synchronized void cancelTask(String taskName)
  {
    synchronized (runningTasks)
    {
      Thread th = runningTasks.get(taskName);
      if (th != null)
      {
        // Only a started worker has a thread here. A queued worker finds its name gone and skips
        // its work.
        th.interrupt();
      }
      // The name is freed at once, so a new task with this name may start while the interrupted
      // one is still winding down.
      runningTasks.remove(taskName);
    }
  }

  /**
   * Execute a task - this just adds it to the thread-pool's que and UI will stay responsive.<br>
   * Tasks with the same name as another running task are not executed.<br>
   * This method should be called only in the UI thread.
   * @param task any <code>BackgroundTask</code> to run in the background
   * @return false if not executed, true else
   */
  public final synchronized boolean execute(BackgroundTask task)
  {
    boolean success = false;
    TaskWorker wrappedTask = new TaskWorker(task);

    BaseActivity activity = getActivity();
    if (activity != null && !activity.isFinishing())
    {
      // create a new executor on first execution
      if (executor == null)
      {
        // Created lazily, and created again on the next execute after cancelAll.
        executor = new TaskExecutor(5);
      }
      // protect the thread list while adding
      synchronized (runningTasks)
      {
        // another task with the same name is already running
        if (task.taskName != null && runningTasks.containsKey(task.taskName))
        {
          logInfo(wrappedTask, "not executing, already running");
          return success;
        }
        // add new running task
        runningTasks.put(task.taskName, null);
      }
      // Set before onPrepare so that onPrepare can use getActivity and getServices.
      task.taskRunner = this;

      logInfo(wrappedTask, "new task");
      // Runs on the calling thread while the name is already registered.
      task.onPrepare();
      // start the background thread and show progress indicator
      success = executor.submit(wrappedTask);
      // If submit fails, the name stays registered and blocks tasks with that name until
      // cancelTask or cancelAll.
      if (success)
      {
        // The key equals TaskWorker.toString, which the worker later uses to hide the same
        // indicator.
        activity.showTaskProgress(wrappedTask.toString(), true);
      }
      else
      {
        logError(wrappedTask, "error posting to thread pool", null);
      }
      awaitLock();
    }
    return success;
  }
}
