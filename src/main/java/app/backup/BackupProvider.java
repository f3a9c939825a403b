package app.backup;

import java.io.File;
import java.io.InterruptedIOException;
import java.lang.ref.SoftReference;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.task.BackgroundTask;
import app.util.HtmlUtils;

/**
 * <code>BackupProvider</code> defines the base class for any kind of backup provider.
 * Use methods <code>startCheckBackup</code>, <code>startUpload</code> and <code>startDownload</code>
 * to run the corresponding abstract method of the provider in the background.<br>
 * All backup operations are run as {@link BackgroundTask}s.
 */
public abstract class BackupProvider
{
  /**
   * This callback interface should be used to react to the results of backup operations.<br>
   * It is passed to {@link BackupProvider} instances and can
   * be accessed by <code>BackupProvider.getCallback()</code>
   */
  public interface BackupCallback
  {
    public void onCheckResult(boolean finished);

    public void onUploadResult(boolean uploadSuccessful);

    public void onDownloadResult(boolean downloadSuccessful);
  }

  protected boolean               enabled = true;
  protected boolean               locked = false;
  /**
   * Soft references, so getActivity may return null once the activity has been cleared.
   */
  protected SoftReference<BaseActivity>  activityRef;
  /**
   * After the callback is cleared, getCallback substitutes a no-op, so results are dropped
   * silently.
   */
  protected SoftReference<BackupCallback>     callbackRef;

  protected String                localPath;
  protected String                remotePath;
  protected String                errorMessage;
  protected boolean               succeeded;

  /**
   * Base constructor for a new backup provider
   * @param activity handle to update UI
   * @param path local file
   * @param callback to report action results
   */
  public BackupProvider(BaseActivity activity, String path, BackupCallback callback)
  {
    activityRef = new SoftReference<BaseActivity>(activity);
    callbackRef = new SoftReference<BackupCallback>(callback);
    localPath = path;
  }

  /**
   * Return the callback object.
   * @return the callback object or inline dummy
   */
  protected final BackupCallback getCallback()
  {
    BackupCallback callback = callbackRef.get();
    if (callback == null)
    {
      callback = new BackupCallback()
      {
        public final void onCheckResult(boolean finished)
        {
        }
        public final void onUploadResult(boolean uploadSuccessful)
        {
        }
        public final void onDownloadResult(boolean downloadSuccessful)
        {
        }
      };
    }
    return callback;
  }

  /**
   * Determine whether this provider is enabled.
   * @return <code>false</code> only if disabled and <code>isLocked()</code>
   */
  public final boolean isEnabled()
  {
    return enabled || !locked;
  }

  /**
   * @return <code>true</code> if this provider is locked.
   */
  public final boolean isLocked()
  {
    return locked;
  }

  /**
   * Abstract method to check availability of a backup.
   * @see #startCheckBackup()
   */
  public abstract boolean checkBackup();

  /**
   * Abstract method to upload the local backup file to the corresponding provider.
   * @param uploadPath the target location, as set by <code>setRemotePath(String)</code>.
   * @see #startUpload()
   */
  public abstract boolean upload(String uploadPath) throws InterruptedIOException;

  /**
   * Abstract method to download a backup file from parameter location to the corresponding <code>localPath</code>.
   * @param downloadPath the remote path of the file to download, as set by <code>setRemotePath(String)</code>.
   * @see #startDownload()
   */
  public abstract boolean download(String downloadPath);

  /**
   * Return the label for this backup provider.
   * @return the text to display for this provider
   */
  public abstract String getLabel();

  /**
   * Return the location for this backup provider.
   * @return the location to display for this provider
   */
  public abstract String getLocation();

  /**
   * Return the icon for this backup provider.
   * @return drawable resource ID to display for this provider
   */
  public abstract int getIconRes();

  /**
   * @return the current activity
   */
  protected final BaseActivity getActivity()
  {
    return activityRef.get();
  }

  /**
   * @return the last error message, or <code>null</code>
   */
  public final String getErrorMessage()
  {
    return errorMessage;
  }

