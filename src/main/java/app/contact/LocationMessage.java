package app.contact;

import android.location.Location;

/**
 * The device's location, to be sent in a thread.
 */
public final class LocationMessage {
    public final Location location;

    public LocationMessage(Location location) {
        this.location = location;
    }
}
