/*
 * Chooses one location source when constructed and forwards start, getLastLocation and stop to it.
 * Callers therefore see a single LocationSource whichever backend the device offers, and that
 * choice stays fixed for the instance.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;

import app.util.HtmlUtils;

public final class LocationSelector extends LocationSource 
{
	private LocationSource delegate = null;

	public LocationSelector(Context ctx)
	{
		boolean havePlayServices = false;
		
		if (Build.VERSION.SDK_INT >= 8)
		{
			// 0 means the Play services are available
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
			if (result == 0) havePlayServices = true;
		}

		HtmlUtils.info(this, "Has Play location service: " + havePlayServices);
		// Play services are used only on API level 8 or later and only with an availability result
		// of 0; otherwise the platform LocationManager source is used.
		delegate = havePlayServices ? new PlayLocationSource() : new PlatformLocationSource();
	}

	/** The running flag holds the source's state once start returns. */
	@Override
	public final boolean start(Context context, LocationCallback lcb) 
	{ boolean started = delegate.start(context, lcb); setRunning(delegate.isRunning()); return started; }

	@Override
	public final Location getLastLocation() 
	{ return delegate.getLastLocation(); }
	
	@Override
	public final void stop() 
	{ delegate.stop(); }
	

}
