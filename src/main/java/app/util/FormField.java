package app.util;

/**
 * One name/value pair of a form to submit.
 */
public final class FormField {
  public String name;
  public String value;

  public FormField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
