/*
 * Adds a selected flag and a label field to a list Section; the constructor passes its arguments
 * straight to the superclass.
 */
package app.contact;

import app.list.Section;

public final class ContactSection extends Section {
    public boolean selected;
    public String label;
    
    public ContactSection(int index, int firstItem, String label) {
        super(index, firstItem, label);
    }
}
