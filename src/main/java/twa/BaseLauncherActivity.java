/*
 * Hands the incoming link, or nothing for a home screen start, to a BrowserLauncher and closes
 * right away. Subclasses change the URI or the browser by overriding the two factory methods that
 * onCreate calls.
 */
package twa;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/** Opens getLaunchUri() in the browser through createLauncher(), then finishes. */
public class BaseLauncherActivity extends Activity {
  /** The intent's data, or null from the home screen. */
  protected Uri getLaunchUri() {
    return getIntent().getData();
  }

  /** A launcher for the default browser. */
  protected BrowserLauncher createLauncher() {
    // The task id becomes the launcher's session id.
    return new BrowserLauncher(this, null, getTaskId());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createLauncher().launch(getLaunchUri());
    // Finishing right after the launch keeps this activity from staying behind the browser.
    finish();
  }
}
