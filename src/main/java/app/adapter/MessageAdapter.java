/*
 * Feeds a ListView with the rows of one thread from a list of local message ids. Each
 * ThreadMessage is read lazily through Loader from the account's MessageStore and cached in
 * messages. Taps and long presses go through toggle, which adds or removes a message's localId in
 * selectedIds and then refreshes both the list and the activity's options menu. The filter
 * replaces messageIds with a store query by text, and clearSelection restores the full list.
 * Loader finds nothing until setSession supplies the account.
 */
package app.adapter;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.contact.MessageThread;
import app.contact.ThreadMessage;
import app.core.Account;

/**
 * The rows of a message thread. The id -2 stands for the empty thread. A long press selects a
 * message; while any is selected, a tap selects or unselects.
 */
public final class MessageAdapter extends BaseAdapter implements Filterable {

    /**
     * Run by setItems when the new list holds just the placeholder.
     */
    public Runnable onEmpty;
    /**
     * Receives taps only while no message is selected; during selection a tap toggles instead.
     */
    public AdapterView.OnItemClickListener itemClickListener;
    /**
     * clearSelection and the filter both use its id to know which partner's messages to query.
     */
    public MessageThread thread;
    /** Until the first messages are set, the list shows the empty thread. */
    public ArrayList<Long> messageIds = new ArrayList<Long>(java.util.Collections.singletonList(-2L));
    /**
     * Loaded messages by local id, filled by Loader.get and emptied by reset and release.
     */
    public final HashMap<Long, ThreadMessage> messages = new HashMap<Long, ThreadMessage>();
    public final Loader loader = new Loader();
    /**
     * A non-empty set means selection mode is on, which changes what a tap does.
     */
    public final HashSet<Long> selectedIds = new HashSet<Long>();

    private BaseActivity activity;
    private Account account;
    /**
     * Set when a filter result is published, so clearSelection knows it must reload the unfiltered
     * ids.
     */
    private boolean filtered;

    /**
     * Reads the messages from the store as the rows need them.
     */
    public final class Loader {
        /**
         * Returns the cached message, or else reads it from the store and caches it. A store miss
         * is not cached, so the next call asks the store again. While no account is set, it
         * returns null.
         */
        ThreadMessage get(long id) {
            ThreadMessage m = messages.get(id);
            if (m == null && account != null) {
                m = account.store.getMessage(id);
                if (m != null) {
                    messages.put(id, m);
                }
            }
            return m;
        }

        /**
         * The next rows are read anew.
         */
        public void reset() {
            messages.clear();
        }
    }

    /**
     * Registers itself as the list's adapter and installs the click handlers that drive selection
     * mode.
     */
    public MessageAdapter(BaseActivity activity, ListView listView) {
        this.activity = activity;
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While any message is selected, a tap toggles the row instead of reaching
                // itemClickListener.
                if (isSelecting()) {
                    toggle(position);
                } else if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a real message starts or changes the selection and consumes the
                // event. On the placeholder row toggle returns false, so the press is left
                // unconsumed.
                return toggle(position);
            }
        });
    }

    /**
     * remove returns false when the id was not selected, so the id is then added; this flips the
     * state in one lookup. Rows without a message, such as the placeholder, return false and
     * change nothing.
     */
    private boolean toggle(int position) {
        ThreadMessage m = getMessage(position);
        if (m == null) {
            return false;
        }
        if (!selectedIds.remove(m.localId)) {
            selectedIds.add(m.localId);
        }
        refresh();
        return true;
    }

    public void setSession(Account account) {
        this.account = account;
    }

    /**
     * Shows these messages; a list of just -2 is the empty thread.
     */
    public void setItems(ArrayList<Long> ids) {
        messageIds = ids;
        // Only a list holding exactly the placeholder counts as empty; a list with no ids does not
        // run onEmpty.
        if (ids.size() == 1 && ids.get(0) == -2L && onEmpty != null) {
            onEmpty.run();
        }
    }

    public ThreadMessage getMessage(int position) {
        // Negative ids such as the -2 placeholder and out-of-range positions yield null, which
        // getView draws as the empty-thread row.
        if (position < 0 || position >= messageIds.size() || messageIds.get(position) < 0) {
            return null;
        }
        return loader.get(messageIds.get(position));
    }

    public boolean isSelecting() {
        return !selectedIds.isEmpty();
    }

    public void cancelSelection() {
        selectedIds.clear();
        refresh();
    }

    /**
     * Ends selection and a text search: every message shows again.
     */
    public void clearSelection() {
        // Reloads only after a search; otherwise the full list is already shown and only the
        // selection is cleared.
        if (filtered && thread != null) {
            filtered = false;
            setItems(account.store.getMessageIds(thread.id, null));
        }
        cancelSelection();
    }

    public void refresh() {
        notifyDataSetChanged();
        // The options menu is invalidated so the activity rebuilds it after each selection change.
        activity.invalidateOptionsMenu();
    }

    /**
     * Drops cached messages and both callbacks so the adapter no longer calls back into the
     * screen.
     */
    public void release() {
        messages.clear();
        itemClickListener = null;
        onEmpty = null;
    }

    @Override
    public int getCount() {
        return messageIds.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // The local id serves as the row id; the placeholder row reports -2.
        return messageIds.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Row views are recycled, so both branches below set the text, time, gravity and
        // background, overriding whatever a reused view showed.
        if (view == null) {
            view = activity.inflater().inflate(R.layout.msgrow, parent, false);
        }
        TextView text = (TextView) view.findViewById(R.id.msgText);
        TextView time = (TextView) view.findViewById(R.id.msgTime);
        ThreadMessage m = getMessage(position);
        // With no message, the placeholder row shows the empty-thread text centred, with no
        // background.
        if (m == null) {
            text.setText(R.string.thread_empty);
            time.setText("");
            ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL);
            text.setBackgroundColor(Color.TRANSPARENT);
            return view;
        }
        // Locked messages get a fixed marker in front of their text.
        text.setText(m.locked ? "\uD83D\uDCCC " + m.text : m.text);
        // The time is in milliseconds and is shown as day, month, hour and minute.
        time.setText(DateFormat.format("dd.MM. HH:mm", m.time));
        ((LinearLayout) view).setGravity(m.outgoing ? Gravity.RIGHT : Gravity.LEFT);
        // The selection colour wins over the direction colour. For example, a selected outgoing
        // message gets 0xFFFFCC80, not 0xFFC8E6C9.
        text.setBackgroundColor(selectedIds.contains(m.localId) ? 0xFFFFCC80 : m.outgoing ? 0xFFC8E6C9 : 0xFFE3F2FD);
        return view;
    }

    /**
     * Searches the thread's texts.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults r = new FilterResults();
                // A null or empty query becomes a null filter, which asks the store for all of the
                // thread's messages.
                ArrayList<Long> ids = account.store.getMessageIds(thread.id,
                        query == null || query.length() == 0 ? null : query.toString());
                r.values = ids;
                r.count = ids.size();
                return r;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // Set even for an empty query, so clearSelection will reload the full list
                // afterwards.
                filtered = true;
                // Assigns the list directly instead of calling setItems, so onEmpty never runs for
                // a search result.
                messageIds = (ArrayList<Long>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
