/*
 * Client-side proxy that sends the broker's single call as a binder transaction, writing the
 * arguments in the fixed order the receiving side reads them.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BrokerServiceProxy extends BaseProxy implements IDekuBrokerService {
  BrokerServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.play.deku.protocol.IDekuBrokerService");
  }

  @Override
  public final void getServiceController(
      IDekuServiceControllerCallback callback, String packageName, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    // A null callback is written as a null binder instead of failing.
    parcel.writeStrongBinder(callback == null ? null : callback.asBinder());
    parcel.writeString(packageName);
    // The integer 7 sits between the package name and the bundle, and the receiver expects it in
    // exactly this position.
    parcel.writeInt(7);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(1, parcel);
  }
}
