/*
 * Opens the location settings links and follows them back to the browser URI. The tests cover the
 * settings and permission screens, the permission check with its request id, a rejected short
 * request id, and the current-location report from a cached fix, a live fix or location turned
 * off.
 */
package com.raltero.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsActivityTest {
  private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
  /**
   * A 20-character request id that is accepted, while "short" is rejected.
   */
  private static final String REQUEST = "req-0123456789abcdef";

  private ShadowLocationManager locationManager() {
    return shadowOf((LocationManager) Links.app().getSystemService(Context.LOCATION_SERVICE));
  }

  @Test
  public void settingsPathsOpenSettingsThenReturn() throws Exception {
    Activity activity = Links.open("taxiapp://settings/location/services?return_to=driver");
    Uri opened = Links.returnFromSettings(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    // return_to=driver sends the app back to the driver panel path.
    assertEquals("/taxi/panel", opened.getPath());
    assertEquals("taxi", opened.getQueryParameter("apk_client"));

    activity = Links.open("taxiapp://settings/location/permissions");
    // The permissions path opens this app's details screen for a result.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void checkReportsThePermissionAskingFirstWhenMissing() throws Exception {
    shadowOf(Links.app()).grantPermissions(FINE);
    Links.open("taxiapp://settings/location/check?request_id=" + REQUEST);
    Uri opened = Links.browserUri();
    assertEquals("granted", opened.getQueryParameter("apk_location"));
    // The request id comes back, so the page can match the answer to its request.
    assertEquals(REQUEST, opened.getQueryParameter("apk_location_request"));

    shadowOf(Links.app()).denyPermissions(FINE);
    Activity activity = Links.open("taxiapp://settings/location/check?request_id=" + REQUEST);
    // With the permission denied, the check asks for it before reporting.
    assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    activity.onRequestPermissionsResult(1, new String[] {FINE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", Links.browserUri().getQueryParameter("apk_location"));
  }

  @Test
  public void badRequestIdClosesWithoutReport() throws Exception {
    // A short request id makes the activity finish without opening the browser.
    Activity activity = Links.open("taxiapp://settings/location/check?request_id=short");
    assertTrue(activity.isFinishing());
    assertNull(shadowOf(Links.app()).getNextStartedActivity());
  }

  @Test
  public void currentReportsAFreshCachedOrLiveFixOrDisabled() throws Exception {
    shadowOf(Links.app()).grantPermissions(FINE);
    locationManager().setLocationEnabled(true);
    locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // A fresh cached GPS fix at 23.1136, -82.3666 with 12 m accuracy.
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(23.1136);
    fix.setLongitude(-82.3666);
    fix.setAccuracy(12f);
    fix.setTime(System.currentTimeMillis());
    locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

    Links.open("taxiapp://settings/location/current?request_id=" + REQUEST);
    Uri opened = Links.browserUri();
    assertEquals("success", opened.getQueryParameter("apk_location_result"));
    assertEquals("23.1136", opened.getQueryParameter("apk_location_latitude"));
    assertEquals("-82.3666", opened.getQueryParameter("apk_location_longitude"));
    assertEquals("12.0", opened.getQueryParameter("apk_location_accuracy"));
    // recorded_at is the fix time in milliseconds, written as a decimal string.
    assertEquals(Long.toString(fix.getTime()), opened.getQueryParameter("apk_location_recorded_at"));

    locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    Links.open("taxiapp://settings/location/current?request_id=" + REQUEST);
    // With no cached fix nothing is reported yet, so the activity waits for a live update.
    assertNull(shadowOf(Links.app()).getNextStartedActivity());
    fix.setLatitude(23.2);
    locationManager().simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    // The live fix, moved to latitude 23.2, is reported once the main looper runs the listener.
    assertEquals("23.2", Links.browserUri().getQueryParameter("apk_location_latitude"));

    locationManager().setLocationEnabled(false);
    Links.open("taxiapp://settings/location/current?request_id=" + REQUEST);
    // With location off, the result is "disabled" and no coordinates are needed.
    assertEquals("disabled", Links.browserUri().getQueryParameter("apk_location_result"));
  }
}
