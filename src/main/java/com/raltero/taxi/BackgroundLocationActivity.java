/*
 * Handles deep links that start or stop background location tracking. A stop link sends the stop
 * action straight to the service. A start link first has its token, endpoint and expiry checked.
 * It then passes through a fixed chain: location permission, then notification permission on
 * Android 13 and up, then the system location switch. Only after that chain does it start the
 * foreground service with the saved start intent. Missing location permission, location left off
 * or a failed launch finishes the activity without tracking, and request codes 41, 42 and 43 tie
 * each later callback back to its step.
 */
package com.raltero.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BackgroundLocationActivity extends Activity {
  /**
   * Built in onCreate after validation and kept so that the later permission and settings
   * callbacks can hand it to startTracking.
   */
  private Intent startIntent;

  private void checkLocationSettings() {
    if (isLocationEnabled()) {
      startTracking();
      return;
    }
    try {
      // If no screen handles this intent, the launch throws and the activity finishes; otherwise
      // onActivityResult with code 42 checks location again.
      startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 42);
    } catch (RuntimeException ignored) {
      finish();
    }
  }

  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
      checkLocationSettings();
      return;
    }
    // The answer comes back with code 43, and the chain continues to the settings check whether or
    // not it was granted.
    ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
  }

  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
  }

  private boolean isLocationEnabled() {
    LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (manager == null) return false;
    try {
      // From Android 9 the single location switch is read; older versions count location as on if
      // either the GPS or the network provider is enabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return manager.isLocationEnabled();
      }
      return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private static long parseExpiry(String value) {
    try {
      // A missing or non-numeric value becomes 0, which isValidStartRequest then rejects as
      // already past.
      return Long.parseLong(value == null ? "" : value);
    } catch (NumberFormatException ignored) {
      return 0L;
    }
  }

  private void startTracking() {
    try {
      ContextCompat.startForegroundService(this, startIntent);
    } catch (RuntimeException ignored) {
    }
    finish();
  }

  private static boolean isValidStartRequest(String token, String endpoint, long expiresAt) {
    if (token == null || token.length() < 20 || token.length() > 4096) return false;
    // Example: with now at 1,000,000 ms, an expiry of 1,000,000 fails here, and any expiry above
    // 26,200,000 fails the next check.
    if (expiresAt <= System.currentTimeMillis()) return false;
    // Como máximo 7 horas en el futuro.
    if (expiresAt > System.currentTimeMillis() + 25200000L) return false;
    try {
      Uri uri = Uri.parse(endpoint);
      // Scheme and host compare without regard to case, but the path must match exactly, so a
      // trailing slash fails; a parse error also counts as invalid.
      return "https".equalsIgnoreCase(uri.getScheme())
          && "rides.example".equalsIgnoreCase(uri.getHost())
          && "/api/taxi/ubicacion-segundo-plano".equals(uri.getPath());
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the settings screen launched with code 42 is handled; its result code is ignored and
    // the location switch is read again instead.
    if (requestCode != 42) return;
    if (isLocationEnabled()) {
      startTracking();
    } else {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Uri data = getIntent().getData();
    if (data == null) {
      finish();
      return;
    }

    if ("/stop".equals(data.getPath())) {
      Intent stop = new Intent(this, BackgroundLocationService.class);
      stop.setAction(BackgroundLocationService.ACTION_STOP);
      startService(stop);
      finish();
      return;
    }

    if (!"/start".equals(data.getPath())) {
      finish();
      return;
    }

    String token = data.getQueryParameter("token");
    String endpoint = data.getQueryParameter("endpoint");
    long expiresAt = parseExpiry(data.getQueryParameter("expires_at_ms"));
    if (!isValidStartRequest(token, endpoint, expiresAt)) {
      finish();
      return;
    }

    startIntent = new Intent(this, BackgroundLocationService.class)
        .setAction(BackgroundLocationService.ACTION_START)
        .putExtra(BackgroundLocationService.EXTRA_TOKEN, token)
        .putExtra(BackgroundLocationService.EXTRA_ENDPOINT, endpoint)
        .putExtra(BackgroundLocationService.EXTRA_EXPIRES_AT, expiresAt);

    if (hasLocationPermission()) {
      requestNotificationPermission();
    } else {
      ActivityCompat.requestPermissions(
          this,
          new String[]{
              "android.permission.ACCESS_FINE_LOCATION",
              "android.permission.ACCESS_COARSE_LOCATION"
          },
          41);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission is read again rather than taken from grantResults, so a grant of coarse location
    // alone is enough to continue.
    if (requestCode == 41) {
      if (hasLocationPermission()) {
        requestNotificationPermission();
      } else {
        finish();
      }
      return;
    }
    if (requestCode == 43) {
      checkLocationSettings();
    }
  }
}
