package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;

import y.au.Multipart;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * Encodes form fields for a POST, and small helpers around prefs, devices and messages.
 */
public final class FormEncoder {

  private final String body;

  private FormEncoder(String body) {
    this.body = body;
  }

  /**
   * The fields as application/x-www-form-urlencoded text.
   */
  public String getBody() {
    return body;
  }

  /**
   * Drops the fields that have no name or no value, as a browser leaves out an unselected field.
   */
  public static void prepare(List<FormField> fields) {
    for(Iterator<FormField> it = fields.iterator(); it.hasNext();) {
      FormField f = it.next();
      if(f.name == null || f.value == null) {
        it.remove();
      }
    }
  }

  public static FormEncoder encode(List<FormField> fields) {
    StringBuilder s = new StringBuilder();
    try {
      for(FormField f : fields) {
        if(s.length() > 0) {
          s.append('&');
        }
        s.append(URLEncoder.encode(f.name, "UTF-8")).append('=')
         .append(URLEncoder.encode(f.value == null? "" : f.value, "UTF-8"));
      }
    } catch(Exception e) {
      // UTF-8 is always there
    }
    return new FormEncoder(s.toString());
  }

  /**
   * A multipart form that uploads the files.
   */
  public static Multipart.Builder forFiles(File[] files) {
    Multipart.Builder form = new Multipart.Builder();
    for(File f : files) {
      form.addFile("file", f);
    }
    return form;
  }

  public static boolean commit(SharedPreferences.Editor editor) {
    return editor.commit();
  }

  /**
   * Age of the fix in ms.
   */
  public static long getAge(Location location) {
    return System.currentTimeMillis() - location.getTime();
  }

  /**
   * A device whose VM gets less than 64 MB of heap.
   */
  public static boolean isLowEndDevice() {
    return Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024;
  }

  public static void showMessage(Activity activity, String message, boolean longer) {
    Toast.makeText(activity, message, longer? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
  }
}
