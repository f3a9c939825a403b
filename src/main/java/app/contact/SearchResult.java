/*
 * Holds one search hit with its owning set and its distance. The constructor sets only id and
 * title; the rest is filled in through setters.
 */
package app.contact;

/**
 * An advert found by a search, with the set (profile) that placed it.
 */
public final class SearchResult {
    public int id;
    public String title;
    public int setId;
    public String setName;
    public String distance;
    public boolean distanceToMe;
    /**
     * Stays empty rather than null until setContent is called.
     */
    public String content = "";

    public SearchResult(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public void setSetInfo(int setId, String setName) {
        this.setId = setId;
        this.setName = setName;
    }

    /**
     * Does the same as setSetInfo; the name is stored in setName.
     */
    public void setOwner(int setId, String name) {
        setSetInfo(setId, name);
    }

    public void setDistance(String distance, boolean toMe) {
        this.distance = distance;
        this.distanceToMe = toMe;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
