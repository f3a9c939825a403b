/*
 * Cuts each occurrence of one element out of an HTML string and wraps it as an HtmlTag, caching
 * the list for the last tag name scanned. For input elements it also captures the text or element
 * right after the tag as that tag's content, so radio and checkbox labels can be read with
 * getText.
 */
package app.binding;

import java.util.ArrayList;
import java.util.Iterator;

public final class TagList implements Iterable<HtmlTag> {
  private String html;
  private ArrayList<HtmlTag> tags = null;
  private String currentTag = "";

  public TagList(String html) {
    if(html != null) {
      this.html = html;
    } else {
      // Placeholder markup lets scans run on null input; it holds no other elements.
      this.html = "<null> </null>";
    }
  }

  public TagList scan(String searchFor) {
    // Repeating the last tag name returns the cached list unchanged.
    if(!searchFor.equals(currentTag)) {
      currentTag = searchFor;
      int pos;
      String end = "</" + searchFor;
      String start = "<" + searchFor;
      
      boolean guess = searchFor.equals("img") || searchFor.equals("input");
      boolean readLabel = searchFor.equals("input");

      tags = new ArrayList<HtmlTag>(50);
      pos = this.html.indexOf(start, 0);
      while(pos != -1) {
        // cut normally points at the start of the closing tag; img and input without one end after
        // the next '>', others after "/>". Finding no end at all stops the scan.
        int cut = this.html.indexOf(end, pos);
        if(cut == -1 && guess) {
          cut = this.html.indexOf('>', pos);
          if(cut != -1) {
            cut++;
          }
        }
        if(cut == -1) {
          cut = this.html.indexOf("/>", pos);
          if(cut != -1) {
            cut += 2;
          }
        }
        if(cut != -1) {

          String extra = "";
          // Example: for `<input value="a">Ja</label>` the next '<' opens a closing tag, so extra
          // becomes "Ja".
          if(readLabel) {
            int tag = this.html.indexOf('<', cut);
            if(tag == -1 || this.html.startsWith("</", tag)) {
              if(tag == -1) {
                extra = this.html.substring(cut);
              } else {
                extra = this.html.substring(cut, tag);
              }
            } else {
              int end2 = this.html.indexOf(' ', tag);
              if(end2 == -1) {
                end2 = this.html.indexOf('>', tag);
              }
              if(end2 != -1) {
                String typ = this.html.substring(tag + 1, end2);
                int auf = this.html.indexOf("</" + typ, end2);
                if(auf != -1) {
                  // A following element with its own closing tag, e.g. "<b>Ja</b>", is taken whole
                  // as extra.
                  extra = this.html.substring(tag, auf + 2) + typ + ">";
                } else {
                  int next = this.html.indexOf("</", end2);
                  if(next != -1) {
                    extra = this.html.substring(cut, next);
                  } else {
                    extra = this.html.substring(cut);
                  }
                  int next3 = extra.indexOf(start);
                  if(next3 != -1) {
                    extra = extra.substring(0, next3);
                  }

                  int next2 = extra.indexOf("<br/", 5);
                  if(next2 != -1) {
                    extra = extra.substring(0, next2);
                  }
                }
              }
            }

          }

          // Appending "</tag>" gives HtmlTag a closing tag to find, so `<input
          // value="a">Ja</input>` yields getText "Ja".
          HtmlTag tag = new HtmlTag(this.html.substring(pos, cut) + extra + end + ">");
          tags.add(tag);
          pos = this.html.indexOf(start, cut);
        } else {
          pos = -1;
        }
      }
    }
    return this;
  }

  public HtmlTag get(int idx) {
    HtmlTag result = null;
    if(tags != null) {
      // Negative indexes clamp to 0 and indexes past the end give null, so last on an empty list
      // returns null.
      if(idx < 0) {
        idx = 0;
      }
      if(idx < tags.size()) {
        result = tags.get(idx);
      }
    }
    return result;
  }

  public HtmlTag last() {
    return tags == null? null : get(size() - 1);
  }

  public int size() {
    return tags == null? 0 : tags.size();
  }

  @Override
  public String toString() {
    return html;
  }

  @Override
  public Iterator<HtmlTag> iterator() {
    return tags == null? java.util.Collections.<HtmlTag>emptyIterator() : tags.iterator();
  }
}
