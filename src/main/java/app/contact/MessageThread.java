/*
 * Wraps a partner Contact as a conversation that takes its id and first title from that contact.
 * Whether it can send depends on the partner being contactable.
 */
package app.contact;

/**
 * The conversation with one partner.
 */
public final class MessageThread {
    public final int id;
    public String title;
    public final Contact partner;

    public MessageThread(Contact partner) {
        this.partner = partner;
        this.id = partner.id;
        this.title = partner.name;
    }

    public boolean canSend() {
        return partner.isContactable();
    }
}
