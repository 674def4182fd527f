/*
 * Launcher that limits every start URI to an allowed set of paths on the app's own https host,
 * falling back to the account-creation page. It then tags the URI with client, version and the
 * current location and notification permission states. It prefers Chrome when that package offers
 * a Custom Tabs service, and on creation asks the location service to resume a stored session that
 * has not expired.
 */
package com.raltero.taxi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import twa.BaseLauncherActivity;
import twa.BrowserLauncher;

public class LauncherActivity extends BaseLauncherActivity {
  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
        == android.content.pm.PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  private static final Uri createAccountUri =
      Uri.parse("https://rides.example/taxi?crear_cuenta=1");

  /**
   * Most paths must match exactly; the startsWith checks also admit deeper paths, so
   * /perfil/ajustes passes and /taxi/otro does not.
   */
  private static boolean isAppPath(String path) {
    return "/taxi".equals(path)
        || "/taxi/panel".equals(path)
        || "/taxi/mis-viajes".equals(path)
        || "/taxi/mensajes".equals(path)
        || "/taxi/pasajero".equals(path)
        || path.startsWith("/taxi/pasajero/")
        || "/sistema".equals(path)
        || "/perfil".equals(path)
        || path.startsWith("/perfil/")
        || "/iniciar-sesion".equals(path)
        || "/registro".equals(path)
        || path.startsWith("/registro/")
        || "/recuperar-contrasena".equals(path)
        || path.startsWith("/restablecer-contrasena/")
        || "/cambiar-contrasena".equals(path)
        || "/politica-de-privacidad".equals(path);
  }

  /** Mantiene el Launcher estrictamente dentro del dominio canónico de la app. */
  static Uri sanitizeUri(Uri uri) {
    if (
        uri == null
            || !"https".equalsIgnoreCase(uri.getScheme())
            || !"rides.example".equalsIgnoreCase(uri.getHost())) {
      // A null URI, another scheme or another host is replaced rather than rejected, so the launch
      // always opens a page on the app's host.
      return createAccountUri;
    }
    String path = uri.getPath();
    if (path == null || !isAppPath(path)) return createAccountUri;
    return uri;
  }

  @Override
  protected BrowserLauncher createLauncher() {
    Intent customTabService =
        new Intent("android.support.customtabs.action.CustomTabsService");
    customTabService.setPackage("com.android.chrome");
    boolean hasChrome =
        getPackageManager().resolveService(customTabService, 0) != null;

    // Usa Chrome si ofrece el servicio de Custom Tabs; si no, el lanzador por defecto.
    return hasChrome
        ? new BrowserLauncher(this, "com.android.chrome", getTaskId())
        : super.createLauncher();
  }

  @Override
  protected Uri getLaunchUri() {
    // The query parameters are added after sanitizing, so the fallback URI carries them too; both
    // permission states are read at each launch.
    return sanitizeUri(super.getLaunchUri()).buildUpon()
        .appendQueryParameter("apk_client", "taxi")
        .appendQueryParameter("apk_version", "1.9")
        .appendQueryParameter("apk_location_launch", hasLocationPermission() ? "granted" : "denied")
        .appendQueryParameter("apk_notifications_launch",
            NotificationSettingsActivity.areNotificationsEnabled(this) ? "granted" : "denied")
        .build();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Reanuda el turno guardado si aún no ha vencido.
    BackgroundLocationService.resumeFromPrefs(this);
  }
}
