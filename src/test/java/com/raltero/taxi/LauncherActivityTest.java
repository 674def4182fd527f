/*
 * Starts LauncherActivity with different intents and inspects the browser intent it sends, or the
 * service it starts. The tests cover a home screen start, a known path when a Custom Tabs browser
 * is installed, and resuming a saved shift only while it is still valid.
 */
package com.raltero.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Creates the activity and returns the activity intent it started last, which is the browser
   * launch.
   */
  private Intent launch(Intent intent) {
    Robolectric.buildActivity(LauncherActivity.class, intent).create();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void homeScreenLaunchOpensAccountCreationInDefaultBrowser() {
    Intent browser = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // No package is set, so the system's default browser handles the link.
    assertNull(browser.getPackage());
    // No permissions are granted in this test, so both launch-time flags are reported as denied.
    assertEquals("https://rides.example/taxi?crear_cuenta=1&apk_client=taxi&apk_version=1.9"
            + "&apk_location_launch=denied&apk_notifications_launch=denied",
        browser.getDataString());
    assertTrue(browser.getBooleanExtra(
        "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
    // The session key is present even though its binder is null, which is what marks the intent as
    // a Custom Tab.
    assertTrue(browser.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
  }

  @Test
  public void knownPathGoesToChromeWhenItOffersCustomTabs() {
    // Registers a service answering the Custom Tabs action so the package manager finds it as a
    // Custom Tabs browser.
    ComponentName chrome = new ComponentName("com.android.chrome", "CustomTabsService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(chrome);
    shadowOf(app.getPackageManager()).addIntentFilterForService(
        chrome, new IntentFilter("android.support.customtabs.action.CustomTabsService"));

    Intent browser = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://rides.example/taxi/panel")));

    assertEquals("com.android.chrome", browser.getPackage());
    assertEquals("/taxi/panel", browser.getData().getPath());
    // The path is kept and the client marker is added as a query parameter.
    assertEquals("taxi", browser.getData().getQueryParameter("apk_client"));
  }

  @Test
  public void launchResumesOnlyAnUnexpiredShift() {
    String endpoint = "https://rides.example/api/taxi/ubicacion-segundo-plano";
    // Saves a shift with a 24-character token that expires in one hour, as the service would save
    // it.
    app.getSharedPreferences("taxi_background_location", 0).edit()
        .putString("token", "t".repeat(24))
        .putString("endpoint", endpoint)
        .putLong("expires_at", System.currentTimeMillis() + 3_600_000L)
        .commit();
    // Starting from the home screen restarts the saved shift with its endpoint and token.
    launch(new Intent(Intent.ACTION_MAIN));
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(BackgroundLocationService.ACTION_START, service.getAction());
    assertEquals(endpoint, service.getStringExtra(BackgroundLocationService.EXTRA_ENDPOINT));
    assertEquals("t".repeat(24), service.getStringExtra(BackgroundLocationService.EXTRA_TOKEN));

    // An expiry one millisecond in the past must no longer restart tracking.
    app.getSharedPreferences("taxi_background_location", 0).edit()
        .putLong("expires_at", System.currentTimeMillis() - 1L)
        .commit();
    launch(new Intent(Intent.ACTION_MAIN));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
