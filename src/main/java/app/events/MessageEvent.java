package app.events;

/**
 * An event for a screen: its type, what it carries, and whether it failed.
 */
public final class MessageEvent {
    public final long type;
    public final Object payload;
    public boolean failed;

    public MessageEvent(long type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
