/*
 * Methods the controller invokes on this process; none returns a value or declares
 * RemoteException, as BaseStub's dispatch gets no reply parcel.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;

/** Calls from the controller: 1 connected, 2 error, 3 configure capture, 4 stop capture. */
public interface IDekuServiceControllerCallback extends IInterface {

  void onConnected(ServiceControllerProxy serviceController, Bundle bundle);

  void onError(int errorCode);

  void onConfigureCapture(Bundle bundle);

  void onStopCapture(Bundle bundle);
}
