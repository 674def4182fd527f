/*
 * Delegation service that registers CommandHandler when created and short-cuts one command. If the
 * location-permission check arrives with a callback and location is already granted, it returns
 * success at once and posts a granted result to the callback. Every other command goes to the base
 * class.
 */
package com.raltero.taxi;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import handlers.CommandHandler;

import twa.BaseDelegationService;

import support.CommandCallback;

public class DelegationService extends BaseDelegationService {
  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public Bundle handleCommand(String what, Bundle extras, CommandCallback callback) {
    // Si el permiso de ubicación ya está concedido, se responde directamente
    // en el hilo principal sin volver a pedirlo.
    if ("checkAndroidLocationPermission".equals(what) && callback != null && hasLocationPermission()) {
      final Bundle granted = new Bundle();
      granted.putBoolean("locationPermissionResult", true);
      // The callback is posted rather than called inline, so the success bundle returns before the
      // grant is delivered; a failed delivery is only logged.
      new Handler(Looper.getMainLooper()).post(() -> {
        try {
          callback.deliver("checkAndroidLocationPermission", granted);
        } catch (RemoteException e) {
          Log.w("ViajesYaLocation", "Could not return the existing location grant", e);
        }
      });
      Bundle delivered = new Bundle();
      delivered.putBoolean("success", true);
      return delivered;
    }
    return super.handleCommand(what, extras, callback);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    registerCommandHandler(new CommandHandler());
  }
}
