/*
 * Finds a position through the platform LocationManager, listening to the GPS and network
 * providers at once. start registers a listener and a one-shot timeout for each enabled provider
 * and seeds lastLocation. After that, each update, timeout or disabled provider calls
 * pickBestLocation and reports to the callback. Reports with done false are interim. The done-true
 * report comes after stop and clears the callback, so later events report nothing more.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import app.util.FormEncoder;
import app.util.HtmlUtils;

/** geo location services via the platform API */
public final class PlatformLocationSource extends LocationSource
{
	@Override
	public final boolean start(Context cxt, LocationCallback lcb)
	{
		listener = lcb;
		
		if (locationManager == null)
			locationManager = (LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE);

		// An exception from the check is ignored and leaves the flag at its previous value, which
		// is false on the first start.
		try {gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {};
		try {networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {};
	    // With neither provider on, nothing is registered and false is returned without any
	    // callback.
	    if (!gpsEnabled && !networkEnabled)
	        return false;
	    
	    // start at least one position fetcher
	    if (gpsEnabled)
	    {
	    	gpsTimer = new Timer();
	    	// GPS gets 60 s to deliver a good fix and network only 10 s; the 0 ms, 0 m requests
	    	// below ask for every update.
	    	gpsTimer.schedule(new ProviderTimeoutTask(LocationManager.GPS_PROVIDER), 60000);
		    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		    HtmlUtils.debug(this, "GETLOC startup for gps");
	    }
	    if (networkEnabled)
	    {
	    	networkTimer = new Timer();
	    	networkTimer.schedule(new ProviderTimeoutTask(LocationManager.NETWORK_PROVIDER), 10000);
		    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
			HtmlUtils.debug(this, "GETLOC startup for network");
	    }
	    
	    // Seeds lastLocation from the last known fixes, so getLastLocation has a value before any
	    // update arrives.
	    lastLocation = pickBestLocation(null);
	    setRunning(true);	
	    return true;
	}
	
	@Override
	public final void stop()
	{
		// Each step is guarded on its own, so a null timer or manager (for example, for a provider
		// that was never started) does not skip the steps after it.
		try {locationManager.removeUpdates(networkListener);} catch(Exception ex) {};
		try {locationManager.removeUpdates(gpsListener); } catch(Exception ex) {};
		try { gpsTimer.cancel(); gpsTimer = null; } catch(Exception ex) {}		
		try { networkTimer.cancel();  networkTimer = null; } catch(Exception ex) {}
		HtmlUtils.debug(this, "GETLOC stop");
		setRunning(false);
	}
	
	
	final class ProviderTimeoutTask extends TimerTask
	{
		String provider = null;
		
		public ProviderTimeoutTask(String provider)
		{
			this.provider = provider;
		}

		@Override
		public final void run()
		{
			HtmlUtils.warn(PlatformLocationSource.this, "GETLOC timeout reached for " + provider);
			
			boolean tout_gps = LocationManager.GPS_PROVIDER.equals(provider);
			boolean tout_network = LocationManager.NETWORK_PROVIDER.equals(provider);

			// if GPS timout hits, stop listening for updates
			if (tout_gps)
			{
				try {locationManager.removeUpdates(gpsListener); gpsTimer.cancel(); } catch(Exception ex) {};
				gpsTimer = null;
			}
			
			// A GPS timeout also ends network listening; a network timeout ends only the network
			// side.
			if (tout_network || tout_gps)
			{
				try {locationManager.removeUpdates(networkListener); networkTimer.cancel(); } catch(Exception ex) {}
				networkTimer = null;
			}
			
			// gave gps a chance after network has timed out (or failed)
			// otherwise (in finished) just fetch last position
			
			boolean gps_started = PlatformLocationSource.this.gpsTimer != null;
			
			// Example: network times out at 10 s while the GPS timer still runs, so an interim
			// done-false report goes out and GPS keeps trying until 60 s. If GPS was never started
			// or has already timed out, the else branch gives the final report.
			if (tout_network && gps_started)
			{
				if (listener != null) 
					listener.onLocation(pickBestLocation(null), false);
			}
			else
			{
				stop();
				if (listener != null) 
				{
					listener.onLocation(pickBestLocation(null), true);
					listener = null;
				}
			}
		}
	}


	final class ProviderListener implements LocationListener
	{
		@Override
		public final void onLocationChanged(Location location)
		{
			// A fix counts as good only with a known accuracy under 150 m; this one class serves
			// both the GPS and network listeners.
			boolean distOK = location.hasAccuracy() && location.getAccuracy() < 150;

			if (distOK)
			{
				HtmlUtils.info(PlatformLocationSource.this, "GETLOC " + location.getProvider() + " onLocationChanged, accuracy OK");	
				
				// stop cancels the timers and listeners before the final report, so nothing
				// further reaches the callback, which is then cleared.
				stop(); // stop listening
				if (listener != null) 
				{
					listener.onLocation(pickBestLocation(location), true);
					listener = null;
				}
			}
			else
			{
				HtmlUtils.info(PlatformLocationSource.this, "GETLOC " + location.getProvider() + " onLocationChanged, accuracy BAD with " + location.getAccuracy());	
				if (listener != null) listener.onLocation(pickBestLocation(location), false);	
			}
		}

		@Override
		public final void onProviderDisabled(String provider)
		{
			HtmlUtils.warn(PlatformLocationSource.this, "GETLOC " + provider + " got disabled");	
			// Losing either provider ends the whole request, even while the other is still
			// listening.
			stop();
			if (listener != null) 
			{
				listener.onLocation(pickBestLocation(null), true);
				listener = null;
			}				
		}

		@Override
		public final void onProviderEnabled(String provider)
		{
			HtmlUtils.info(PlatformLocationSource.this, "GETLOC " + provider + " got enabled");	
		}

		@Override
		public final void onStatusChanged(String provider, int status, Bundle extras)
		{
			HtmlUtils.info(PlatformLocationSource.this, "GETLOC " + provider + " onStatusChanged to " + status);
		}
	}
	
	/**
	 * Returns the newest of the given fix and the last known GPS and network fixes, with missing
	 * fixes timed 0. Ties favour the given fix, then network. Example: given null, network at 1000
	 * and GPS at 2000 yields the GPS fix. If all three are null, it returns null and lastLocation
	 * keeps its old value.
	 */
	private Location pickBestLocation(Location loc)
	{
		// compare all available
	    Location gpsLastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    Location networkLastFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	    // compare by time (recentness)
	    long t_gps_fix = gpsLastFix == null ? 0 : gpsLastFix.getTime();
	    long t_network_fix = networkLastFix == null ? 0 : networkLastFix.getTime();
	    long t_last_fix = loc == null ? 0 : loc.getTime();
	    
	    if (t_last_fix >= t_network_fix && t_last_fix >= t_gps_fix )
	    {
	    	// use last fix
	    }
	    else
	    {
		    if (t_network_fix >= t_gps_fix && t_network_fix >= t_last_fix)
				loc = networkLastFix;
			else
				loc = gpsLastFix;
	    }
	    
	    if (loc != null)
	    {
	    	lastLocation = loc;
	    	HtmlUtils.info(this, "GETLOC best is " + loc.getProvider() + " with age " + FormEncoder.getAge(loc) + "ms and accuracy " + (int)loc.getAccuracy() + "m");
	    }
	    else HtmlUtils.warn(this, "GETLOC best is unknown");
	    return loc;
	}
	
	// members
	
	LocationManager locationManager;
	/**
	 * Callback of the current request; set to null after its final report.
	 */
	LocationCallback listener;

	Timer gpsTimer = null;
	Timer networkTimer = null;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    
    ProviderListener gpsListener = new ProviderListener();
    ProviderListener networkListener = new ProviderListener();
}
