/*
 * Collects a partner's thread from MessageStore into plain text, writes it as thread_<id>.txt in
 * external storage, then opens a share chooser carrying the same text. cancel, called from another
 * thread, stops the collection at the next message.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;

import net.jav.apps.romeolive2.RomeoLive;

import app.contact.ThreadMessage;
import app.util.HtmlUtils;

/**
 * Writes a thread to external storage and offers it to send on.
 */
public final class ImageSaverHolder {

    /**
     * Volatile so that a cancel made on another thread is seen inside the loop.
     */
    private volatile boolean cancelled;

    /**
     * False when the storage can't be written.
     */
    public Boolean save(Context ctx, int partnerId) {
        Account account = RomeoLive.getApp().account;
        String mount = account.storage.getMountPoint();
        if (mount == null) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Long id : account.store.getMessageIds(partnerId, null)) {
            if (cancelled) {
                return false;
            }
            ThreadMessage m = account.store.getMessage(id);
            // Each line is the time, then " > " for outgoing or " < " for incoming, then the text.
            text.append(DateFormat.format("yyyy-MM-dd HH:mm", m.time)).append(m.outgoing ? " > " : " < ")
                .append(m.text).append('\n');
        }
        File file = new File(mount, "thread_" + partnerId + ".txt");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            HtmlUtils.logWarning(this, "save", e);
            return false;
        }
        // The chooser is handed the text itself, not the file. FLAG_ACTIVITY_NEW_TASK lets it
        // start from a context that is not an activity.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, file.getName()).putExtra(Intent.EXTRA_TEXT, text.toString());
        ctx.startActivity(Intent.createChooser(send, file.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public void cancel() {
        cancelled = true;
    }
}
