/*
 * Receives the service controller's callbacks and applies them to the shared DekuLifecycleManager
 * while holding the manager's lock. onConnected stores the controller, marks it ready, records
 * playVersion from the bundle and pushes the current window, so a window seen before the
 * connection is sent at this point. Capture configuration is handed to the main-looper handler,
 * while stopping capture runs directly on the calling thread. An error reported by the controller
 * unbinds the service.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

final class ControllerCallback extends ControllerCallbackStub {
  final DekuLifecycleManager manager;

  ControllerCallback(DekuLifecycleManager manager) {
    super();
    this.manager = Objects.requireNonNull(manager);
  }

  @Override
  public final void onConfigureCapture(Bundle bundle) {
    synchronized (manager) {
      // Only the posting happens under the lock. The task runs later on the main looper without
      // holding the manager.
      DekuLifecycleManager.getHandler(manager).post(new ConfigureCaptureTask(this, bundle));
    }
  }

  @Override
  public final void onStopCapture(Bundle bundle) {
    synchronized (manager) {
      try {
        // This uses the same guard as ConfigureCaptureTask: a capture manager must exist and the
        // device must be on API 33 or later.
        if (DekuLifecycleManager.getScreenCapture(manager) != null
            && DekuLifecycleManager.supportsCapture()) {
          DekuLifecycleManager.getScreenCapture(manager).stopCapture(bundle);
        }
      } catch (Throwable th) {
        Log.w("DekuLifecycleManager", "onStopCapture failed.", th);
        DekuLifecycleManager.getLogger(manager).logFailure("onStopCaptureFailure", th);
        manager.reportError(10, th);
      }
    }
  }

  @Override
  public final void onError(int errorCode) {
    Log.w("DekuLifecycleManager", "Controller returned error " + errorCode);
    DekuLifecycleManager.getLogger(manager)
        .logEntry("dekuSdkControllerOnError", String.valueOf(errorCode));
    // Unbinding clears the controller, so lifecycle events stop being forwarded. No rebind is
    // attempted from here.
    DekuLifecycleManager.unbindInternal(manager);
  }

  @Override
  public final void onConnected(ServiceControllerProxy serviceController, Bundle bundle) {
    synchronized (manager) {
      try {
        // The controller and the ready flag must both be set before notifyWindowUpdate, which
        // sends nothing unless both hold.
        DekuLifecycleManager.setController(manager, serviceController);
        DekuLifecycleManager.markReady(manager);
        // A missing key gives -1, and sendWindowUpdate then falls back to attachWindow. A value
        // such as 3 selects notifyActivityResumed instead.
        DekuLifecycleManager.setPlayVersion(manager, bundle.getInt("dekuPlayVersion", -1));
        DekuLifecycleManager.notifyWindowUpdate(manager);
        Log.d(
            "DekuLifecycleManager",
            String.format(
                "Controller connected (Client version: %d; Play version: %d)",
                7, DekuLifecycleManager.getPlayVersion(manager)));
        DekuLifecycleManager.getLogger(manager).logSuccess("onConnectedSuccess");
      } catch (Throwable th) {
        Log.w("DekuLifecycleManager", "onConnected failed.", th);
        DekuLifecycleManager.getLogger(manager).logFailure("onConnectedFailure", th);
      }
    }
  }
}
