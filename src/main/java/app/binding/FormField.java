package app.binding;

public final class FormField {
  String name = "";
  
  public BindingSet form = null;


  /**
   * Constructor benötigt die Liste aller Felder und den Namen des gewünschten
   * Feldes.
   */
  public FormField(BindingSet fields, String name) {
    this.form = fields;
    this.name = name;
  }

  /**
   * Dieses Feld auf angekreuzt oder nicht angekreuzt setzen.
   */
  public void setChecked(boolean aktiv) {
    if(form != null) {
      form.setSelected(name, aktiv);
    }
  }

  public boolean isCurrent() {
    return name != null && form != null && name.equals(form.getFirstSelected());
  }

  @Override
  public String toString() {
    String s = form.getAttribute(name);
    return s == null? "" : s;
  }
}
