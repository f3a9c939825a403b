package app.account;

import android.content.Context;

import java.util.HashMap;

import app.contact.Contact;
import app.contact.MessageThread;
import app.core.Account;
import app.search.SearchPageParser;

/**
 * The profiles (contacts) seen so far, by id.
 */
public final class ProfileStore {

    private final HashMap<Integer, Contact> contacts = new HashMap<Integer, Contact>();
    private final Account account;

    public ProfileStore(Account account) {
        this.account = account;
    }

    /**
     * The contact with this id; a new, not yet fetched one when it is unknown.
     */
    public synchronized Contact get(Context ctx, int id) {
        Contact c = contacts.get(id);
        if (c == null) {
            c = new Contact(id);
            contacts.put(id, c);
        }
        return c;
    }

    /**
     * The profile is gone: whoever holds the contact sees it deleted, and the next get starts anew.
     */
    public synchronized void invalidate(Context ctx, int id) {
        Contact c = contacts.remove(id);
        if (c != null) {
            c.deleted = true;
            c.fetchedAt = 0;
        }
    }

    /**
     * Fetches the thread's partner and takes the title from the profile.
     */
    public void update(MessageThread thread) {
        try {
            new SearchPageParser(account).fetchProfile(Account.getContext(), thread.id);
        } catch (java.io.InterruptedIOException e) {
            return;
        }
        thread.title = get(Account.getContext(), thread.id).name;
    }

    public synchronized void update(Contact contact, String imageUrl) {
        contact.thumb = imageUrl;
        contacts.put(contact.id, contact);
    }
}
