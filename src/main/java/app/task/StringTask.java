package app.task;

import java.io.InterruptedIOException;

/**
 * <code>StringTask</code> wraps the common pattern for a {@link BackgroundTask}
 * which loads a String with the services provided by an <code>Account</code>.<br>
 * The result is checked for failure and passed to <code>onResult(String)</code>
 * and <code>onError(boolean)</code> in the UI thread.
 */
public abstract class StringTask extends BackgroundTask
{
  /**
   * Set once from the url constructor argument and passed unchanged to loadString.
   */
  private String key;

  /**
   * Final, so subclasses cannot replace the load. Needs services from a bound runner, as
   * BackgroundTask.getServices describes.
   */
  public final Object doInBackground() throws InterruptedIOException
  {
    return getServices().loadString(getActivity(), key);
  }

  /**
   * Initialize a new instance of this task.
   * @param taskName
   *          name of the task
   * @param url
   *          resource to load the data from
   */
  public StringTask(String taskName, String url)
  {
    super(taskName);
    this.key = url;
  }

  /**
   * Receives the loaded String when the request succeeded (in the UI thread).
   * @param markdown loaded text
   */
  protected abstract void onResult(String markdown);

  /**
   * This is triggered after the service has finished loading the resource.<br>
   * Note that UI-updating methods can be used here (you are still in the UI
   * thread).
   * @param hadError <code>true</code> if the request failed.
   */
  protected abstract void onError(boolean hadError);

  public final void onPostExecute(Object result)
  {
    // The declared return type is Object, so after an interruption or exception the runner posts
    // null here.
    String resultString = (String) result;
    // When the string is null this also reports the error through the services.
    boolean failure = isFailure(resultString);
    if (!failure)
    {
      onResult(resultString);
    }
    onError(failure);
  }
}
