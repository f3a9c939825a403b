/*
 * Base for location sources: subclasses implement start and stop, report fixes through a
 * LocationCallback, and keep a running flag and the last known fix here.
 */
package app.location;

import android.content.Context;
import android.location.Location;

public abstract class LocationSource
{
	private boolean running = false;
	private Object lock = new Object();
	Location lastLocation = null;
	
	public Location getLastLocation() { return lastLocation; }

	public abstract boolean start(Context context, LocationCallback lcb); 
	public abstract void stop();
	
	protected final void setRunning(boolean value)
	{
		// Timer threads and location callbacks both change this flag, so reads and writes share
		// one lock.
		synchronized(lock)
		{
			running = value;
		}
	}
	
	public final boolean isRunning()
	{
		synchronized(lock)
		{
			return running;
		}
	}

	public static abstract class LocationCallback {
		public abstract void onLocation(Location loc, boolean done);
	}
	
}
