/*
 * Runs LauncherActivity once under Robolectric and reports the first activity launch it records.
 */
package com.raltero.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the home screen does, with -Dlink=URI as the intent's data when
 * given, and prints what it hands to the browser. Run: mvn -q test -Dtest=RunApp [-Dlink=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test
  public void run() {
    // Without -Dlink the property is null, so the intent carries no data, as with a plain icon
    // tap.
    String link = System.getProperty("link");
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setData(link == null ? null : Uri.parse(link));
    // Only create() is driven, so the browser launch must happen during onCreate to be seen.
    Robolectric.buildActivity(LauncherActivity.class, home).create();
    // If no activity was started this returns null, and the prints below throw
    // NullPointerException.
    Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("URI: " + browser.getDataString());
    System.out.println("package: " + browser.getPackage());
  }
}
