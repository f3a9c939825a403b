package app.contact;

/**
 * One entry of a search result page; the profile itself is the Contact with the same id.
 */
public final class ResultItem {
    public int id;
    public int rank;
    public String timeInfo = "";
    public String imageUrl;
    public String imageTitle;
    public boolean imageChanged;
    public boolean imageSeen;
    public boolean visited;
    public String visitImageUrl;
    public String visitImageTitle;
    public SearchResult travelAd;
}
