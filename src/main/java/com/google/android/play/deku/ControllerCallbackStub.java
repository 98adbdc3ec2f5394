/*
 * Decodes incoming controller-callback transactions by their code and calls the matching handler
 * that ControllerCallback implements. Each case reads its arguments in the sender's order and
 * calls enforceNoDataAvail before it dispatches.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class ControllerCallbackStub extends BaseStub
    implements IDekuServiceControllerCallback {

  protected ControllerCallbackStub() {
    super("com.google.android.play.deku.protocol.IDekuServiceControllerCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel parcel) {
    ServiceControllerProxy serviceControllerProxy = null;
    switch (code) {
      case 1:
        // Code 1 carries the controller binder followed by a bundle of extras.
        IBinder binder = parcel.readStrongBinder();
        if (binder == null) {
          serviceControllerProxy = null;
        } else {
          // A local object of the proxy type is reused. Any other binder, including a remote one,
          // is wrapped in a new ServiceControllerProxy.
          IInterface localInterface =
              binder.queryLocalInterface(
                  "com.google.android.play.deku.protocol.IDekuServiceController");
          if (localInterface instanceof ServiceControllerProxy) {
            serviceControllerProxy = (ServiceControllerProxy) localInterface;
          } else {
            serviceControllerProxy = new ServiceControllerProxy(binder);
          }
        }
        Bundle bundle = ParcelHelper.readTypedObject(parcel, Bundle.CREATOR);
        // Every field is read before enforceNoDataAvail runs, so the order of these reads must
        // stay in step with the sender.
        ParcelHelper.enforceNoDataAvail(parcel);
        onConnected(serviceControllerProxy, bundle);
        return true;
      case 2:
        int errorCode = parcel.readInt();
        // The error bundle is read only to consume it. onError receives just the code.
        ParcelHelper.readTypedObject(parcel, Bundle.CREATOR);
        ParcelHelper.enforceNoDataAvail(parcel);
        onError(errorCode);
        return true;
      case 3:
        Bundle configureBundle = ParcelHelper.readTypedObject(parcel, Bundle.CREATOR);
        ParcelHelper.enforceNoDataAvail(parcel);
        onConfigureCapture(configureBundle);
        return true;
      case 4:
        Bundle stopBundle = ParcelHelper.readTypedObject(parcel, Bundle.CREATOR);
        ParcelHelper.enforceNoDataAvail(parcel);
        onStopCapture(stopBundle);
        return true;
    }
    // An unknown code returns false, which leaves the transaction unhandled here.
    return false;
  }
}
