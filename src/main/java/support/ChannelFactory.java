package support;

import android.app.NotificationChannel;

/** Builds notification channels; the caller describes and registers them. */
public final class ChannelFactory {
  private ChannelFactory() {}

  public static NotificationChannel create(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
