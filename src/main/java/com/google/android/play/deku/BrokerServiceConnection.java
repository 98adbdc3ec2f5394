/*
 * Receives the platform's binding callbacks for the broker service and turns them into state
 * changes on the shared DekuLifecycleManager through its static accessors. The callbacks that
 * touch several fields lock on the manager, which is the same monitor its synchronized methods
 * use. On connect it stores the broker and asks it for a service controller, passing the manager's
 * ControllerCallback so that the controller arrives there later. A binding that dies is unbound
 * and then rebound, up to a fixed limit.
 */
package com.google.android.play.deku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

final class BrokerServiceConnection implements ServiceConnection {

  final DekuLifecycleManager manager;

  BrokerServiceConnection(DekuLifecycleManager manager) {
    this.manager = Objects.requireNonNull(manager);
  }

  @Override
  public final void onBindingDied(ComponentName componentName) {
    synchronized (manager) {
      try {
        // Unbinding first clears the connection fields and releases the dead binding, so the
        // rebind below starts from the unbound state.
        DekuLifecycleManager.unbindInternal(manager);
        // bind() increments bindAttempts before it binds, so the first bind from onActivityResumed
        // already counts as 1. After four dead bindings the count reaches 5 and no further rebind
        // happens, which allows five binds in all.
        if (DekuLifecycleManager.getBindAttempts(manager) < 5) {
          DekuLifecycleManager.bindService(manager);
          return;
        }

        Log.w("DekuLifecycleManager", "Bind attempts exceeded, not rebinding.");
        DekuLifecycleManager.getLogger(manager)
            .logEntry("onBindingDiedBindAttemptsExceeded", "Bind attempts exceeded.");
      } catch (Throwable th) {
        Log.w("DekuLifecycleManager", "onBindingDied failed.", th);
        DekuLifecycleManager.getLogger(manager).logFailure("onBindingDiedFailure", th);
      }
    }
  }

  @Override
  public final void onNullBinding(ComponentName componentName) {
    // This only unbinds. No rebind is tried when the service returns a null binder.
    DekuLifecycleManager.unbindInternal(manager);
  }

  @Override
  public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    synchronized (manager) {
      try {
        // Setting serviceBound here keeps unbind() able to release this binding even if bind()
        // recorded false.
        DekuLifecycleManager.markServiceBound(manager);
        // asInterface returns null for a null binder, and the check below logs that case.
        IDekuBrokerService brokerService = BrokerServiceStub.asInterface(iBinder);
        DekuLifecycleManager.setBrokerService(manager, brokerService);
        if (DekuLifecycleManager.getBrokerService(manager) == null) {
          Log.w("DekuLifecycleManager", "Null service returned.");
          DekuLifecycleManager.getLogger(manager)
              .logEntry("onServiceConnectedNullService", "Null service returned.");
          return;
        }
        // No controller is returned from this call. It arrives later through
        // ControllerCallback.onConnected.
        DekuLifecycleManager.getBrokerService(manager)
            .getServiceController(
                DekuLifecycleManager.getControllerCallback(manager),
                DekuLifecycleManager.getApplication(manager).getPackageName(),
                Bundle.EMPTY);
        DekuLifecycleManager.getLogger(manager).logSuccess("getDekuServiceControllerSuccess");
      } catch (Throwable th) {
        Log.w("DekuLifecycleManager", "onServiceConnected failed.", th);
        DekuLifecycleManager.getLogger(manager).logFailure("onServiceConnectedFailure", th);
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentName) {
    // Only the connection fields are cleared here. The binding itself is kept.
    DekuLifecycleManager.handleDisconnect(manager);
  }
}
