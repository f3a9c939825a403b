package app.util;

import android.text.Html;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for the site's HTML, file helpers and logging.
 */
public final class HtmlUtils {

  private static final Pattern TAG = Pattern.compile("<[^>]*>");
  private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

  /**
   * Removes the tags, decodes the entities (&amp;nbsp; becomes U+00A0) and trims the text.
   */
  public static String stripTags(String html) {
    return html == null? "" : decode(TAG.matcher(html).replaceAll("")).trim();
  }

  public static String cleanText(String html) {
    return stripTags(html);
  }

  public static String toPlainText(String html) {
    return stripTags(html);
  }

  public static String toText(String html) {
    return stripTags(html);
  }

  public static String stripHtml(String html) {
    return stripTags(html);
  }

  /**
   * Decodes numeric and named entities; a name that the platform's Html does not know is kept.
   */
  public static String decode(String text) {
    if(text == null || text.indexOf('&') < 0) {
      return text;
    }
    Matcher m = ENTITY.matcher(text);
    StringBuffer out = new StringBuffer();
    while(m.find()) {
      String name = m.group(1);
      String value;
      if(name.startsWith("#x") || name.startsWith("#X")) {
        value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
      } else if(name.startsWith("#")) {
        value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
      } else {
        value = name.equals("nbsp")? "\u00a0" : name.equals("amp")? "&" : name.equals("lt")? "<"
               : name.equals("gt")? ">" : name.equals("quot")? "\"" : name.equals("apos")? "'"
               : name.equals("laquo")? "\u00ab" : name.equals("raquo")? "\u00bb"
               : name.equals("ndash")? "\u2013" : Html.fromHtml(m.group(), Html.FROM_HTML_MODE_LEGACY).toString();
      }
      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    m.appendTail(out);
    return out.toString();
  }

  /**
   * Value of a query parameter in a URL or href (also behind "&amp;amp;"), "" if absent.
   */
  public static String getParam(String url, String name) {
    if(url == null) {
      return "";
    }
    Matcher m = Pattern.compile("(?:^|[?&;])" + Pattern.quote(name) + "=([^&#\"]*)").matcher(url);
    return m.find()? m.group(1) : "";
  }

  /**
   * Numeric query parameter, 0 if absent or not a number.
   */
  public static int getIntParam(String url, String name) {
    return toInt(getParam(url, name));
  }

  /**
   * The number in the text, 0 if it is not a number.
   */
  public static int toInt(String text) {
    try {
      return Integer.parseInt(text.trim());
    } catch(Exception e) {
      return 0;
    }
  }

  public static String toHex(long value) {
    return Long.toHexString(value);
  }

  public static void closeQuietly(Closeable c) {
    try {
      if(c != null) {
        c.close();
      }
    } catch(Exception e) {
      // nothing to do
    }
  }

  /**
   * Copies a file; false when either path is missing or the copy fails.
   */
  public static boolean copyFile(String from, String to) {
    if(from == null || to == null) {
      return false;
    }
    try {
      return IoHelper.copy(new FileInputStream(from), new FileOutputStream(to));
    } catch(Exception e) {
      logWarning(HtmlUtils.class, "copyFile", e);
      return false;
    }
  }

  /**
   * True when the directory exists (made first if create is set) and can be written.
   */
  public static boolean checkDirectory(File dir, boolean create) {
    if(create && !dir.exists()) {
      dir.mkdirs();
    }
    return dir.isDirectory() && dir.canWrite();
  }

  private static String tag(Object source) {
    Class<?> c = source instanceof Class? (Class<?>)source : source == null? HtmlUtils.class : source.getClass();
    String name = c.getSimpleName();
    return name.length() == 0? c.getName() : name;
  }

  public static void debug(Object source, String message) {
    Log.d(tag(source), message);
  }

  public static void debug(Object source, String message, Throwable t) {
    Log.d(tag(source), message, t);
  }

  public static void log(Object source, String message) {
    debug(source, message);
  }

  public static void logDebug(Object source, String message) {
    debug(source, message);
  }

  public static void info(Object source, String message) {
    Log.i(tag(source), message);
  }

  public static void info(Object source, String message, Throwable t) {
    Log.i(tag(source), message, t);
  }

  public static void logInfo(Object source, String message) {
    info(source, message);
  }

  public static void warn(Object source, String message) {
    Log.w(tag(source), message);
  }

  public static void logWarning(Object source, String message) {
    warn(source, message);
  }

  public static void logWarning(Object source, String message, Throwable t) {
    Log.w(tag(source), message, t);
  }

  public static void logError(Object source, String message, Throwable t) {
    Log.e(tag(source), message, t);
  }
}
