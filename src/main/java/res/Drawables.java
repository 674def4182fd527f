package res;

/** Drawable ids, as aapt assigns them from src/main/res. */
public abstract class Drawables {
   public static int notificationIcon = com.raltero.taxi.R.drawable.notification_icon;
}
