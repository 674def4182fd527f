/*
 * Handles location deep links in two ways, chosen by the link path. The services path and any
 * unrecognised path open a system settings screen, and `onActivityResult` then relaunches
 * `LauncherActivity` at the return URL. The check and current paths first need a valid request id
 * and location permission. The check path then reports only the permission state. The current path
 * looks for a fresh fix, first from cached fixes and then from live updates with a timeout, and
 * reports it through `finishWithLocation`. The `resultSent` flag makes sure only the first of
 * these reports is sent, whether it comes from the listener, the cache scan, the timeout or an
 * error.
 */
package com.raltero.taxi;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationSettingsActivity extends Activity {
    /**
     * A fix older than 60 s, or with accuracy worse than 250 m, is rejected, and live updates are
     * awaited for at most 15 s.
     */
    private static final long FRESH_LOCATION_MAX_AGE_MS = 60_000L;
    private static final float MAX_ACCEPTED_ACCURACY_M = 250f;
    private static final long LOCATION_WAIT_TIMEOUT_MS = 15_000L;
    /**
     * Both settings launches use this request code, so `onActivityResult` handles them the same
     * way.
     */
    private static final int REQUEST_SETTINGS = 2;

    private String requestId;
    /**
     * This default is kept when `return_to` is missing or has any value other than the three
     * checked in `onCreate`.
     */
    private String returnUrl = "https://rides.example/sistema";
    private boolean useCurrentLocation;
    /**
     * Once true, every later `finishWithLocation` call returns at once, so only one result page is
     * launched.
     */
    private boolean resultSent;
    private LocationManager locationManager;
    /**
     * This field is shared by the cache scan, the listener and the timeout, so the timeout can
     * still report a fix that was already accepted.
     */
    private Location bestLocation;
    private Handler timeoutHandler;

    // Keeps the most accurate fresh fix and reports it right away.
    private final LocationListener locationListener = location -> {
        // Stale or inaccurate updates are ignored, and the request keeps waiting until another
        // update arrives or the timeout fires.
        if (!isFreshLocation(location)) return;
        if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
            bestLocation = location;
        }
        finishWithLocation("success", bestLocation);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // If the link has no data, `returnTarget` is null and none of the branches match.
        String returnTarget = data == null ? null : data.getQueryParameter("return_to");
        if ("passenger".equals(returnTarget)) {
            returnUrl = "https://rides.example/taxi/pasajero";
        } else if ("passenger_account".equals(returnTarget)) {
            returnUrl = "https://rides.example/taxi/mi-cuenta";
        } else if ("driver".equals(returnTarget)) {
            returnUrl = "https://rides.example/taxi/panel";
        }

        if (data != null && "/location/services".equals(data.getPath())) {
            try {
                // If no activity handles the location source screen, the general settings screen
                // is opened instead.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS);
            } catch (ActivityNotFoundException e) {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_SETTINGS);
            }
        } else if (data != null && ("/location/check".equals(data.getPath())
            || "/location/current".equals(data.getPath()))) {
            requestId = data.getQueryParameter("request_id");
            // The id must be 16 to 80 letters, digits or hyphens, so "abc" fails. A failing id
            // finishes the activity with no report and no return page.
            if (requestId == null || !requestId.matches("[a-zA-Z0-9-]{16,80}")) {
                finish();
                return;
            }
            useCurrentLocation = "/location/current".equals(data.getPath());
            if (hasLocationPermission()) {
                if (useCurrentLocation) {
                    requestCurrentLocation();
                } else {
                    reportPermissionStatus();
                }
            } else {
                // Request code 1 is matched in `onRequestPermissionsResult`. Granting either
                // permission is enough for `hasLocationPermission`.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, 1);
            }
        } else {
            // Any other path, or a link with no data, opens this app's details page in settings.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            try {
                startActivityForResult(intent, REQUEST_SETTINGS);
            } catch (ActivityNotFoundException e) {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_SETTINGS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) return;
        // The check path reports granted or denied whatever the user chose. The current path
        // reports "denied" only when neither permission was granted.
        if (!useCurrentLocation) {
            reportPermissionStatus();
            return;
        }
        if (hasLocationPermission()) {
            requestCurrentLocation();
        } else {
            finishWithLocation("denied", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The `resultCode` is ignored, and the return URL is opened with no query parameters
        // added.
        if (requestCode != REQUEST_SETTINGS) return;
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(returnUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending timeout and live updates, so neither can fire after the activity is
        // destroyed.
        if (timeoutHandler != null) timeoutHandler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (RuntimeException ignored) {}
        }
        super.onDestroy();
    }

    private boolean hasLocationPermission() {
        return ContextCompat
            .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat
            .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private boolean isLocationEnabled() {
        try {
            // From API 28 the master location switch decides. Older versions need the GPS or
            // network provider to be enabled. Any runtime error counts as disabled, which
            // `requestCurrentLocation` reports as "disabled".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return locationManager.isLocationEnabled();
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SuppressWarnings("MissingPermission")
    private void requestCurrentLocation() {
        // Kept in a field so that `finishWithLocation` and `onDestroy` can remove the listener.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !isLocationEnabled()) {
            finishWithLocation("disabled", null);
            return;
        }

        // The placeholder view is shown only while a fix is being found.
        TextView loading = new TextView(this);
        loading.setText("Obteniendo tu ubicación…");
        loading.setTextSize(18f);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(36, 36, 36, 36);
        setContentView(loading);

        try {
            // Try cached fixes first; only request live updates if none is usable.
            String[] firstAttemptOrder = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String provider : firstAttemptOrder) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location cached = locationManager.getLastKnownLocation(provider);
                    // The more accurate fix wins whatever order the providers are checked in, and
                    // a tie keeps the earlier one. For example, a GPS fix at 40 m and a network
                    // fix at 30 m give the network fix.
                    if (isFreshLocation(cached) && (bestLocation == null
                        || cached.getAccuracy() < bestLocation.getAccuracy())) {
                        bestLocation = cached;
                    }
                }
            }
            if (bestLocation != null) {
                finishWithLocation("success", bestLocation);
                return;
            }

            // Updates from each enabled provider use a zero minimum time and distance. They arrive
            // on the main looper, the same thread as the timeout, so `bestLocation` and
            // `resultSent` are only touched on one thread.
            String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            boolean requested = false;
            for (String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        locationListener,
                        Looper.getMainLooper()
                    );
                    requested = true;
                }
            }
            // This can happen when the location switch is on but neither the GPS nor the network
            // provider is enabled.
            if (!requested) {
                finishWithLocation("disabled", null);
                return;
            }
            timeoutHandler = new Handler(Looper.getMainLooper());
            // After 15 s the timeout sends "success" if a fix is held, otherwise "unavailable".
            timeoutHandler.postDelayed(() -> {
                finishWithLocation(bestLocation == null ? "unavailable" : "success", bestLocation);
            }, LOCATION_WAIT_TIMEOUT_MS);
        } catch (SecurityException e) {
            finishWithLocation("denied", null);
        } catch (RuntimeException e) {
            finishWithLocation("unavailable", null);
        }
    }

    private void reportPermissionStatus() {
        // The permission state is read when the report is built, and `requestId` lets the web page
        // match the reply to its request.
        Uri uri = Uri.parse(returnUrl)
            .buildUpon()
            .appendQueryParameter("apk_location", hasLocationPermission() ? "granted" : "denied")
            .appendQueryParameter("apk_location_request", requestId)
            .build();
        launchResultPage(uri);
    }

    private void finishWithLocation(String result, Location location) {
        if (resultSent) return;
        resultSent = true;
        // The timeout and updates are stopped before the page launches, so no later callback can
        // run after the result is sent.
        if (timeoutHandler != null) timeoutHandler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (RuntimeException ignored) {}
        }

        Uri.Builder builder = Uri.parse(returnUrl)
            .buildUpon()
            .appendQueryParameter("apk_location", hasLocationPermission() ? "granted" : "denied")
            .appendQueryParameter("apk_location_request", requestId)
            .appendQueryParameter("apk_location_result", result);
        // Coordinates are added only for a success that has a fix. The recorded time is
        // `Location.getTime`, in epoch milliseconds.
        if (location != null && "success".equals(result)) {
            builder.appendQueryParameter("apk_location_latitude", Double.toString(location.getLatitude()))
                .appendQueryParameter("apk_location_longitude", Double.toString(location.getLongitude()))
                .appendQueryParameter("apk_location_accuracy", Float.toString(location.getAccuracy()))
                .appendQueryParameter("apk_location_recorded_at", Long.toString(location.getTime()));
        }
        launchResultPage(builder.build());
    }

    private void launchResultPage(Uri uri) {
        // `FLAG_ACTIVITY_NEW_TASK` is added, and this activity finishes right after the launch.
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // A fix counts only if it is finite, reasonably accurate and recent.
    private static boolean isFreshLocation(Location location) {
        // Accuracy from 0 to 250 m passes, so 250.0 is accepted and 250.1 is rejected. `Math.abs`
        // also accepts timestamps up to 60 s ahead of the device clock.
        return location != null
            && Double.isFinite(location.getLatitude())
            && Double.isFinite(location.getLongitude())
            && location.hasAccuracy()
            && !(location.getAccuracy() < 0)
            && !(location.getAccuracy() > MAX_ACCEPTED_ACCURACY_M)
            && Math.abs(System.currentTimeMillis() - location.getTime()) <= FRESH_LOCATION_MAX_AGE_MS;
    }
}
