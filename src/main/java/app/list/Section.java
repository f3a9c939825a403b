package app.list;

/**
 * A titled section of a list, starting at item firstItem.
 */
public class Section {
    public final int index;
    public final int firstItem;
    public final String label;

    public Section(int index, int firstItem, String label) {
        this.index = index;
        this.firstItem = firstItem;
        this.label = label;
    }
}
