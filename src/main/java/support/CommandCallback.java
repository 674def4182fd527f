/*
 * Wraps the browser's callback binder and sends it one call, onExtraCallback, with a command name
 * and a result bundle. The interface token and the transaction itself come from RemoteProxy.
 */
package support;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.RemoteProxy;

/** Proxy of the browser's Trusted Web Activity callback binder. */
public class CommandCallback extends RemoteProxy {
  private static final String DESCRIPTOR =
      "android.support.customtabs.trusted.ITrustedWebActivityCallback";
  /** onExtraCallback(String, Bundle). */
  private static final int TRANSACTION_EXTRA_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 1;

  public CommandCallback(IBinder binder) {
    super(binder, DESCRIPTOR);
  }

  public void deliver(String name, Bundle args) throws RemoteException {
    Parcel data = newRequestParcel();
    data.writeString(name);
    // writeTypedObject writes a presence marker before the bundle, so a null args bundle is also
    // sent.
    data.writeTypedObject(args, 0);
    // The reply returned by transact is recycled without being read.
    transact(TRANSACTION_EXTRA_CALLBACK, data).recycle();
  }
}
