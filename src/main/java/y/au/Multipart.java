/*
 * Builds a multipart/form-data body in memory. Each added field or file writes a delimiter line, a
 * Content-Disposition header, an optional Content-Type, a blank line, the content and a CRLF.
 * getContentType gives the header value carrying this builder's boundary, so it must come from the
 * same Builder as the bytes that toBytes returns.
 */
package y.au;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import app.util.IoHelper;

/**
 * A multipart/form-data body.
 */
public final class Multipart {

  public static final class Builder {
    private final String boundary = "----part" + Long.toHexString(System.nanoTime());
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public Builder addField(String name, String value) {
      head("form-data; name=\"" + name + "\"", null);
      write(value);
      write("\r\n");
      return this;
    }

    public Builder addFile(String name, File file) {
      head("form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
      try {
        IoHelper.copy(new FileInputStream(file), body);
      } catch(Exception e) {
        // an unreadable file is sent empty
      }
      write("\r\n");
      return this;
    }

    public String getContentType() {
      return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * The closing delimiter goes only into the copy, so body stays open for more parts and toBytes
     * can be called again.
     */
    public byte[] toBytes() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(body.toByteArray(), 0, body.size());
      byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
      out.write(end, 0, end.length);
      return out.toByteArray();
    }

    private void head(String disposition, String type) {
      write("--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\n"
            + (type == null? "" : "Content-Type: " + type + "\r\n") + "\r\n");
    }

    private void write(String s) {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      body.write(b, 0, b.length);
    }
  }
}
