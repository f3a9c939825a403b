package app.contact;

import app.core.MessageStore;

/**
 * A message of a thread as the device keeps it.
 */
public final class ThreadMessage {
    public long localId;
    /** The server's id; 0 for a message that is only on the device. */
    public long messageId;
    public String text = "";
    public long time;
    public boolean locked;
    public boolean outgoing;
    public long modified;
    private final MessageStore store;

    public ThreadMessage(MessageStore store) {
        this.store = store;
    }

    public boolean isOnServer() {
        return messageId > 0;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Stores the message's state with its time of change.
     */
    public void setModified(long time) {
        this.modified = time;
        store.save(this);
    }
}
