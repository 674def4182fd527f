/*
 * Builds an ACTION_VIEW intent for the URI and adds the extras that mark it as a Custom Tab that
 * should open as a Trusted Web Activity. It then starts that intent through the given context.
 */
package twa;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Starts a URI in the browser as a Trusted Web Activity launch. */
public class BrowserLauncher {
  private final Context context;
  private final String browserPackage;
  /**
   * Used as the request code of the session PendingIntent, so launches with different ids get
   * different PendingIntents.
   */
  private final int sessionId;

  public BrowserLauncher(Context context, String browserPackage, int sessionId) {
    this.context = context;
    this.browserPackage = browserPackage;
    this.sessionId = sessionId;
  }

  public void launch(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // A session extra, even with no binder, makes the intent a Custom Tab.
    Bundle session = new Bundle();
    session.putBinder("android.support.customtabs.extra.SESSION", null);
    intent.putExtras(session);
    // The PendingIntent acts as the session id and wraps an empty intent; FLAG_IMMUTABLE is set
    // because current Android requires a mutability flag on every PendingIntent.
    intent.putExtra("android.support.customtabs.extra.SESSION_ID",
        PendingIntent.getActivity(context, sessionId, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    intent.putExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true);
    // With a null package the system picks the handler for the URI, which is usually the default
    // browser.
    if (browserPackage != null) intent.setPackage(browserPackage);
    context.startActivity(intent);
  }
}
