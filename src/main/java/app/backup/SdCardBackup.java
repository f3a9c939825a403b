package app.backup;

import java.io.File;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.util.HtmlUtils;

/**
 * This backup provider stores the backup file on SDCARD, using the {@link app.util.HtmlUtils#copyFile(String, String)} method.
 */
public final class SdCardBackup extends BackupProvider
{
  /**
   * Initialize a new instance.
   * @param activity used for information display and get directory info 
   * @param path the local file to handle
   * @param callback to report action results
   */
  public SdCardBackup(BaseActivity activity, String path, BackupCallback callback)
  {
    super(activity, path, callback);
  }

  /**
   * @return <code>null</code> if the storage directory is not available
   */
  private String getBackupPath()
  {
    String mountPoint = null;
    try
    {
      // Any exception, including a missing activity or storage, is treated as no storage
      // available.
      mountPoint = getActivity().getAccount().storage.getMountPoint();
    }
    catch (Exception e)
    {
    }
    // Fixed file name under the mount point; null when no mount point is known.
    return mountPoint != null ? mountPoint + "/romeolive.backup" : mountPoint;
  }

  @Override
  public final String getLabel()
  {
    return "SDCARD";
  }

  @Override
  public final String getLocation()
  {
    return getBackupPath();
  }

  @Override
  public final boolean checkBackup()
  {
    String path = getBackupPath();
    setRemotePath(path);
    // Success here means a backup file already exists at the path.
    setSucceeded(path == null ? false : new File(path).exists());
    return true;
  }

  @Override
  public final boolean upload(String path)
  {
    // upload and download perform the same copy with source and target swapped.
    return HtmlUtils.copyFile(this.localPath, path);
  }

  @Override
  public final boolean download(String path)
  {
    return HtmlUtils.copyFile(path, this.localPath);
  }

  @Override
  public final int getIconRes()
  {
    return R.drawable.sdcard;
  }

}
