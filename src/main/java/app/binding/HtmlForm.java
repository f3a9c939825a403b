package app.binding;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.util.FormField;
import app.util.HtmlUtils;

/**
 * Liest die Felder eines HTML-Formulars aus.
 */
public final class HtmlForm {

  /**
   * Action, where to send the form.
   */
  public String action;

  /**
   * Qualified Fields.
   */
  public LinkedHashMap<String, BindingSet> fields;

  /**
   * Parses the fields of the given form element.
   */
  public HtmlForm(HtmlTag html) {
    parseForm(html, false);
  }

  public HtmlForm(HtmlTag html, boolean addIdInfoOnMultipleSelects) {
    parseForm(html, addIdInfoOnMultipleSelects);
  }

  private void parseForm(HtmlTag html, boolean addIdInfoOnMultipleSelects) {
    if(html == null) {
      return;
    };

    action = html.getAttribute("action");

    fields = new LinkedHashMap<String, BindingSet>();
    TagList match3 = html.selectTags("input");
    for(int i = 0; i < match3.size(); i++) {
      HtmlTag match = match3.get(i);
      int kind = 0;
      String type = match.getAttribute("type");
      String name = match.getAttribute("name");
      if(type.equalsIgnoreCase("submit")) {
        kind = 99;
      }
      if(type.equalsIgnoreCase("text")) {
        kind = 1;
      }
      if(type.equalsIgnoreCase("hidden")) {
        kind = 2;
      }
      if(type.equalsIgnoreCase("password")) {
        kind = 1;
      }
      if(type.equalsIgnoreCase("radio")) {
        kind = 3;
      }
      if(type.equalsIgnoreCase("checkbox")) {
        kind = 4;
      }
      if(kind == 99 && "".equals(name)) {
        name = type;
      }
      if(kind == 1 || kind == 2 || kind == 1 || kind == 99) {

        BindingSet hidden;
        if(fields.containsKey(name)) {
          hidden = fields.get(name);
        } else {
          hidden = new BindingSet(kind, name);
          if(!"".equals(name)) {
            fields.put(name, hidden);
          }
        }
        hidden.put(match.getAttribute("value"), "");
      }
      if(kind == 3) {
        BindingSet hidden;
        if(fields.containsKey(name)) {
          hidden = fields.get(name);
        } else {
          hidden = new BindingSet(kind, name);
          fields.put(name, hidden);
        }
        String label = HtmlUtils.toPlainText(match.getText());
        if(label.equals("")) {
          label = match.getText().replace('\n', ' ').trim();
        }

        hidden.putEntry(name, match.getAttribute("value"), label, //
                        match.hasAttribute("checked"));
      }

      if(kind == 4) {
        // report unchecked and checked value:
        String baseKey = name;
        if(baseKey.contains("[")) {
          baseKey = baseKey.substring(0, baseKey.indexOf("[") + 1) + "]";
        }

        BindingSet hidden;
        if(fields.containsKey(baseKey)) {
          hidden = fields.get(baseKey);
        } else {
          hidden = new BindingSet(kind, baseKey);
          fields.put(baseKey, hidden);
        }
        hidden.putEntry(name, match.getAttribute("value"),//
                        HtmlUtils.toPlainText(match.getText().replaceAll("<br.*", "")),//
                        match.hasAttribute("checked"));
      }
    }

    TagList match2 = html.selectTags("textarea");
    for(int i = 0; i < match2.size(); i++) {
      HtmlTag node = match2.get(i);
      String name = node.getAttribute("name");
      BindingSet hidden = new BindingSet(1, name);
      hidden.put(HtmlUtils.toPlainText(node.getText()), "");
      fields.put(name, hidden);
    }

    TagList match = html.selectTags("select");
    for(int i = 0; i < match.size(); i++) {
      HtmlTag node = match.get(i);
      String nameS = node.getAttribute("name");
      String key2 = nameS;
      if(addIdInfoOnMultipleSelects && node.hasAttribute("multiple")) {
        String id = node.getAttribute("id");

        key2 = id + ":" + nameS;
      }
      BindingSet hidden;
      if(fields.containsKey(key2)) {
        hidden = fields.get(key2);
      } else {
        if(node.hasAttribute("multiple")) {
          hidden = new BindingSet(6, nameS);
        } else {
          hidden = new BindingSet(5, nameS);
        }
        fields.put(key2, hidden);
      }
      TagList langsam = node.selectTags("option");
      for(int ii = 0; ii < langsam.size(); ii++) {
        HtmlTag option = langsam.get(ii);
        String value = option.getAttribute("value");
        if(value == null || value.length() == 0) {
          value = option.getText();
          value = HtmlUtils.toPlainText(value);
        }
        hidden.putEntry(nameS, value, HtmlUtils.toPlainText(option.getText()),
                        option.hasAttribute("selected"));
      }
    }
  }

  public BindingSet getField(String name) {
    return fields == null? null : fields.get(name);
  }

  public ArrayList<FormField> getValues() {
    return getValues(false);
  }

  public ArrayList<FormField> getValues(boolean skip) {
    ArrayList<FormField> values = new ArrayList<FormField>();
    ArrayList<String> keys = new ArrayList<String>(fields.keySet());
    for(int i = 0; i < keys.size(); i++) {
      values.addAll(fields.get(keys.get(i)).toBindings(skip));
    }
    return values;
  }

}
