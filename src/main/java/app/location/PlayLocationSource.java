/*
 * Finds a position through the Play services fused location API. start builds or reuses a
 * GoogleApiClient and arms a 10 s timeout. Once the client connects, onConnected seeds
 * lastLocation and requests high-accuracy updates, and each update goes to the callback. A fix
 * under 150 m, the timeout or a permission failure calls stop and then delivers a done-true
 * report. stop drops the client after any failure, so the next start builds a new one.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

import app.util.FormEncoder;
import app.util.HtmlUtils;

/** geo location services via the Google Play API */
public final class PlayLocationSource extends LocationSource
{
	Context context = null;
	
	@Override
	public final boolean start(Context ctx, LocationCallback cb) 
	{
		// A start while running is refused; either way false is returned, since results arrive
		// only through the callback.
		if (isRunning()) return false;
		
		this.callback = cb;
		this.context = ctx;

		// A client that is neither connected nor connecting is discarded, so a new one is built
		// and connected below.
		if (apiClient != null && (!apiClient.isConnected() && !apiClient.isConnecting()))
		{
			// initialized, but not connected...
			HtmlUtils.debug(this, "GoogleApiClient avail but not connected; reconnecting");
			apiClient = null;
		}
		
		if (apiClient == null)
		{
			apiClient = new GoogleApiClient.Builder(ctx)
					.addConnectionCallbacks(connectionCallbacks)
					.addOnConnectionFailedListener(connectionFailedListener)
					.addApi(LocationServices.API)
					.build();
			
			apiClient.connect(); // kicks off the chain of connection handlers  
		}

		setRunning(true);

		// stop after a timeout and report the last known location
		timeoutTimer = new Timer();
		// The timeout runs on the Timer's thread and reports whatever lastLocation holds, which
		// may still be null.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public final void run() 
			{
				stop();
				if (callback != null) callback.onLocation(getLastLocation(), true);
			}
		}, 10000);

		return false; // done via callback
	}
	

	@Override
	public final void stop() 
	{		
		// stop callbacks and disconnect from API
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		// A failure while removing updates or disconnecting marks the client as unusable.
		boolean crashed = false;
		
		try {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
		} catch (Exception ex) {
			HtmlUtils.debug(this, "geoStop", ex);  crashed = true;
		}
		
		// Disconnects only while marked running, so a second stop leaves the client alone.
		if (isRunning())
		{
			try {
				apiClient.disconnect();
			} catch (Exception ex) {
				HtmlUtils.debug(this, "geoDisc", ex);  crashed = true;
			}
		}

		setRunning(false);
		if (crashed) 
		{
			apiClient = null;
			HtmlUtils.warn(this, "play service got invalidated");
		}
	}


	GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
	{
		@Override
		public final void onConnected(Bundle bundle) 
		{
			HtmlUtils.debug(PlayLocationSource.this, "play service connected");

			try {
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				LocationRequest req = LocationRequest.create();
				req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// Updates are requested every 1000 ms and accepted as often as every 500 ms.
				req.setInterval(1000);
				req.setFastestInterval(500);
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, req, locationListener);
			} 
			catch (SecurityException ex) 
			{
				HtmlUtils.warn(this, "no permissions for location api");
				// stop() cancels the timeout, so the final report is given here.
				stop();
				if (callback != null) callback.onLocation(getLastLocation(), true);
			} 
			catch (IllegalArgumentException ex) 
			{
				HtmlUtils.info(this, "illegal argument on location api", ex);
				// stop clears the running flag, so this restart with the saved context and
				// callback passes start's check and builds a fresh client.
				stop();
				apiClient = null;
				start(context, callback);
			}
		}

		@Override
		public final void onConnectionSuspended(int cause)
		{
			HtmlUtils.debug(PlayLocationSource.this, "play service disconnected");
			// The old client is disconnected, and a null client makes the next start build a new one.
			apiClient.disconnect();
			apiClient = null; // prepared to start anew
		}
	};

	GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
	{
		@Override
		public final void onConnectionFailed(ConnectionResult connectionResult)
		{
			HtmlUtils.debug(PlayLocationSource.this, "play service connection failed");
		}
	};


	LocationListener locationListener = new LocationListener()
	{
		@Override
		public final void onLocationChanged(Location location)
		{
			lastLocation = location;
			// Unlike the platform source, hasAccuracy is not checked here, and the callback is
			// kept after the final report.
			boolean accuracyOK = location.getAccuracy() < 150;
			HtmlUtils.info(PlayLocationSource.this, "GETLOC " + location.getProvider() + " onLocationChanged, accuracy " + (accuracyOK ? "OK" : "BAD"));	
			
			HtmlUtils.info(PlayLocationSource.this, "GETLOC received with age " + FormEncoder.getAge(location) + "ms and accuracy " + (int)location.getAccuracy() + "m");
			// stop comes first, so the timeout and further updates are cancelled before the
			// done-true report.
			if (accuracyOK) stop(); // the accuracy is good enough, stop listening
			if (callback != null) callback.onLocation(location, accuracyOK);
		}
	};

	/**
	 * Kept across starts and set to null whenever it must be rebuilt.
	 */
	GoogleApiClient apiClient;
	LocationCallback callback;
	private Timer timeoutTimer = null;

}
