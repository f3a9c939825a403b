/*
 * Stand-in for the maker's API client library (not served by any registry): picture addresses,
 * relative to the server address setting.
 */
package com.rl2code.api;

public final class PicUrls {

    /**
     * The thumbnail address of a picture, null when there is none.
     */
    public static String thumbUrl(String picIdentifier) {
        return picIdentifier == null || picIdentifier.length() == 0 ? null : "pics/thumb/" + picIdentifier + ".jpg";
    }
}
