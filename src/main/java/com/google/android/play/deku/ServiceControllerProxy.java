/*
 * Client-side proxy for the remote service controller. Each method obtains a parcel, writes its
 * arguments in a fixed order and sends them with its own transaction code through transact.
 * DekuLifecycleManager calls these methods from its lifecycle, display and error paths, and
 * ControllerCallbackStub builds instances from the binder delivered with code 1.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceControllerProxy extends BaseProxy implements IInterface {
  ServiceControllerProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.play.deku.protocol.IDekuServiceController");
  }

  /**
   * Sent with code 2. It carries the numeric error code, the throwable's class name and its stack
   * trace string, in that order.
   */
  public final void reportError(int errorCode, String className, String stackTrace, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeInt(errorCode);
    parcel.writeString(className);
    parcel.writeString(stackTrace);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(2, parcel);
  }

  /**
   * The simple lifecycle methods share one layout, activity name then bundle, and differ only in
   * their code: created 3, started 4, paused 6, stopped 7 and destroyed 8. Changing a code or the
   * write order breaks the receiver.
   */
  public final void notifyActivityCreated(String activityName, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(3, parcel);
  }

  public final void notifyActivityDestroyed(String activityName, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(8, parcel);
  }

  public final void notifyActivityPaused(String activityName, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(6, parcel);
  }

  /**
   * Code 5 adds the window token as a binder between the name and the bundle. DekuLifecycleManager
   * uses this path when playVersion is above 0.
   */
  public final void notifyActivityResumed(String activityName, IBinder windowToken, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    parcel.writeStrongBinder(windowToken);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(5, parcel);
  }

  public final void notifyActivityStarted(String activityName, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(4, parcel);
  }

  public final void notifyActivityStopped(String activityName, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeString(activityName);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(7, parcel);
  }

  /**
   * Code 9 writes the bounds as a typed object, then the density as a plain int, then the bundle.
   */
  public final void notifyDisplayChanged(Rect rect, int densityDpi, Bundle bundle)
      throws RemoteException {
    Parcel parcel = obtainParcel();
    ParcelHelper.writeTypedObject(parcel, rect);
    parcel.writeInt(densityDpi);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(9, parcel);
  }

  /**
   * Code 1 carries no name argument. DekuLifecycleManager puts the name inside the bundle on this
   * path, which it uses when playVersion is 0 or below.
   */
  public final void attachWindow(IBinder windowToken, Bundle bundle) throws RemoteException {
    Parcel parcel = obtainParcel();
    parcel.writeStrongBinder(windowToken);
    ParcelHelper.writeTypedObject(parcel, bundle);
    transact(1, parcel);
  }
}
