/*
 * Asks for the location permissions as soon as it is created and reports the outcome through the
 * callback binder in its intent extras. The answer goes back under the command name, so the
 * browser can match it to its request, and the activity finishes after one answer.
 */
package handlers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import support.CommandCallback;

/** Asks for the location permission and returns whether it was granted to the browser. */
public class LocationPermissionActivity extends Activity {
  static final String COMMAND = "checkAndroidLocationPermission";
  static final String EXTRA_CALLBACK = "callback";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The request code 0 is not checked when the result comes back.
    requestPermissions(new String[] {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    }, 0);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean granted = false;
    // The loop ORs the results, so granting only coarse location still counts as granted; an empty
    // results array, as after a cancelled request, leaves false.
    for (int result : grantResults) {
      granted |= result == PackageManager.PERMISSION_GRANTED;
    }
    Bundle answer = new Bundle();
    answer.putBoolean("locationPermissionResult", granted);
    try {
      new CommandCallback(getIntent().getExtras().getBinder(EXTRA_CALLBACK)).deliver(COMMAND, answer);
    } catch (RemoteException e) {
      Log.w("ViajesYaLocation", "Could not return the location permission result", e);
    }
    // Finishes even when delivery failed, so a lost answer does not leave the activity open.
    finish();
  }
}
