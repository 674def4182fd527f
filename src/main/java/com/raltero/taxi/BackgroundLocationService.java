/*
 * Foreground service that listens to GPS and network location while a token, endpoint and expiry
 * are valid, and posts each fix as JSON to the endpoint. A start intent stores this config in
 * private preferences, so a restart without an intent loads it again. A stop intent, an expired or
 * invalid config, lost permission or a 401 or 409 reply ends tracking and clears the stored
 * config. A 30-second tick on the main handler checks config, permission and providers again,
 * switches the notification between the normal status and a location warning, and sends the latest
 * fresh fix. Posts run one at a time on a single worker thread.
 */
package com.raltero.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundLocationService extends Service implements LocationListener {
  static final String ACTION_START = "com.raltero.taxi.location.START";
  static final String ACTION_STOP = "com.raltero.taxi.location.STOP";
  static final String EXTRA_TOKEN = "token";
  static final String EXTRA_ENDPOINT = "endpoint";
  static final String EXTRA_EXPIRES_AT = "expires_at";

  private static final int NOTIFICATION_ID = 7301;
  private static final String CHANNEL_ID = "taxi_active_location";
  private static final long TICK_MS = 30000L;
  private static final long MIN_TIME_MS = 5000L;
  /**
   * Together with the next constant this gives the freshness window: a fix stamped from two
   * minutes ahead of now to ten minutes behind it counts as fresh.
   */
  private static final long LOCATION_FRESHNESS_MS = 10 * 60 * 1000L;
  private static final long FUTURE_FIX_TOLERANCE_MS = 2 * 60 * 1000L;
  private static final float MIN_DISTANCE_M = 5f;
  private static final float MAX_ACCURACY_M = 500f;
  private static final String PREFS = "taxi_background_location";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_ENDPOINT = "endpoint";
  private static final String KEY_EXPIRES_AT = "expires_at";
  private static final String PRODUCTION_ENDPOINT_PREFIX =
      "https://rides.example/api/taxi/ubicacion-segundo-plano";

  /**
   * Location callbacks, ticks and the expiry stop all run on the main looper; the worker thread
   * only uses copies taken before execute.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * True while a POST is running; sendLocation drops a new fix rather than queueing it, so no more
   * than one request is in flight.
   */
  private final AtomicBoolean sending = new AtomicBoolean(false);

  private LocationManager locationManager;
  private String token;
  private String endpoint;
  private long expiresAtMs;
  private Location lastLocation;
  /**
   * True while a fresh fix that is accurate enough is held; clearing it goes with showing a
   * warning notice.
   */
  private boolean hasFix;
  /**
   * Provider state seen at the last check, which lets the tick spot a change from off to on.
   */
  private boolean providersEnabled;

  private final Runnable locationTick = new Runnable() {
    @Override
    public void run() {
      // An expired config or revoked permission ends tracking here, and no further tick is posted.
      if (!hasValidConfig()) {
        stopTracking();
        return;
      }
      if (!hasLocationPermission()) {
        stopTracking();
        return;
      }

      boolean enabled = hasEnabledProvider();
      if (!enabled) {
        hasFix = false;
        notifyLocationDisabled();
      } else if (!providersEnabled) {
        restartLocationUpdates();
      }
      providersEnabled = enabled;

      if (lastLocation == null) {
        // With no fix held yet, fall back to the newest cached location from any enabled provider.
        lastLocation = getBestLastLocation();
        hasFix = isFreshLocation(lastLocation);
      }

      // A fix older than ten minutes, or none at all, clears hasFix and shows the waiting notice,
      // so a stale position is not posted.
      if (enabled && (lastLocation == null || !isFreshLocation(lastLocation))) {
        hasFix = false;
        showNotice(
            "Esperando una señal de ubicación",
            "Sal a un lugar abierto y comprueba que la precisión alta esté activa.");
      }

      if (hasFix && enabled) {
        // The fix's own time is sent, so a cached fix sent again on later ticks keeps its original
        // timestamp.
        sendLocation(lastLocation, lastLocation.getTime());
      }
      // Each run that does not stop schedules the next one; stopTracking removes all callbacks,
      // which ends the loop.
      handler.postDelayed(this, TICK_MS);
    }
  };

  private boolean hasEnabledProvider() {
    try {
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private void loadPrefs() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    token = prefs.getString(KEY_TOKEN, null);
    endpoint = prefs.getString(KEY_ENDPOINT, null);
    expiresAtMs = prefs.getLong(KEY_EXPIRES_AT, 0L);
  }

  /**
   * Called from LauncherActivity.onCreate. It sends the stored values as a start intent only when
   * all three are present and the expiry has not passed, and onStartCommand checks them again.
   */
  static void resumeFromPrefs(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    long expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L);
    String storedToken = prefs.getString(KEY_TOKEN, null);
    String storedEndpoint = prefs.getString(KEY_ENDPOINT, null);
    // Example: an expiry of 0, the default when nothing was stored, is at or before now and
    // returns early.
    if (expiresAt <= System.currentTimeMillis() || storedToken == null || storedEndpoint == null) return;
    Intent start = new Intent(context, BackgroundLocationService.class)
        .setAction(ACTION_START)
        .putExtra(EXTRA_TOKEN, storedToken)
        .putExtra(EXTRA_ENDPOINT, storedEndpoint)
        .putExtra(EXTRA_EXPIRES_AT, expiresAt);
    try {
      ContextCompat.startForegroundService(context, start);
    } catch (RuntimeException ignored) {
    }
  }

  private void savePrefs() {
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putString(KEY_TOKEN, token)
        .putString(KEY_ENDPOINT, endpoint)
        .putLong(KEY_EXPIRES_AT, expiresAtMs)
        .apply();
  }

  private void sendLocation(Location location, long capturedAtMs) {
    // compareAndSet claims the single send slot; the finally block of the task releases it.
    if (!hasValidConfig() || !sending.compareAndSet(false, true)) return;
    final double latitude = location.getLatitude();
    final double longitude = location.getLongitude();
    // A negative accuracy is clamped to 0 before formatting.
    final float accuracy = Math.max(0f, location.getAccuracy());
    final String requestToken = token;
    final String requestEndpoint = endpoint;
    executor.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(requestEndpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + requestToken);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ViajesYa/1.9 Android");

        // Locale.US keeps a dot as decimal separator whatever the device locale; an accuracy of
        // 12.34 prints as 12.3 and coordinates keep seven decimals.
        byte[] payload = String.format(
            Locale.US,
            "{\"latitude\":%.7f,\"longitude\":%.7f,\"accuracy\":%.1f,\"recorded_at_ms\":%d}",
            latitude,
            longitude,
            accuracy,
            capturedAtMs).getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(payload);
        }

        int code = connection.getResponseCode();
        // These two codes end tracking, posted back to the main thread; any other code or
        // exception is ignored and a later tick or update retries.
        if (code == 401 || code == 409) {
          handler.post(this::stopTracking);
        }
      } catch (Exception ignored) {
        // Los errores de red se ignoran; el siguiente ciclo vuelve a intentarlo.
      } finally {
        if (connection != null) connection.disconnect();
        // Released even after an exception, so the next send is not blocked.
        sending.set(false);
      }
    });
  }

  private void notifyLocationDisabled() {
    showNotice(
        "Activa la ubicación para seguir disponible",
        "Toca aquí, enciende Ubicación/GPS y vuelve a ViajesYa.");
  }

  private void showNotice(
      String title,
      String text) {
    // Tapping the warning opens the system location settings.
    Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    PendingIntent pending = PendingIntent.getActivity(
        this,
        7303,
        settings,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pending)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_ERROR)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build();
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The notice stays until onLocationChanged or onProviderEnabled posts the foreground
    // notification again.
    if (manager != null) manager.notify(NOTIFICATION_ID, notification);
  }

  private void stopTracking() {
    // Removing all callbacks cancels both the tick loop and the scheduled expiry stop.
    handler.removeCallbacksAndMessages(null);
    if (locationManager != null) {
      try { locationManager.removeUpdates(this); } catch (SecurityException ignored) {}
    }
    // Clearing the stored config stops resumeFromPrefs and a sticky restart from bringing this
    // session back.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    stopForeground(true);
    stopSelf();
  }

  private void restartLocationUpdates() {
    try {
      // Listeners are dropped first; then each provider that is enabled right now is registered
      // again with a five-second, five-metre minimum.
      locationManager.removeUpdates(this);
      providersEnabled = hasEnabledProvider();
      if (!providersEnabled) {
        hasFix = false;
        notifyLocationDisabled();
        return;
      }
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
      }
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
      }
      // The cached location is read again so a fresh fix can be posted at once instead of waiting
      // for an update or a tick.
      lastLocation = getBestLastLocation();
      hasFix = isFreshLocation(lastLocation);
      if (hasFix) {
        sendLocation(lastLocation, lastLocation.getTime());
      }
    } catch (SecurityException ignored) {
      // Losing permission while registering ends tracking.
      stopTracking();
    }
  }

  private Location getBestLastLocation() {
    if (!hasLocationPermission()) return null;
    Location best = null;
    try {
      // Takes the newest cached fix by timestamp across all enabled providers, ignoring accuracy;
      // callers apply isFreshLocation.
      for (String provider : locationManager.getProviders(true)) {
        Location candidate = locationManager.getLastKnownLocation(provider);
        if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
          best = candidate;
        }
      }
    } catch (SecurityException ignored) {}
    return best;
  }

  private Notification buildForegroundNotification() {
    // Tapping the status notification opens the panel page through LauncherActivity.
    Intent panel = new Intent(this, LauncherActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("https://rides.example/taxi/panel"));
    PendingIntent pending = PendingIntent.getActivity(
        this,
        7302,
        panel,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle("ViajesYa está activo")
        .setContentText("Actualizando tu ubicación para mostrarte viajes cercanos.")
        .setContentIntent(pending)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  private void createNotificationChannel() {
    // Notification channels exist only from Android 8; on earlier versions the channel id given to
    // the builder has no effect.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Disponibilidad del taxista",
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Mantiene actualizada la ubicación durante el turno activo.");
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(channel);
  }

  private boolean hasValidConfig() {
    // Example: a 25-character token, an endpoint that begins with the exact prefix and an expiry
    // an hour ahead pass; the prefix check is case-sensitive.
    return token != null
        && token.length() >= 20
        && endpoint != null
        && endpoint.startsWith(PRODUCTION_ENDPOINT_PREFIX)
        && expiresAtMs > System.currentTimeMillis();
  }

  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
  }

  private static boolean isFreshLocation(Location location) {
    // Example: a fix with no accuracy or with 600 m is rejected; one stamped three minutes ahead
    // gives an age of -180000, below -120000, and is rejected too.
    if (location == null || !location.hasAccuracy() || location.getAccuracy() > MAX_ACCURACY_M) {
      return false;
    }
    long age = System.currentTimeMillis() - location.getTime();
    return age >= -FUTURE_FIX_TOLERANCE_MS && age <= LOCATION_FRESHNESS_MS;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createNotificationChannel();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (locationManager != null) {
      try { locationManager.removeUpdates(this); } catch (SecurityException ignored) {}
    }
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    // Only accuracy is checked here, not age; a rejected fix leaves all state unchanged.
    if (location == null || !location.hasAccuracy() || location.getAccuracy() > MAX_ACCURACY_M) return;
    // When no fix was held before, the warning notification is replaced by the normal status one.
    boolean recoveredFix = !hasFix;
    lastLocation = location;
    hasFix = true;
    if (recoveredFix) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) manager.notify(NOTIFICATION_ID, buildForegroundNotification());
    }
    sendLocation(location, location.getTime());
  }

  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {
    providersEnabled = true;
    restartLocationUpdates();
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The normal notification is posted again, replacing any warning, even when
    // restartLocationUpdates found no fresh fix.
    if (manager != null) manager.notify(NOTIFICATION_ID, buildForegroundNotification());
  }

  @Override
  public void onProviderDisabled(String provider) {
    // One provider turning off is ignored while the other stays on.
    if (!hasEnabledProvider()) {
      providersEnabled = false;
      hasFix = false;
      notifyLocationDisabled();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Stop is handled before anything else and clears the stored config.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopTracking();
      return START_NOT_STICKY;
    }
    // A start intent overwrites and stores the config; any other intent, including the null one
    // from a sticky restart, loads the stored config.
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      token = intent.getStringExtra(EXTRA_TOKEN);
      endpoint = intent.getStringExtra(EXTRA_ENDPOINT);
      expiresAtMs = intent.getLongExtra(EXTRA_EXPIRES_AT, 0L);
      savePrefs();
    } else {
      loadPrefs();
    }
    if (!hasValidConfig() || !hasLocationPermission()) {
      stopTracking();
      return START_NOT_STICKY;
    }
    Notification notification = buildForegroundNotification();
    // From Android 10 the location foreground type is passed explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    restartLocationUpdates();
    // Clearing old callbacks before posting means a repeated start leaves one tick loop and one
    // expiry timer.
    handler.removeCallbacksAndMessages(null);
    handler.post(locationTick);
    // Example: an expiry 90 s away schedules the stop after 90000 ms; the delay never drops below
    // one second.
    handler.postDelayed(this::stopTracking, Math.max(1000L, expiresAtMs - System.currentTimeMillis()));
    // A sticky restart arrives with a null intent, which loads the stored config as above.
    return START_STICKY;
  }

  /**
   * Binding is not supported, so the service is driven only by start intents.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
