/*
 * Shows a contact's profile as lines of text. A background task fetches the profile. The screen
 * then reads the contact from the account's profiles and lists its non-empty fields below the
 * name.
 */
package net.jav.apps.romeolive2.Activitys;

import android.os.Bundle;
import android.widget.TextView;

import java.io.InterruptedIOException;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.contact.Contact;
import app.contact.FetchResult;
import app.search.SearchPageParser;
import app.task.BackgroundTask;

/**
 * Shows the profile of the contact given by the start extra.
 */
public final class AProfile extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateLayout(R.layout.profile);
        // The id comes from the thread that the base onCreate builds from the partner extra.
        final int id = thread.id;
        // The id is part of the task name, so each contact's load runs under its own name.
        run(new BackgroundTask<FetchResult>("loadProfile" + id) {
            @Override
            protected FetchResult doInBackground() throws InterruptedIOException {
                return new SearchPageParser(getAccount()).fetchProfile(AProfile.this, id);
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                Contact c = getAccount().profiles.get(AProfile.this, id);
                setTitle(c.name);
                StringBuilder s = new StringBuilder(c.name);
                // Null and empty fields are skipped: name X with only location Y set gives the
                // text X, a newline, then Y.
                for (String line : new String[] { c.getDisplayName(), c.statusText, c.status, c.location, c.email, c.phone, c.note }) {
                    if (line != null && line.length() > 0) {
                        s.append('\n').append(line);
                    }
                }
                ((TextView) findViewById(R.id.profileText)).setText(s);
            }
        });
    }
}
