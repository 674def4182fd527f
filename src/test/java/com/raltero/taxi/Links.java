/*
 * Shared test helpers for links: one resolves a link through the manifest as Android would, one
 * runs the LauncherActivity the app started next to get the final browser URI, and one completes a
 * settings round trip before doing the same.
 */
package com.raltero.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Delivers links as Android does, and follows the app back to the browser. */
final class Links {
  /**
   * Only static helpers; no instances.
   */
  private Links() {}

  /** Resolves the link through the manifest's filters and creates the activity that takes it. */
  static Activity open(String link) throws ClassNotFoundException {
    // Links opened from a browser only reach activities whose intent filter includes the BROWSABLE
    // category, so the test adds it too.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // Resolution uses the app's manifest filters; a link no activity accepts gives null here and
    // the test fails.
    ActivityInfo info = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
    intent.setClassName(info.packageName, info.name);
    return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
        .create().get();
  }

  /** Runs the LauncherActivity the app started last and returns the URI it gives the browser. */
  static Uri browserUri() {
    Intent launcher = shadowOf(app()).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
    Robolectric.buildActivity(LauncherActivity.class, launcher).create();
    // Returns the data of the activity intent LauncherActivity started, which is the browser
    // launch.
    return shadowOf(app()).getNextStartedActivity().getData();
  }

  /** Checks the settings screen the activity opened, returns from it and follows the app back. */
  static Uri returnFromSettings(Activity activity, String settingsAction) {
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(settingsAction, settings.getAction());
    // Returns RESULT_CANCELED, so the app has to go back to the browser whatever the settings
    // screen returned.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    return browserUri();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }
}
