package app.task;

import com.rl2code.api.impl.PRBaseObj;

import java.io.InterruptedIOException;

import net.jav.apps.romeolive2.BaseActivity;

import app.core.Account;

/**
 * <code>BackgroundTask</code> is the base class to build your custom
 * background worker class, which will be executed by
 * {@link TaskRunner#execute(BackgroundTask)}.<br>
 * <br>
 * For creating a background task, you have to derive from the generic
 * <code>BackgroundTask&lt;ReturnType&gt;</code> class and implement the {@link #doInBackground()}
 * and {@link #onPostExecute(Object)} methods with their respective return type<br>
 * (<code>doInBackground</code> may return the same type, else <i>null</i>).<br>
 * The <code>onPrepare()</code> method is invoked before starting the asynchronous execution and<br>
 * can be used for initializations:<br>
 * 
 * <pre>
 * BackgroundTask&lt;String&gt; myBackgroundTask = new BackgroundTask&lt;String&gt;(&quot;name&quot;)
 * {
 *   &#064;Override
 *   protected void onPrepare()
 *   {
 *     //do stuff before background work (becomes inline code in UI thread)
 *   }
 * 
 *   &#064;Override
 *   public String doInBackground()
 *   {
 *     //do stuff which should not run in the UI thread, 
 *     //return a String
 *     return "done.";
 *   }
 * 
 *   &#064;Override
 *   public void onPostExecute(String result)
 *   {
 *     toast(result);
 *   }
 * };
 * </pre>
 */
public abstract class BackgroundTask<ReturnType>
{
  /**
   * Set by TaskRunner.execute before onPrepare runs. While it is null, isStopped reports false and
   * getServices and getActivity return null.
   */
  TaskRunner           taskRunner = null;
  /**
   * Key in the runner's running-task map. A null name is never treated as a duplicate when the
   * task is submitted.
   */
  String               taskName;

  /**
   * Initialize a new instance with the specified <code>taskName</code>.<br>
   * The {@link TaskRunner} does not execute a task while another task with the same name is running.<br>
   * 
   * @param taskName
   *          must be unique to any other task running.
   */
  public BackgroundTask(String taskName)
  {
    this.taskName = taskName;
  }

  /**
   * The <code>doInBackground</code> method contains your "inline background code", 
   * executed in a background thread.<br>
   * <b>ATTENTION:</b><br>
   * Do <i>NOT</i> update the UI thread directly from within this method - you can either
   * run code in the UI thread with <code>BackgroundTask.getActivity().runOnUiThread(...)</code>,
   * or update the UI from <code>onPostExecute(ReturnType)</code> after your background work is done.
   * @throws InterruptedIOException
   *           when the work is interrupted by the <code>TaskRunner</code>; it is
   *           caught in the <code>TaskWorker.run()</code> method.
   * @return may be some arbitrary result from your background work.
   */
  @SuppressWarnings("unchecked")
  protected ReturnType doInBackground() throws InterruptedIOException
  {
    return null;
  }

  /**
   * This method is called in the UI thread before executing the task, so you can initialize some UI before your <code>doInBackground</code> work is done.<br>
   * Note that UI-updating methods can be used here (you are still in the UI thread).
   */
  protected void onPrepare()
  {

  }

  /**
   * This method is called in the UI thread when your <code>doInBackground</code> work is finished, so it can perform actually visible updates on the UI.
   * Note that UI-updating methods can be used here (you are still in the UI thread).
   * @param result the object returned from <code>doInBackground</code>
   */
  protected void onPostExecute(ReturnType result)
  {

  }

  /**
   * Test the result which was returned by the <code>doInBackground</code> method for an error.
   * If an error is found, it will be reported.
   * @param res the result value to check (or <code>null</code>)
   * @return <code>true</code> if result is an error state (<code>null</code>, <code>Boolean.FALSE</code>, a <code>PRBaseObj</code> with error), <code>false</code> else
   */
  protected final boolean isFailure(Object res)
  {
    // A null result always counts as failure, so a doInBackground that returns null always
    // triggers reportError.
    boolean failureResult = res == null;
    if (!failureResult && res instanceof Boolean && !(Boolean) res)
    {
      failureResult = true;
    }
    else if (!failureResult && res instanceof PRBaseObj && ((PRBaseObj) res).hasError())
    {
      failureResult = true;
    }
    // Reporting is a side effect of this check, so call isFailure only once per result or the
    // error is reported twice.
    if (failureResult)
    {
      reportError();
    }
    return failureResult;
  }

  /**
   * This method calls the services error directly, to report an error status.
   */
  protected final void reportError()
  {
    // Precondition: the task must be bound to a runner whose activity still exists. Otherwise
    // getServices returns null and this call throws a NullPointerException.
    getServices().reportError(getActivity(), this.taskName);
  }

  /**
   * Check whether the task should stop any further work.
   * @return <code>true</code> if doInBackground should stop immediately
   */
  protected final boolean isStopped()
  {
    // A task not yet handed to a runner is never considered stopped.
    return taskRunner != null ? taskRunner.isStopped() : false;
  }

  /**
   * Return services related to the underlying task.
   * @return the account service for this task
   */
  protected final Account getServices()
  {
    return taskRunner != null ? taskRunner.getServices() : null;
  }

  /**
   * Return the corresponding <code>BaseActivity</code> from the task.
   * @return the managed UI component
   */
  protected final BaseActivity getActivity()
  {
    return taskRunner != null ? taskRunner.getActivity() : null;
  }

}
