/*
 * Handles notification deep links. Depending on the Android version, it either requests the
 * notification permission or opens this app's notification settings. `areNotificationsEnabled`
 * combines three checks: the runtime permission, the app-level switch and the channel importance.
 * The flags set in `onCreate` decide what the permission and settings callbacks do next. For the
 * check path, the final state and request id are sent back to a web page through
 * `LauncherActivity`. Other paths simply finish.
 */
package com.raltero.taxi;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public class NotificationSettingsActivity extends Activity {
    /**
     * Set only for the check path. It decides whether the callbacks report to the web page or just
     * finish.
     */
    private boolean fromNotificationCheck;
    /**
     * `force_settings=1` skips the early report, so settings open even when notifications are
     * already enabled.
     */
    private boolean forceSettings;
    private String requestId;
    private String returnUrl = "https://rides.example/sistema";

    private boolean hasNotificationPermission() {
        return areNotificationsEnabled(this);
    }

    // Enabled means: permission granted, app notifications on, and at least one channel not blocked.
    static boolean areNotificationsEnabled(Context context) {
        // The runtime permission exists only from Android 13. Earlier versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            List<NotificationChannel> channels = manager.getNotificationChannels();
            // With no channels the method falls through to true. Otherwise one channel that is not
            // blocked is enough, so two channels with one blocked give true.
            if (!channels.isEmpty()) {
                for (NotificationChannel channel : channels) {
                    if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        fromNotificationCheck = data != null && "/notifications/check".equals(data.getPath());
        forceSettings = data != null && "1".equals(data.getQueryParameter("force_settings"));
        requestId = data == null ? null : data.getQueryParameter("request_id");
        // Only passenger and passenger_account change the default return URL.
        if (data != null && "passenger".equals(data.getQueryParameter("return_to"))) {
            returnUrl = "https://rides.example/taxi/pasajero";
        } else if (data != null && "passenger_account".equals(
            data.getQueryParameter("return_to"))) {
            returnUrl = "https://rides.example/taxi/mi-cuenta";
        }
        // A valid request id is required only on the check path. Other paths continue with a
        // possibly null id.
        if (fromNotificationCheck && (requestId == null || !requestId.matches("[a-zA-Z0-9-]{16,80}"))) {
            finish();
            return;
        }
        if (hasNotificationPermission() && fromNotificationCheck && !forceSettings) {
            reportNotificationResult();
            return;
        }

        // Below Android 13, or when the permission is already granted, settings open directly.
        // Otherwise the permission is requested with code 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            openNotificationSettings();
        } else {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) return;
        // This check also includes the app switch and the channels. A granted permission whose
        // channels are all blocked therefore still leads to settings.
        if (hasNotificationPermission()) {
            if (fromNotificationCheck) {
                reportNotificationResult();
            } else {
                finish();
            }
        } else {
            openNotificationSettings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is used for every settings launch in `openNotificationSettings`. The state is
        // checked again on return.
        if (requestCode == 2) {
            if (fromNotificationCheck) {
                reportNotificationResult();
            } else {
                finish();
            }
        }
    }

    private void openNotificationSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O this opens the app's notification screen. Older versions open the app
            // details page.
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        try {
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            // If the details page also cannot be opened, the activity reports or finishes without
            // showing settings.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallback.setData(Uri.fromParts("package", getPackageName(), null));
            try {
                startActivityForResult(fallback, 2);
            } catch (ActivityNotFoundException ignored) {
                if (fromNotificationCheck) {
                    reportNotificationResult();
                } else {
                    finish();
                }
            }
        }
    }

    private void reportNotificationResult() {
        // The status reflects the state when the report is built, and the request id is sent as
        // `apk_request`.
        Uri uri = Uri.parse(returnUrl)
            .buildUpon()
            .appendQueryParameter("apk_notifications", hasNotificationPermission() ? "granted" : "denied")
            .appendQueryParameter("apk_request", requestId)
            .build();
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
