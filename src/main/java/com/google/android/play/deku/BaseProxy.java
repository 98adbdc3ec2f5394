/*
 * Sends one-way binder calls: a subclass takes a parcel from obtainParcel, already headed by the
 * interface token, writes its arguments and hands it to transact, which recycles it even if
 * sending throws.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the outgoing proxies. Every call is one-way: the parcel starts with the descriptor and is
 * recycled once sent.
 */
public class BaseProxy implements IInterface {

  private final IBinder remote;

  private final String descriptor;

  protected BaseProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  protected final Parcel obtainParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  protected final void transact(int code, Parcel parcel) throws RemoteException {
    try {
      // One-way, so no reply parcel is passed and the caller does not wait for the remote side.
      remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
    } finally {
      parcel.recycle();
    }
  }
}
