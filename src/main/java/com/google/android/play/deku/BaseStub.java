/*
 * Receives binder calls for one interface: the constructor registers this object under the
 * descriptor, and onTransact checks the interface token of call-range codes before handing the
 * parcel to the subclass's dispatchTransaction, whose boolean becomes the transaction's result.
 */
package com.google.android.play.deku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the incoming stubs. Call transactions must carry the descriptor's interface token and go
 * to dispatchTransaction; all other codes are left to Binder.
 */
public abstract class BaseStub extends Binder implements IInterface {

  private final String descriptor;

  protected BaseStub(String descriptor) {
    this.descriptor = descriptor;
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
      return super.onTransact(code, data, reply, flags);
    }
    // A parcel headed by another token makes enforceInterface throw SecurityException, so dispatch
    // never runs for it.
    data.enforceInterface(descriptor);
    return dispatchTransaction(code, data);
  }

  protected abstract boolean dispatchTransaction(int code, Parcel data);
}
