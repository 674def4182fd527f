/*
 * Base for Binder client proxies. A subclass gets a request from newRequestParcel, which already
 * holds the interface token, and passes it to transact, which sends it over the wrapped binder.
 * transact recycles the request on every path, and it returns the reply only on success, so the
 * caller must recycle that reply.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
  private final IBinder binder;
  private final String descriptor;

  protected RemoteProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  protected final Parcel transact(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(code, data, reply, 0);
      // readException rethrows an error written by the remote side, so a failed call reaches the
      // catch below and its reply is recycled instead of returned.
      reply.readException();
    } catch (RemoteException | RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  /** Devuelve un Parcel nuevo con el token de interfaz ya escrito. */
  protected final Parcel newRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }
}
