/*
 * Holds one contact's profile, presence and thumbnail state as mostly public, mutable fields. The
 * setters normalise incoming text: a null name becomes empty, status text is shortened with
 * LEADING_COUNT, and display names are cleaned with COMMA_DIGITS or replaced by the radar string.
 * A Contact is built either from an id, which stamps createdAt, or from a PRSenderObj, which
 * copies the name, id, thumbnail URL and location. fetchedAt drives isFetched and the ten-second
 * window in isStale.
 */
package app.contact;

import android.content.Context;

import com.rl2code.api.PicUrls;
import com.rl2code.api.impl.Enums;
import com.rl2code.api.impl.PRSenderObj;

import java.util.regex.Pattern;

import net.jav.apps.romeolive2.R;

import app.ui.OnlineStatusText;
import app.ui.PresenceState;

public final class Contact {

    /**
     * Matches a comma followed by any run of digits, possibly none; replaceFirst drops the first
     * such match, so "Anna,34" becomes "Anna".
     */
    private static final Pattern COMMA_DIGITS = Pattern.compile(",[0-9]*");
    /**
     * Captures a leading number and drops the words between it and the first comma, so "3 users
     * online,x" becomes "3,x".
     */
    private static final Pattern LEADING_COUNT = Pattern.compile("^([0-9]+) [^,]*,");

    public int id;
    public int type = 1;

    public String name = "";
    public boolean deleted = false;
    private boolean blocked = false;
    public boolean disabled = false;
    public boolean nonContactable = false;
    /**
     * Besides the flags, the id must be above 100, so a contact with a low id is never
     * contactable.
     */
    public boolean isContactable() {
        return !nonContactable && !deleted && id > 100;
    }

    public String status = "";
    public Enums.ONLINE online = Enums.ONLINE.ONLINE;
    public String statusText = "";

    public String email = "";
    public String phone = "";
    public String alias = "";
    public String note = "";
    public String extra = "";

    public boolean hasAlias() {
        return alias != null && !"".equals(alias);
    }

    public void setName(String name) {
        this.name = (name == null) ? "" : name;
    }

    private String displayName = null;
    public String getDisplayName() {
        return (displayName == null) ? "" : displayName;
    }

	public boolean isDownloadable() {
		return !hasAlias() && !("".equals(status) || status == null) && !deleted && !disabled;
	}

    public String avatarUrl = null;
    public ResultItem thumbOld = null;
    public ResultItem thumbPending = null;
    public boolean sensor = false;
    public String thumb = null;
    public boolean hasThumb() {
        return thumb != null;
    }
    public long fetchedAt = 0;
    
    public boolean isGroupType() {
        return type == 10 || type == 11;
    }
    public long createdAt = 0;

    public Contact(int id) {
        this.id = id;
        this.createdAt = System.currentTimeMillis();
    }


    /**
     * An ONLINE argument is ignored and leaves online and status as they were; any other state is
     * stored, and status becomes its text from OnlineStatusText.
     */
    public void setOnline(Context ctx, Enums.ONLINE online) {
        if (Enums.ONLINE.ONLINE != online) {
            this.online = online;
            this.status = OnlineStatusText.describe(ctx, this.online);
        }
    }

    public void setStatusText(String statusText) {
        // Strings without a comma, null included, are stored as given.
        this.statusText = (statusText != null && statusText.contains(",")) ? LEADING_COUNT.matcher(statusText).replaceFirst("$1,") : statusText;
    }

    /**
     * Empty input clears the display name to null. A value of two or more characters that starts
     * with '?' becomes the radar string. After that, a value longer than six characters that
     * contains a comma loses its first comma-and-digits run, so "Bernhard,27" becomes "Bernhard".
     */
    public void setDisplayName(Context context, String value) {
        if ("".equals(value)) {
            value = null;
        } else if(value != null) {
            if (value.length() > 1 && value.charAt(0) == '?') {
                value = context.getString(R.string.radar);
            }
            final int commaPos = value.indexOf(",");

            if (value.length() > 6 && commaPos != -1) {
                value = COMMA_DIGITS.matcher(value).replaceFirst("");
            }
        }
        this.displayName = value;
    }

    public PresenceState presence = new PresenceState();

    public String location = "";

    public static void touch() {
    }

    /**
     * createdAt is not set here and stays 0; location and sensor keep their defaults when the
     * sender has no location.
     */
    public Contact(PRSenderObj user) {
        this.name = user.name;
        this.id = user.id;
        this.thumb = PicUrls.thumbUrl(user.picIdentifier);
        if (user.location != null) {
            this.location = user.location.name;
            this.sensor = user.location.sensor;
        }
    }
    
    /**
     * Stale once more than 10000 ms have passed since fetchedAt, so a contact never fetched
     * (fetchedAt 0) is always stale.
     */
    public boolean isStale() {
        return System.currentTimeMillis() - fetchedAt > 10 * 1000;
    }
    
    public boolean isFetched() {
        return fetchedAt > 0;
    }
    
    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder(91);
        
        s.append("username=").append(name);
        s.append(", id=").append(id);
        s.append(", status=").append(status);
        s.append(", type=").append(type);
        s.append(", thumb=").append(thumb);
        s.append(", fetched=").append(fetchedAt);
        
        if (nonContactable) s.append("/nonCtctbl");
        if (deleted) s.append("/isDel");
        if (blocked) s.append("/isBlkd");
        if (disabled) s.append("/isDsbld");
        
        s.append(']');
        
        return s.toString();
    }
}
