/*
 * Converts a raw broker binder into an IDekuBrokerService. It uses the in-process implementation
 * when the binder has one and wraps the binder in a BrokerServiceProxy otherwise.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BrokerServiceStub extends BaseStub implements IDekuBrokerService {

  protected BrokerServiceStub() {
    super("com.google.android.play.deku.protocol.IDekuBrokerService");
  }

  public static IDekuBrokerService asInterface(IBinder iBinder) {
    if (iBinder == null) {
      return null;
    }

    // This descriptor must match the one given to the constructor and to the proxy, or the local
    // lookup finds nothing.
    IInterface localInterface =
        iBinder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuBrokerService");

    return localInterface instanceof IDekuBrokerService
        ? (IDekuBrokerService) localInterface
        : new BrokerServiceProxy(iBinder);
  }
}
