/*
 * Exposes one binder to the browser and decodes only the extraCommand transaction from it. The
 * arguments are read in the order the browser writes them (name, bundle, callback binder), the
 * command is passed to each registered CommandHandler in turn, and the first non-null bundle
 * becomes the reply. Handlers must be registered before the browser sends commands, or those
 * commands get a null answer.
 */
package twa;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import handlers.CommandHandler;

import support.CommandCallback;

/**
 * The service the browser binds for a Trusted Web Activity. It answers the extra-command
 * transaction through the registered command handlers.
 */
public abstract class BaseDelegationService extends Service {
  private static final String DESCRIPTOR =
      "android.support.customtabs.trusted.ITrustedWebActivityService";
  /** extraCommand(String, Bundle, IBinder). */
  private static final int TRANSACTION_EXTRA_COMMAND = IBinder.FIRST_CALL_TRANSACTION + 8;

  /**
   * Registration order is precedence: handleCommand stops at the first handler that returns a
   * bundle.
   */
  private final List<CommandHandler> handlers = new ArrayList<>();

  private final Binder binder = new Binder() {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Any other transaction code goes to Binder's default handling, which does not run the
      // command handlers.
      if (code != TRANSACTION_EXTRA_COMMAND) return super.onTransact(code, data, reply, flags);
      // Throws SecurityException when the caller's interface token is not this descriptor, before
      // any argument is read.
      data.enforceInterface(DESCRIPTOR);
      String name = data.readString();
      Bundle args = data.readTypedObject(Bundle.CREATOR);
      IBinder callback = data.readStrongBinder();
      Bundle result = handleCommand(name, args, callback == null ? null : new CommandCallback(callback));
      // The caller reads an exception status first and then the typed bundle; a null result is
      // written as an absent marker and read back as null.
      reply.writeNoException();
      reply.writeTypedObject(result, 0);
      return true;
    }
  };

  /**
   * Adds the handler at the end of the list, behind every handler registered before it.
   */
  public void registerCommandHandler(CommandHandler handler) {
    handlers.add(handler);
  }

  /** Returns the first registered handler's answer, or null when no handler takes the command. */
  public Bundle handleCommand(String what, Bundle extras, CommandCallback callback) {
    // For example, with two handlers, where the first returns null for "someOtherCommand" and the
    // second returns a bundle, the second's bundle is returned; if both return null, the method
    // returns null.
    for (CommandHandler handler : handlers) {
      Bundle result = handler.handleCommand(this, what, extras, callback);
      if (result != null) return result;
    }
    return null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
