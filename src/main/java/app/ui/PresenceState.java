package app.ui;

/**
 * A contact's presence; the contact holds one from the start.
 */
public final class PresenceState {
}
