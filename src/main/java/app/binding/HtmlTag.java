package app.binding;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlTag {

  /**
   * Anzahl der Whitespace-Zeichen reduzieren bei #getText.
   */
  static Pattern whitespace = Pattern.compile("[\t\r\n]+");

  /**
   * Wurden bereits die Attribute und der Inhalt ermittelt?
   */
  private boolean parsed;

  /**
   * Komplettes HTML-Element inkl. Inhalt.
   */
  private String html;

  /**
   * Name des HTML-Elements, z.B. img oder input.
   */
  private String tagName;

  /**
   * Inhalt zwischen öffnendem und schließendem Tag.
   */
  private String content;

  /**
   * Attribute des öffnenden Tags.
   */
  private String attributes;

  private boolean isTextarea;

  /**
   * Erstellt ein Element aus dem kompletten HTML-Text; geparst wird erst bei Bedarf.
   */
  public HtmlTag(String html) {
    this.html = html;
    isTextarea = false;
    parsed = false;
  }

  public TagList selectTags(String tag) {
    parse();
    return new TagList(content).scan(tag);
  }

  /**
   * Gibt den Inhalt zurück. Außer bei textarea werden Tabs und Zeilenumbrüche
   * zu Leerzeichen zusammengefasst.
   */
  public String getText() {
    parse();
    String selection;
    if(content == null) {
      selection = "";
    } else if(isTextarea) {
      selection = content;
    } else {
      selection = content;
      Matcher x = whitespace.matcher(selection);
      selection = x.replaceAll(" ");
      selection = selection.trim();
    }
    return selection;
  }

  /**
   * Prüft, ob die Eingabe im Inhalt enthalten ist.
   */
  public boolean containsText(String soll) {
    parse();
    return content == null? false : content.contains(soll);
  }

  /**
   * Gibt die Attrobite wieder.
   */
  public String getAttributes() {
    parse();
    return attributes == null? "" : attributes;
  }

  public boolean attributesContain(String s) {
    parse();
    return attributes == null? false : attributes.contains(s);
  }

  /**
   * Sind die Attribute vorhanden?
   */
  public boolean hasAttribute(String attribute) {
    parse();
    return attributes == null? false //
           : attributes.indexOf(attribute + "=\"") != -1? true //
                  : attributes.indexOf(attribute + " ") != -1? true //
                         : attributes.indexOf(attribute + ">") != -1? true //
                                : attributes.endsWith(attribute);
  }

  /**
   * Liefert den Inhalt des gewählten Attributes zurück.
   */
  public String getAttribute(String attribute) {
    parse();
    int start = attributes == null? -1 : attributes.indexOf(attribute + "=");
    // skip a longer name that ends with this one, e.g. data-name for name
    while(start > 0 && (Character.isLetterOrDigit(attributes.charAt(start - 1)) || "-_:".indexOf(attributes.charAt(start - 1)) >= 0)) {
      start = attributes.indexOf(attribute + "=", start + 1);
    }
    String found = "";
    if(start == -1) {
      found = "";
    } else {
      start += attribute.length() + 1;
      int end;
      char c = attributes.charAt(start);
      if(c == '"') {
        start++;
        end = attributes.indexOf("\"", start);
      } else {
        end = attributes.indexOf(" ", start);
      }
      if(end < 0) {
        end = attributes.length();
      }
      found = attributes.substring(start, end);
    }
    return found;
  }

  /**
   * Parse HTML-Stream und trenne nach: Attribute, Inhalt und Tag-Name.
   * Diese Infos werden dann in die jeweiligen Variablen geschrieben.
   */
  private void parse() {
    if(!parsed) {
      parsed = true;
      int nameEnd = this.html.indexOf(" ");
      int offset = this.html.indexOf(">");
      if(offset < nameEnd || nameEnd == -1) {
        nameEnd = offset;
      }
      tagName = this.html.substring(1, nameEnd);
      int ende = this.html.indexOf("</" + tagName);
      isTextarea = tagName.equals("textarea");
      try {
        if(ende < 0) {
          ende = this.html.length();
        }
        content = this.html.substring(offset + 1, ende).trim();
      } catch(Exception ex) {
        content = "";
      }
      if(nameEnd != offset) {
        try {
          attributes = this.html.substring(nameEnd + 1, offset);
        } catch(Exception ex) {
          attributes = "";
        }
      } else {
        attributes = "";
      }
    }
  }

  @Override
  public String toString() {
    return html == null? "" : html;
  }
}
