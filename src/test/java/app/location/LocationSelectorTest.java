/*
 * Drives LocationSelector and PlatformLocationSource through Robolectric's location manager and
 * reports every callback as accuracy plus interim or final. The tests cover a coarse location
 * followed by a precise one, per-provider timeouts, a provider switched off mid-run and no
 * providers at all. With the com.google.android.gms package installed, they also cover a known
 * last location, repeated runs and denied permissions.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocationSelectorTest {
  Context ctx = RuntimeEnvironment.getApplication();
  ShadowLocationManager lm;
  final ArrayList<String> reports = new ArrayList<String>();
  final LocationSource.LocationCallback callback = new LocationSource.LocationCallback() {
    @Override
    public void onLocation(Location loc, boolean done) {
      reports.add((loc == null ? "none" : (int) loc.getAccuracy() + "m") + (done ? " final" : " interim"));
    }
  };

  @Before
  public void providers() {
    // Both providers start enabled and fine location is granted; single tests switch these off to
    // reach each branch.
    lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
    lm.setLocationEnabled(true);
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * All locations share one place, so only accuracy and time tell them apart in the reports.
   */
  static Location fix(String provider, float accuracy, long time) {
    Location l = new Location(provider);
    l.setLatitude(52.520008);
    l.setLongitude(13.404954);
    l.setAccuracy(accuracy);
    l.setTime(time);
    return l;
  }

  @Test
  public void platformFixesAndTimeouts() {
    LocationSelector selector = new LocationSelector(ctx);
    assertTrue(selector.start(ctx, callback));
    // The 900 m network location is only interim; the 20 m GPS location ends the run as final and
    // becomes the last location.
    lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 900, System.currentTimeMillis()));
    ShadowLooper.idleMainLooper();
    assertEquals("[900m interim]", reports.toString());
    lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 20, System.currentTimeMillis() + 1));
    ShadowLooper.idleMainLooper();
    assertEquals("[900m interim, 20m final]", reports.toString());
    assertEquals(20, (int) selector.getLastLocation().getAccuracy());

    reports.clear();
    PlatformLocationSource source = new PlatformLocationSource();
    source.start(ctx, callback);
    // The network timeout alone leaves the source running; the GPS timeout stops it, and the
    // reports are an interim and then a final 20 m location.
    source.new ProviderTimeoutTask(LocationManager.NETWORK_PROVIDER).run();
    assertTrue(source.isRunning());
    source.new ProviderTimeoutTask(LocationManager.GPS_PROVIDER).run();
    assertFalse(source.isRunning());
    assertEquals("[20m interim, 20m final]", reports.toString());

    reports.clear();
    source = new PlatformLocationSource();
    source.start(ctx, callback);
    // Disabling GPS during a run stops the source and reports the 20 m location as final.
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    ShadowLooper.idleMainLooper();
    assertFalse(source.isRunning());
    assertEquals("[20m final]", reports.toString());

    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // With both providers disabled, start returns false.
    assertFalse(new PlatformLocationSource().start(ctx, callback));
  }

  @Test
  public void playServicesWhenInstalled() {
    // With the gms package present, the selector starts from the 500 m last known network
    // location, and a later 30 m GPS location gives a single final report.
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    shadowOf(ctx.getPackageManager()).installPackage(gms);
    lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 500, 1000));

    LocationSelector selector = new LocationSelector(ctx);
    selector.start(ctx, callback);
    ShadowLooper.idleMainLooper();
    assertEquals(500, (int) selector.getLastLocation().getAccuracy());
    lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30, System.currentTimeMillis()));
    ShadowLooper.idleMainLooper();
    assertEquals("[30m final]", reports.toString());

    reports.clear();
    // A new selector reports the 30 m location as final without any new location being simulated.
    new LocationSelector(ctx).start(ctx, callback);
    TestSupport.await(() -> !reports.isEmpty());
    assertEquals("[30m final]", reports.toString());

    // Without the location permission the run ends at once with no location.
    reports.clear();
    // With both location permissions denied, a run ends at once with a final report and no
    // location.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION);
    new LocationSelector(ctx).start(ctx, callback);
    ShadowLooper.idleMainLooper();
    assertEquals("[none final]", reports.toString());
  }
}