  /**
   * @return <code>true</code> if an error message is set (and not reset by <code>clearError</code>)
   */
  public final boolean hasError()
  {
    return errorMessage != null;
  }

  /**
   * Read string from resource id and set it as error message.
   * @param resourceId string resource to report
   */
  protected final void setErrorFromResource(int resourceId)
  {
    try
    {
      String msg = getActivity().getString(resourceId);
      // If the string is null the message becomes empty, which hasError still counts as an error.
      // If an exception occurs, the previous message is kept.
      errorMessage = msg != null ? getActivity().getString(R.string.error) + ": " + msg : "";
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reset any last error.
   */
  public final void clearError()
  {
    errorMessage = null;
  }

  /**
   * Set the remote resource name of the backup file.
   * @param path remotePath to set
   */
  public final void setRemotePath(String path)
  {
    remotePath = path;
  }

  public final void setSucceeded(boolean success)
  {
    succeeded = success;
  }

  public final boolean wasSuccessful()
  {
    return succeeded;
  }

  protected final void deleteLocalFile()
  {
    // The result of delete is ignored, so a missing file is not an error.
    new File(localPath).delete();
  }

  /**
   * Start the provider {@link #checkBackup()} using a {@link BackgroundTask} and report to callback.
   */
  public final void startCheckBackup()
  {
    getActivity().run(new BackgroundTask("checkBackup")
    {
      public final Object doInBackground()
      {
        boolean success = false;
        try
        {
          // Exceptions are logged and turned into false, so the callback receives a plain failure.
          success = checkBackup();
        }
        catch (Exception e)
        {
          HtmlUtils.logError(this, "checkBackup EX", e);
        }
        return success;
      }

      public final void onPostExecute(Object result)
      {
        Boolean success = (Boolean) result;
        // Keeps any more specific message the provider set during the operation.
        if (!success && getErrorMessage() == null)
        {
          setErrorFromResource(R.string.profile_cantretrieve);
        }
        getCallback().onCheckResult(success);
      }

      public final void onPrepare()
      {
        // Resets state on the UI thread before the background check, so a stale error or success
        // flag is never reported.
        clearError();
        setSucceeded(false);

        // remove any previous local copy
        deleteLocalFile();
      }
    });
  }

  /**
   * Start the provider {@link #upload(String)} using a {@link BackgroundTask} and report to callback.
   */
  public final void startUpload()
  {
    getActivity().run(new BackgroundTask("uploadBackup")
    {
      public final Object doInBackground()
      {
        boolean success = false;
        try
        {
          // remotePath is set by checkBackup and stays null until that has run.
          success = upload(remotePath);
        }
        catch (Exception e)
        {
          HtmlUtils.logError(this, "uploadBackup EX", e);
        }
        return success;
      }

      public final void onPostExecute(Object result)
      {
        Boolean success = (Boolean) result;
        if (!success && getErrorMessage() == null)
        {
          setErrorFromResource(R.string.profile_loaderror);
        }
        getCallback().onUploadResult(success);
      }

      public final void onPrepare()
      {
        clearError();
      }
    });
  }

  /**
   * Start the provider {@link #download(String)} using a {@link BackgroundTask} and report to callback.
   */
  public void startDownload()
  {
    getActivity().run(new BackgroundTask("downloadBackup")
    {
      public final Object doInBackground()
      {
        boolean success = false;
        try
        {
          // remotePath is set by checkBackup and stays null until that has run.
          success = download(remotePath);
        }
        catch (Exception e)
        {
          HtmlUtils.logError(this, "downloadBackup EX", e);
        }
        return success;
      }

      public final void onPostExecute(Object result)
      {
        Boolean success = (Boolean) result;
        // Deletes the partial local file before the callback is told about the failure.
        if (!success)
        {
          // Clear the cache file on an error.
          deleteLocalFile();
        }
        if (!success && getErrorMessage() == null)
        {
          setErrorFromResource(R.string.profile_loaderror);
        }
        getCallback().onDownloadResult(success);
      }

      public final void onPrepare()
      {
        clearError();
      }
    });
  }
}
