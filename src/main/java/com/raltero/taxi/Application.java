/*
 * Application subclass that runs only the default start-up.
 */
package com.raltero.taxi;

public class Application extends android.app.Application {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
