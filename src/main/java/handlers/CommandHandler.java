/*
 * Routes one browser command to LocationPermissionActivity and hands the activity the browser's
 * callback binder, so the permission answer travels back later while this method returns at once.
 */
package handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import support.CommandCallback;

/**
 * Takes checkAndroidLocationPermission: asks for the location permission in
 * LocationPermissionActivity, which answers the callback. Leaves every other command.
 */
public class CommandHandler {
  public Bundle handleCommand(Context context, String what, Bundle extras, CommandCallback callback) {
    // A null return lets BaseDelegationService offer the command to the next handler; without a
    // callback the activity would have no way to answer.
    if (!LocationPermissionActivity.COMMAND.equals(what) || callback == null) return null;
    Bundle binderExtras = new Bundle();
    binderExtras.putBinder(LocationPermissionActivity.EXTRA_CALLBACK, callback.asBinder());
    // The context here is the delegation service, not an activity, so FLAG_ACTIVITY_NEW_TASK is
    // required to start an activity from it.
    context.startActivity(new Intent(context, LocationPermissionActivity.class)
        .putExtras(binderExtras)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    // "success" only means the activity was started; the permission result comes later through the
    // callback.
    Bundle started = new Bundle();
    started.putBoolean("success", true);
    return started;
  }
}
