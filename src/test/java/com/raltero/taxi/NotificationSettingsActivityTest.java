/*
 * Opens the notification permission check link and reads the browser URI the app returns to. The
 * tests cover a permission that is already granted and a denied request that passes through the
 * notification settings.
 */
package com.raltero.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
  private static final String POST = "android.permission.POST_NOTIFICATIONS";
  private static final String CHECK =
      "taxiapp://settings/notifications/check?request_id=req-0123456789abcdef";

  @Test
  public void checkReportsGrantedAtOnce() throws Exception {
    shadowOf(Links.app()).grantPermissions(POST);
    // return_to=passenger decides the return path checked below.
    Links.open(CHECK + "&return_to=passenger");
    Uri opened = Links.browserUri();
    assertEquals("/taxi/pasajero", opened.getPath());
    assertEquals("granted", opened.getQueryParameter("apk_notifications"));
    // Notifications report the request id under apk_request, not the location key.
    assertEquals("req-0123456789abcdef", opened.getQueryParameter("apk_request"));
  }

  @Test
  public void refusedCheckOpensSettingsThenReportsDenied() throws Exception {
    Activity activity = Links.open(CHECK);
    assertEquals(POST, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Denial opens the app notification settings; returning from there reports denied.
    activity.onRequestPermissionsResult(1, new String[] {POST},
        new int[] {PackageManager.PERMISSION_DENIED});

    Uri opened = Links.returnFromSettings(activity, Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    // Without return_to the app goes back to this default path.
    assertEquals("/sistema", opened.getPath());
    assertEquals("denied", opened.getQueryParameter("apk_notifications"));
  }
}
