/*
 * Keeps the backup file on a server whose base URL comes from UrlHelper.nextValue(). checkBackup
 * loads the account's backup info and stores that base URL plus the file name as the remote path,
 * which startDownload later passes to download. Upload posts the local file and the username as a
 * multipart form. Download copies the fetched stream into the local file in 1 KB chunks.
 */
package app.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.core.Account;
import y.ag.HttpFetcher;
import app.network.UrlHelper;
import app.util.FormEncoder;
import app.util.HtmlUtils;
import y.at.UserPrefs;
import y.au.Multipart;

/**
 * This backup provider stores the backup file on the server.
 */
public final class OnlineBackup extends BackupProvider
{
  public OnlineBackup(BaseActivity activity, String localPath, BackupCallback callback)
  {
    super(activity, localPath, callback);
  }

  @Override
  public final boolean checkBackup()
  {
    // The backup info is loaded before its file name and availability are read. The check itself
    // always returns true, and whether a backup exists is passed on through setSucceeded.
    getActivity().getAccount().backupInfo.load(getActivity());
    setRemotePath(UrlHelper.nextValue() + getActivity().getAccount().backupInfo.getFileName());
    setSucceeded(getActivity().getAccount().backupInfo.isAvailable());
    return true;
  }

  @Override
  public final boolean upload(String path) throws InterruptedIOException
  {
    Account acc = getActivity().getAccount();
    File[] files = new File[] { new File(localPath) };
    Multipart.Builder form = FormEncoder.forFiles(files).addField("username", new UserPrefs().getUsername(getActivity()));
    String result = acc.postForm(getActivity(), UrlHelper.nextValue() + "uploadbackup.php", form);
    // Only a response containing STORED counts as success. A null response or any other text gives
    // false.
    return result != null && result.contains("STORED");
  }

  @Override
  public final boolean download(String path)
  {
    HttpFetcher fetcher = new HttpFetcher(getActivity(), 20);
    boolean disconnected = false;
    boolean error = false;
    byte[] buffer = new byte[1024];
    InputStream in = null;
    FileOutputStream file = null;
    try
    {
      in = fetcher.get(path, null).stream;
      // A null stream skips the copy loop and returns false, and leaves the local file as it was.
      if (in == null)
      {
        disconnected = true;
      }
      else
      {
        file = new FileOutputStream(this.localPath);
      }
      // From here on, error means the copy has not yet reached end of stream. The loop clears it
      // on EOF.
      error = true;
    }
    catch (Exception e)
    {
      // exception, mark for error
      HtmlUtils.logWarning(this, "Error:", e);
      disconnected = true;
      error = true;
    }
    // Runs only while a stream is open. A read failure sets disconnected and leaves error set, so
    // either flag makes the method return false.
    while (!disconnected && error)
    {
      try
      {
        int read = in.read(buffer);
        if (read != -1)
        {
          file.write(buffer, 0, read);
        }
        else
        {
          error = false;
        }
      }
      catch (Exception e)
      {
        HtmlUtils.logWarning(this, "Error:", e);
        disconnected = true;
        break;
      }
    }
    HtmlUtils.closeQuietly(in);
    HtmlUtils.closeQuietly(file);
    fetcher.close();
    return !disconnected && !error;
  }

  @Override
  public final String getLabel()
  {
    return "backup.example";
  }

  @Override
  public final String getLocation()
  {
    return new UserPrefs().getUsername(getActivity());
  }

  @Override
  public final int getIconRes()
  {
    return R.drawable.romeolive;
  }

}
