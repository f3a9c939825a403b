/*
 * Reads and writes the mailsb table of DatabaseManager. update pulls a partner's messages from the
 * API and inserts those whose server id is not yet stored. The other methods list, load, delete
 * and mark rows by local id (_id) or by partner. MessageAdapter and ImageSaverHolder take id lists
 * from getMessageIds and load each row with getMessage, and ThreadMessage writes its lock state
 * back through save. Each query gets the database from the account at the time of the call.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rl2code.api.impl.Enums;
import com.rl2code.api.impl.PRMsgObj;

import java.util.ArrayList;

import app.contact.ThreadMessage;

/**
 * The thread messages kept on the device (table mailsb), brought up to date from the server.
 */
public final class MessageStore {

  private final Account account;

  MessageStore(Account account) {
    this.account = account;
  }

  private SQLiteDatabase db() {
    return account.database.getDatabase();
  }

  /**
   * Local ids of the thread's messages, oldest first; with a filter only those whose text holds it.
   */
  public ArrayList<Long> getMessageIds(int partnerId, String textFilter) {
    ArrayList<Long> ids = new ArrayList<Long>();
    // Ordering by time, then _id, keeps messages with the same time in insertion order. The filter
    // is bound as a parameter and wrapped in % so it matches anywhere in the text.
    Cursor c = textFilter == null
        ? db().rawQuery("select _id from mailsb where partner = ? order by time, _id", new String[] { "" + partnerId })
        : db().rawQuery("select _id from mailsb where partner = ? and text like ? order by time, _id",
                        new String[] { "" + partnerId, "%" + textFilter + "%" });
    try {
      while(c.moveToNext()) {
        ids.add(c.getLong(0));
      }
    } finally {
      c.close();
    }
    return ids;
  }

  /**
   * Adds the thread's messages that the server has and the device not yet.
   */
  public synchronized boolean update(int partnerId) {
    // A null list means the API call failed, so nothing is inserted and false is returned.
    ArrayList<PRMsgObj> messages = account.api.getMessages(account, partnerId);
    if(messages == null) {
      return false;
    }
    int me = account.userId.get();
    for(PRMsgObj m : messages) {
      // Rows are matched by server id, so running update again adds each message only once.
      Cursor c = db().rawQuery("select _id from mailsb where msgid = ?", new String[] { "" + m.id });
      boolean known = c.moveToFirst();
      c.close();
      if(!known) {
        ContentValues v = new ContentValues();
        v.put("msgid", m.id);
        v.put("partner", partnerId);
        // A message counts as outgoing, and is stored as read, when its sender is the current
        // user; incoming messages start unread.
        v.put("outgoing", m.from == me? 1 : 0);
        v.put("text", describe(m));
        v.put("time", m.time);
        v.put("read", m.from == me? 1 : 0);
        db().insert("mailsb", null, v);
      }
    }
    return true;
  }

  /**
   * The text with a line for each attachment.
   */
  static String describe(PRMsgObj m) {
    // Attachment lines are joined with newlines, and no newline comes first when the text is
    // empty. For example, text "hi" plus one picture with id 7 gives "hi\n[picture 7]".
    StringBuilder s = new StringBuilder(m.text);
    for(PRMsgObj.Attachment a : m.attachments) {
      s.append(s.length() > 0? "\n" : "");
      // Every attachment type other than LOCATION is written as a picture.
      if(a.type == Enums.ATTACHMENT.LOCATION) {
        s.append("[location ").append(a.params.lat).append(", ").append(a.params.longitude).append(']');
      } else {
        s.append("[picture ").append(a.params.id).append(']');
      }
    }
    return s.toString();
  }

  /**
   * Deletes a message on the server (when it is there) and on the device.
   */
  public boolean deleteMessage(Context ctx, long localId) {
    Cursor c = db().rawQuery("select msgid from mailsb where _id = ?", new String[] { "" + localId });
    // -1 marks a missing row, while msgid 0 is a message kept only on the device.
    long messageId = c.moveToFirst()? c.getLong(0) : -1;
    c.close();
    // A missing row fails. A message on the server is deleted there first, and its row is kept if
    // that fails. A device-only message skips the server call.
    if(messageId < 0 || (messageId > 0 && !account.api.deleteMessage(account, messageId))) {
      return false;
    }
    return db().delete("mailsb", "_id = ?", new String[] { "" + localId }) > 0;
  }

  public Boolean deleteAllMessages(Context ctx, int partnerId) {
    boolean all = true;
    for(Long id : getMessageIds(partnerId, null)) {
      // &= keeps going after a failure, so every message is tried and the result is true only if
      // all were deleted.
      all &= deleteMessage(ctx, id);
    }
    return all;
  }

  /**
   * The message with this local id, null when there is none.
   */
  public ThreadMessage getMessage(long localId) {
    Cursor c = db().rawQuery("select msgid, text, time, locked, outgoing, modified from mailsb where _id = ?",
                             new String[] { "" + localId });
    try {
      if(!c.moveToFirst()) {
        return null;
      }
      // The column order in the select above fixes the indexes 0 to 5 read here.
      ThreadMessage m = new ThreadMessage(this);
      m.localId = localId;
      m.messageId = c.getLong(0);
      m.text = c.getString(1);
      m.time = c.getLong(2);
      m.locked = c.getInt(3) != 0;
      m.outgoing = c.getInt(4) != 0;
      m.modified = c.getLong(5);
      return m;
    } finally {
      c.close();
    }
  }

  /**
   * Stores the lock state of the message.
   */
  public void save(ThreadMessage m) {
    ContentValues v = new ContentValues();
    v.put("locked", m.locked? 1 : 0);
    v.put("modified", m.modified);
    // Only locked and modified are written; text and the other columns stay as stored.
    db().update("mailsb", v, "_id = ?", new String[] { "" + m.localId });
  }

  public void markRead(int partnerId) {
    ContentValues v = new ContentValues();
    v.put("read", 1);
    // Marks only the still-unread rows of this partner.
    db().update("mailsb", v, "partner = ? and read = 0", new String[] { "" + partnerId });
  }

  public int getUnreadCount() {
    Cursor c = db().rawQuery("select count(*) from mailsb where read = 0", null);
    try {
      // Counts unread messages across all partners.
      return c.moveToFirst()? c.getInt(0) : 0;
    } finally {
      c.close();
    }
  }
}
