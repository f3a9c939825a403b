/*
 * Reads a form element's inputs, textareas and selects into a map of BindingSet objects keyed by
 * field name, kept in the order each key is first added. Inputs are handled first, then textareas,
 * then selects. A textarea therefore replaces any earlier binding under its name, while selects
 * and repeated inputs add entries to an existing binding. Callers look a field up with getField or
 * flatten all fields with getValues.
 */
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

  /**
   * With null html, action and fields both stay null, and getField then returns null.
   */
  private void parseForm(HtmlTag html, boolean addIdInfoOnMultipleSelects) {
    if(html == null) {
      return;
    }

    action = html.getAttribute("action");

    fields = new LinkedHashMap<String, BindingSet>();
    TagList inputs = html.selectTags("input");
    for(int i = 0; i < inputs.size(); i++) {
      HtmlTag input = inputs.get(i);
      int kind = 0;
      String type = input.getAttribute("type");
      String name = input.getAttribute("name");
      if(type.equalsIgnoreCase("submit")) {
        kind = BindingSet.TYPE_SUBMIT;
      }
      if(type.equalsIgnoreCase("text")) {
        kind = BindingSet.TYPE_INPUT;
      }
      if(type.equalsIgnoreCase("hidden")) {
        kind = BindingSet.TYPE_HIDDEN;
      }
      if(type.equalsIgnoreCase("password")) {
        kind = BindingSet.TYPE_INPUT;
      }
      if(type.equalsIgnoreCase("radio")) {
        kind = BindingSet.TYPE_CONSTANTS;
      }
      if(type.equalsIgnoreCase("checkbox")) {
        kind = BindingSet.TYPE_MULTI_NONAME;
      }
      // An unnamed submit button is keyed by its type, so a bare "<input type=submit>" lands under
      // "submit".
      if(kind == BindingSet.TYPE_SUBMIT && "".equals(name)) {
        name = type;
      }
      if(kind == BindingSet.TYPE_INPUT || kind == BindingSet.TYPE_HIDDEN || kind == BindingSet.TYPE_SUBMIT) {

        // Inputs sharing a name reuse one binding and each adds its value; an unnamed text or
        // hidden input gets a binding that is never stored, so its value is dropped.
        BindingSet binding;
        if(fields.containsKey(name)) {
          binding = fields.get(name);
        } else {
          binding = new BindingSet(kind, name);
          if(!"".equals(name)) {
            fields.put(name, binding);
          }
        }
        binding.put(input.getAttribute("value"), "");
      }
      if(kind == BindingSet.TYPE_CONSTANTS) {
        BindingSet binding;
        if(fields.containsKey(name)) {
          binding = fields.get(name);
        } else {
          binding = new BindingSet(kind, name);
          fields.put(name, binding);
        }
        // The label is the text that TagList appended after the radio input; if converting it to
        // plain text yields nothing, the raw text with line breaks turned into spaces is used
        // instead.
        String label = HtmlUtils.toPlainText(input.getText());
        if(label.equals("")) {
          label = input.getText().replace('\n', ' ').trim();
        }

        binding.putEntry(name, input.getAttribute("value"), label, //
                        input.hasAttribute("checked"));
      }

      if(kind == BindingSet.TYPE_MULTI_NONAME) {
        // report unchecked and checked value:
        String baseKey = name;
        // Indexed checkboxes share one binding: "opt[3]" and "opt[7]" both map to the key "opt[]",
        // while each entry keeps its full name.
        if(baseKey.contains("[")) {
          baseKey = baseKey.substring(0, baseKey.indexOf("[") + 1) + "]";
        }

        BindingSet binding;
        if(fields.containsKey(baseKey)) {
          binding = fields.get(baseKey);
        } else {
          binding = new BindingSet(kind, baseKey);
          fields.put(baseKey, binding);
        }
        // The label drops everything from the first "<br" onward before the conversion to plain
        // text.
        binding.putEntry(name, input.getAttribute("value"),//
                        HtmlUtils.toPlainText(input.getText().replaceAll("<br.*", "")),//
                        input.hasAttribute("checked"));
      }
    }

    TagList textareas = html.selectTags("textarea");
    for(int i = 0; i < textareas.size(); i++) {
      HtmlTag node = textareas.get(i);
      String name = node.getAttribute("name");
      // Always a fresh binding, so a later textarea with a name already in the map replaces the
      // earlier binding.
      BindingSet binding = new BindingSet(BindingSet.TYPE_INPUT, name);
      binding.put(HtmlUtils.toPlainText(node.getText()), "");
      fields.put(name, binding);
    }

    TagList selects = html.selectTags("select");
    for(int i = 0; i < selects.size(); i++) {
      HtmlTag node = selects.get(i);
      String name = node.getAttribute("name");
      String key = name;
      // With the flag set, a multiple select is keyed "id:name", e.g. "s1:tags", so same-named
      // lists stay apart; the binding itself keeps the plain name.
      if(addIdInfoOnMultipleSelects && node.hasAttribute("multiple")) {
        String id = node.getAttribute("id");

        key = id + ":" + name;
      }
      BindingSet binding;
      if(fields.containsKey(key)) {
        binding = fields.get(key);
      } else {
        if(node.hasAttribute("multiple")) {
          binding = new BindingSet(BindingSet.TYPE_MULTI_SELECT, name);
        } else {
          binding = new BindingSet(BindingSet.TYPE_SELECT, name);
        }
        fields.put(key, binding);
      }
      TagList options = node.selectTags("option");
      for(int ii = 0; ii < options.size(); ii++) {
        HtmlTag option = options.get(ii);
        String value = option.getAttribute("value");
        // An option without a value attribute uses its plain text as the value.
        if(value == null || value.length() == 0) {
          value = option.getText();
          value = HtmlUtils.toPlainText(value);
        }
        binding.putEntry(name, value, HtmlUtils.toPlainText(option.getText()),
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
    // Follows map insertion order, so the flattened list keeps the order in which keys were first
    // added.
    ArrayList<String> keys = new ArrayList<String>(fields.keySet());
    for(int i = 0; i < keys.size(); i++) {
      values.addAll(fields.get(keys.get(i)).toBindings(skip));
    }
    return values;
  }

}
