/*
 * Stand-in for the broker service of the other app, which can't be had here. A plain Binder with
 * no local interface, as a remote process looks to the library. It answers getServiceController
 * (transaction 1) by calling the callback's onConnected with the stand-in controller.
 */
package broker;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public final class StandInBroker extends Binder {

  static final String DESCRIPTOR = "com.google.android.play.deku.protocol.IDekuBrokerService";

  private final StandInController controller;

  /** Sent in onConnected as "dekuPlayVersion". */
  private final int playVersion;

  public String packageName;

  public int clientVersion;

  public Bundle bundle;

  public StandInBroker(StandInController controller, int playVersion) {
    this.controller = controller;
    this.playVersion = playVersion;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code != 1) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(DESCRIPTOR);
    controller.callback = data.readStrongBinder();
    packageName = data.readString();
    clientVersion = data.readInt();
    bundle = StandInController.readBundle(data);

    Bundle answer = new Bundle();
    answer.putInt("dekuPlayVersion", playVersion);
    Parcel parcel = controller.obtainCallbackParcel();
    parcel.writeStrongBinder(controller);
    StandInController.writeBundle(parcel, answer);
    controller.sendToCallback(1, parcel);
    return true;
  }
}
