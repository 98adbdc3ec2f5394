/*
 * Broker call carrying the callback, package name and a bundle; the answer arrives later through
 * the callback, not as a return value.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The broker service: hands out the controller through the callback's onConnected. */
public interface IDekuBrokerService extends IInterface {

  void getServiceController(
      IDekuServiceControllerCallback callback, String packageName, Bundle bundle)
      throws RemoteException;
}
