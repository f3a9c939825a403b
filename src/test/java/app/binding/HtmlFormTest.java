/*
 * Parses one HTML form string into an HtmlForm and checks which name/value pairs getValues would
 * submit, in document order. A submitted pair comes from text, password and hidden inputs, the
 * checked radio, checked checkboxes, the textarea text with entities decoded, and selected
 * options. The tests also check how setSelected changes radios, text fields, checkboxes and
 * multi-selects, and that unknown names and a null tag give no field.
 */
package app.binding;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import app.util.FormField;

public class HtmlFormTest {

  /**
   * Covers one example of each input kind, including repeated "[]" names for checkboxes and a
   * multiple select.
   */
  static final String FORM = "<form action=\"save.php\" method=\"post\">"
      + "<input type=\"text\" name=\"nick\" value=\"anna\">"
      + "<input type=\"password\" name=\"pw\" value=\"secret\">"
      + "<input type=\"hidden\" name=\"token\" value=\"t1\">"
      + "<input type=\"radio\" name=\"sex\" value=\"m\">male<br/>"
      + "<input type=\"radio\" name=\"sex\" value=\"f\" checked>female<br/>"
      + "<input type=\"checkbox\" name=\"news\" value=\"1\" checked>news<br/>"
      + "<input type=\"checkbox\" name=\"opt[]\" value=\"a\" checked>A<br/>"
      + "<input type=\"checkbox\" name=\"opt[]\" value=\"b\">B<br/>"
      + "<input type=\"checkbox\" name=\"opt[]\" value=\"c\" checked>C<br/>"
      + "<textarea name=\"about\">Hello &amp; bye</textarea>"
      + "<select name=\"age\"><option value=\"18\">18</option><option value=\"30\" selected>30</option></select>"
      + "<select name=\"langs[]\" multiple><option value=\"de\" selected>German</option>"
      + "<option value=\"en\">English</option><option value=\"fr\" selected>French</option></select>"
      + "</form>";

  static String values(ArrayList<FormField> fields) {
    StringBuilder s = new StringBuilder();
    for (FormField f : fields) {
      s.append(f.name).append('=').append(f.value).append(';');
    }
    return s.toString();
  }

  @Test
  public void readsFieldsToSubmit() {
    HtmlForm form = new HtmlForm(new HtmlTag(FORM));
    assertEquals("save.php", form.action);
    // The unchecked radio, the unchecked checkbox b and the unselected options are left out, and
    // "&amp;" arrives as "&".
    assertEquals("nick=anna;pw=secret;token=t1;sex=f;news=1;opt[]=a;opt[]=c;about=Hello & bye;"
        + "age=30;langs[]=de;langs[]=fr;", values(form.getValues()));
  }

  @Test
  public void changedSelectionIsSubmitted() {
    HtmlForm form = new HtmlForm(new HtmlTag(FORM));
    assertEquals("female", form.getField("sex").getPrimary());
    assertEquals("30", form.getField("age").getPrimary());
    assertEquals("anna", form.getField("nick").getPrimary());

    // A radio takes the chosen value, a text field takes the new text, a checkbox is cleared
    // either by "opt[].a" or by its plain value, and "langs[].b" adds en.
    form.getField("sex").setSelected("m", true);
    form.getField("nick").setSelected("bob", true);
    form.getField("age").setSelected("18", true);
    form.getField("opt[]").setSelected("opt[].a", false);
    form.getField("opt[]").setSelected("c", false);
    form.getField("langs[]").setSelected("langs[].b", true);

    assertEquals("male", form.getField("sex").getPrimary());
    // opt[] disappears entirely once both of its checked boxes are cleared, and en is listed after
    // the options that were already selected.
    assertEquals("nick=bob;pw=secret;token=t1;sex=m;news=1;about=Hello & bye;"
        + "age=18;langs[]=de;langs[]=fr;langs[]=en;", values(form.getValues()));
  }

  @Test
  public void unknownFieldAndEmptyForm() {
    assertEquals(null, new HtmlForm(new HtmlTag(FORM)).getField("nothere"));
    // A form built from a null tag has no fields, so every lookup returns null.
    assertEquals(null, new HtmlForm(null).getField("nick"));
  }
}
