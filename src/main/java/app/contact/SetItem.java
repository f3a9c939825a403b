package app.contact;

/**
 * A set (profile) shown by its picture.
 */
public final class SetItem {
    public int id;
    public final String imageUrl;

    public SetItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setId(int id) {
        this.id = id;
    }
}
