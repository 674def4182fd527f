/*
 * Plays the browser against the delegation service's binder: it writes an extraCommand parcel by
 * hand and answers callbacks through a local Binder that records each result bundle. The tests
 * cover a permission that is already granted, a permission that must be asked for, and a command
 * no handler takes.
 */
package com.raltero.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
  private static final String COMMAND = "checkAndroidLocationPermission";
  private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Bundle> callbacks = new ArrayList<>();
  /**
   * Checks the callback descriptor and code 2 (FIRST_CALL_TRANSACTION 1 + 1, onExtraCallback),
   * then stores each result bundle in the order it arrives.
   */
  private final Binder callback = new Binder() {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
      data.enforceInterface("android.support.customtabs.trusted.ITrustedWebActivityCallback");
      assertEquals(2, code);
      assertEquals(COMMAND, data.readString());
      callbacks.add(data.readTypedObject(Bundle.CREATOR));
      reply.writeNoException();
      return true;
    }
  };

  /** Sends extraCommand as the browser does and returns the service's answer. */
  private Bundle extraCommand(String name) throws RemoteException {
    // Binds the service under test with the action the browser uses when it binds.
    IBinder service = Robolectric.buildService(DelegationService.class).create().get()
        .onBind(new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE"));
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    // Written in the order the service reads them: interface token, name, bundle, callback binder.
    data.writeInterfaceToken("android.support.customtabs.trusted.ITrustedWebActivityService");
    data.writeString(name);
    data.writeTypedObject(new Bundle(), 0);
    data.writeStrongBinder(callback);
    // Code 9 is FIRST_CALL_TRANSACTION 1 + 8, the extraCommand transaction.
    assertTrue(service.transact(9, data, reply, 0));
    // Rethrows any exception the service wrote before the answer is read.
    reply.readException();
    Bundle answer = reply.readTypedObject(Bundle.CREATOR);
    data.recycle();
    reply.recycle();
    return answer;
  }

  @Test
  public void grantedPermissionIsReportedAtOnce() throws RemoteException {
    shadowOf(app).grantPermissions(FINE);

    assertTrue(extraCommand(COMMAND).getBoolean("success"));
    // The callback is only expected after the main looper has run the work posted during the
    // command.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, callbacks.size());
    assertTrue(callbacks.get(0).getBoolean("locationPermissionResult"));
  }

  @Test
  public void missingPermissionIsAskedForThenReported() throws RemoteException {
    assertTrue(extraCommand(COMMAND).getBoolean("success"));
    // The handler started LocationPermissionActivity; building the activity from that intent keeps
    // the callback binder in its extras.
    Intent request = shadowOf(app).getNextStartedActivity();
    assertEquals("handlers.LocationPermissionActivity", request.getComponent().getClassName());
    Activity activity =
        Robolectric.buildActivity(handlers.LocationPermissionActivity.class, request).create().get();
    assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(app).grantPermissions(FINE);
    // The permission is granted in the shadow first, then the result arrives with request code 0,
    // the code the activity used.
    activity.onRequestPermissionsResult(0, new String[] {FINE},
        new int[] {PackageManager.PERMISSION_GRANTED});

    assertEquals(1, callbacks.size());
    assertTrue(callbacks.get(0).getBoolean("locationPermissionResult"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void unknownCommandIsNotHandled() throws RemoteException {
    // No handler takes this name, so the service writes a null bundle and the answer reads back as
    // null.
    assertNull(extraCommand("someOtherCommand"));
  }
}
