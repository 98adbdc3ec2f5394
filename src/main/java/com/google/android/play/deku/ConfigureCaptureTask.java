/*
 * Runnable that ControllerCallback posts to the manager's main-looper handler, so that a capture
 * configuration is applied off the binder thread.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

public final class ConfigureCaptureTask implements Runnable {

  public final ControllerCallback callback;

  public final Bundle bundle;

  public ConfigureCaptureTask(ControllerCallback controllerCallback, Bundle bundle) {
    this.callback = controllerCallback;
    this.bundle = bundle;
  }

  @Override
  public final void run() {
    try {
      DekuLifecycleManager manager = callback.manager;
      // The task is skipped when no capture manager exists or the device is below API 33.
      // initialize() only creates the capture manager on API 33 and later.
      if (DekuLifecycleManager.getScreenCapture(manager) != null
          && DekuLifecycleManager.supportsCapture()) {
        DekuLifecycleManager.getScreenCapture(manager).configureCapture(bundle);
      }
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onConfigureCapture failed.", th);
      DekuLifecycleManager manager = callback.manager;
      DekuLifecycleManager.getLogger(manager).logFailure("onConfigureCaptureFailure", th);
      manager.reportError(9, th);
    }
  }
}
