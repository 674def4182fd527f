/*
 * Starts BackgroundLocationService with a fix or with no fix and checks what it posts and which
 * foreground notice it shows. HTTPS requests from the JVM are redirected to a local HTTP server
 * that records each request and answers 401. One test checks the posted fix and the stop on
 * unauthorized, and the other checks the notice titles while waiting for a fix and after location
 * is turned off.
 */
package com.raltero.taxi;

import static com.raltero.taxi.BackgroundLocationActivityTest.ENDPOINT;
import static com.raltero.taxi.BackgroundLocationActivityTest.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationServiceTest {
  /** Method, path, Authorization header and body of each request the local server takes. */
  private static final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
  private static HttpServer server;

  private final ShadowLocationManager location = shadowOf(
      (LocationManager) Links.app().getSystemService(Context.LOCATION_SERVICE));

  /** Plays the rides.example server on this machine: it answers every request with 401. */
  @BeforeClass
  public static void pointRidesExampleHere() throws IOException {
    // Port 0 makes the system pick a free port; the real port is read after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(new String[] {
          exchange.getRequestMethod(),
          exchange.getRequestURI().getPath(),
          exchange.getRequestHeaders().getFirst("Authorization"),
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
      // A length of -1 sends the 401 with no body.
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    server.start();
    int port = server.getAddress().getPort();
    // The factory can be set only once per JVM, so it is installed once per class. getFile keeps
    // both path and query, so every https URL keeps its path and goes to the local port; returning
    // null for other protocols leaves their default handlers in place.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
      }
    });
  }

  @AfterClass
  public static void stopServer() {
    // Stops the server; the stream handler factory stays installed.
    server.stop(0);
  }

  /**
   * Grants fine location, turns on location and the GPS provider, and starts the service with a
   * shift valid for one hour. The service must then run in the foreground under notification id
   * 7301.
   */
  private BackgroundLocationService start() {
    shadowOf(Links.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    location.setLocationEnabled(true);
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Intent start = new Intent(Links.app(), BackgroundLocationService.class)
        .setAction(BackgroundLocationService.ACTION_START)
        .putExtra(BackgroundLocationService.EXTRA_TOKEN, TOKEN)
        .putExtra(BackgroundLocationService.EXTRA_ENDPOINT, ENDPOINT)
        .putExtra(BackgroundLocationService.EXTRA_EXPIRES_AT, System.currentTimeMillis() + 3_600_000L);
    BackgroundLocationService service = Robolectric.buildService(BackgroundLocationService.class, start)
        .create().startCommand(0, 1).get();
    assertEquals(7301, shadowOf(service).getLastForegroundNotificationId());
    return service;
  }

  private String noticeTitle() {
    NotificationManager manager = Links.app().getSystemService(NotificationManager.class);
    // Reads the title of the same notification id 7301 that start() checked.
    return shadowOf(manager).getNotification(7301).extras.getString(Notification.EXTRA_TITLE);
  }

  @Test
  public void postsAFreshFixAndStopsOnUnauthorized() throws Exception {
    // The queue is static and shared by all tests, so requests left over from earlier tests are
    // cleared.
    requests.clear();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(23.1136);
    fix.setLongitude(-82.3666);
    fix.setAccuracy(8f);
    // The fix time is now, so the service treats the fix as fresh and posts it at once.
    fix.setTime(System.currentTimeMillis());
    location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

    BackgroundLocationService service = start();
    // Waits up to 10 seconds for the background post; a timeout returns null and the next line
    // then fails.
    String[] request = requests.poll(10, TimeUnit.SECONDS);
    assertEquals("POST", request[0]);
    assertEquals("/api/taxi/ubicacion-segundo-plano", request[1]);
    assertEquals("Bearer " + TOKEN, request[2]);
    // Coordinates go out with seven decimals and accuracy as a float, e.g. 23.1136 becomes
    // 23.1136000, and recorded_at_ms is the fix time.
    assertEquals(String.format(Locale.US, "{\"latitude\":23.1136000,\"longitude\":-82.3666000,"
        + "\"accuracy\":8.0,\"recorded_at_ms\":%d}", fix.getTime()), request[3]);

    // Polls for up to 200 × 50 ms = 10 s, idling the main looper each time so that work posted
    // after the 401 can run.
    for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(Links.app().getSharedPreferences("taxi_background_location", 0).getAll().isEmpty());
  }

  @Test
  public void noticesWhileWaitingForAFixAndWhenLocationIsOff() {
    start();
    // With no cached fix, the notice shows its waiting title once the posted work has run.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Esperando una señal de ubicación", noticeTitle());

    location.setLocationEnabled(false);
    // Advancing the main looper clock 30 seconds lets the service's periodic check see that
    // location is off and change the title.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("Activa la ubicación para seguir disponible", noticeTitle());
  }
}
