/*
 * Opens tracking links through Links, drives the permission results and settings returns by hand,
 * and checks whether BackgroundLocationService is started or stopped. The first test walks through
 * every step of the start link. The second feeds invalid links, and the third stops a running
 * service by link.
 */
package com.raltero.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationActivityTest {
  /**
   * Shared with BackgroundLocationServiceTest; the invalid-link test expects the shorter
   * "too-short" token to be rejected.
   */
  static final String TOKEN = "token-0123456789abcdefghij";
  static final String ENDPOINT = "https://rides.example/api/taxi/ubicacion-segundo-plano";
  private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
  private static final String POST = "android.permission.POST_NOTIFICATIONS";

  /**
   * One hour ahead; the invalid-link test shows that eight hours ahead is refused.
   */
  private final long expiresAt = System.currentTimeMillis() + 3_600_000L;

  /**
   * Builds a start link with a token, an endpoint and an expiry in milliseconds, all as query
   * parameters.
   */
  private String startLink(String token) {
    return "taxiapp://tracking/start?token=" + token + "&endpoint=" + ENDPOINT
        + "&expires_at_ms=" + expiresAt;
  }

  @Test
  public void startLinkStartsTrackingAfterEachStep() throws Exception {
    ShadowLocationManager location = shadowOf(
        (LocationManager) Links.app().getSystemService(Context.LOCATION_SERVICE));
    // Location is off, so the flow must reach the location settings step before tracking can
    // start.
    location.setLocationEnabled(false);
    Activity activity = Links.open(startLink(TOKEN));

    assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The permission is granted in the shadow before the result callback, because the activity may
    // check the real permission state and not only the result array.
    shadowOf(Links.app()).grantPermissions(FINE);
    activity.onRequestPermissionsResult(41, new String[] {FINE},
        new int[] {PackageManager.PERMISSION_GRANTED});

    assertEquals(POST, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Notifications are denied here and the flow still continues, so that permission does not
    // block tracking.
    activity.onRequestPermissionsResult(43, new String[] {POST},
        new int[] {PackageManager.PERMISSION_DENIED});

    IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
    // No service has started yet while the settings screen is open.
    assertNull(shadowOf(Links.app()).getNextStartedService());
    location.setLocationEnabled(true);
    // Location is switched on before the settings result arrives, so the activity sees it enabled
    // when it checks again.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

    Intent service = shadowOf(Links.app()).getNextStartedService();
    assertEquals(BackgroundLocationService.ACTION_START, service.getAction());
    assertEquals(TOKEN, service.getStringExtra(BackgroundLocationService.EXTRA_TOKEN));
    assertEquals(ENDPOINT, service.getStringExtra(BackgroundLocationService.EXTRA_ENDPOINT));
    assertEquals(expiresAt, service.getLongExtra(BackgroundLocationService.EXTRA_EXPIRES_AT, 0L));
    // The activity finishes once the service is started.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void invalidStartLinksStartNothing() throws Exception {
    shadowOf(Links.app()).grantPermissions(FINE, POST);
    String tooFar = "&expires_at_ms=" + (System.currentTimeMillis() + 8 * 3_600_000L);
    // The links are, in order: a token that is too short, a look-alike host in the endpoint, and
    // an expiry eight hours ahead.
    for (String link : new String[] {
        startLink("too-short"),
        startLink(TOKEN).replace("rides.example/api", "rides.example.evil/api"),
        startLink(TOKEN).replace("&expires_at_ms=" + expiresAt, tooFar)}) {
      assertTrue(link, Links.open(link).isFinishing());
      // getNextStartedService consumes the queue, so each link is checked on its own.
      assertNull(link, shadowOf(Links.app()).getNextStartedService());
    }
  }

  @Test
  public void stopLinkStopsTheShiftAndClearsIt() throws Exception {
    shadowOf(Links.app()).grantPermissions(FINE);
    Intent start = new Intent(Links.app(), BackgroundLocationService.class)
        .setAction(BackgroundLocationService.ACTION_START)
        .putExtra(BackgroundLocationService.EXTRA_TOKEN, TOKEN)
        .putExtra(BackgroundLocationService.EXTRA_ENDPOINT, ENDPOINT)
        .putExtra(BackgroundLocationService.EXTRA_EXPIRES_AT, expiresAt);
    // Starts the service directly with start id 1, which saves the shift in shared preferences.
    ServiceController<BackgroundLocationService> running =
        Robolectric.buildService(BackgroundLocationService.class, start)
        .create().startCommand(0, 1);
    assertEquals(TOKEN, Links.app().getSharedPreferences("taxi_background_location", 0)
        .getString("token", null));

    Links.open("taxiapp://tracking/stop");
    // Passes the intent started by the stop link to the same service instance as start id 2.
    running.withIntent(shadowOf(Links.app()).getNextStartedService()).startCommand(0, 2);

    assertTrue(shadowOf(running.get()).isStoppedBySelf());
    // Stopping clears every saved value, not only the token.
    assertTrue(Links.app().getSharedPreferences("taxi_background_location", 0).getAll().isEmpty());
  }
}
