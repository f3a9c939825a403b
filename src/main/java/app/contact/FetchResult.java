package app.contact;

/**
 * Outcome of loading a page.
 */
public enum FetchResult {
    OK, LOADERROR, LOGGEDOUT, NOTHINGTHERE, SEARCHTIMEDOUT
}
