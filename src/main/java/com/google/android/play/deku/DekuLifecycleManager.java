/*
 * Tracks the app's activities and display and mirrors them to a remote service controller. The
 * first resume binds the broker service, and BrokerServiceConnection then obtains a controller
 * through ControllerCallback, which marks it ready and sends the current window. Lifecycle
 * callbacks forward each event once a controller exists. The resumed activity's window token,
 * bounds and density go out through sendWindowUpdate after a runnable posted to the decor view
 * runs. Most methods are synchronized on this instance, which is the lock the connection and
 * callback classes also take. Failures are written to the logger, and many are also reported to
 * the controller with a numeric code.
 */
package com.google.android.play.deku;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import com.google.android.play.deku.screencapture.ScreenCaptureManager;

final class DekuLifecycleManager
    implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {
  private final Application application;

  private final DisplayManager displayManager;

  /**
   * The last activity whose posted decor-view runnable ran. It is cleared in onActivityStopped
   * only when that same activity stops.
   */
  private Activity activity;

  /**
   * Class name from the most recent lifecycle event of any activity, not just the tracked one.
   */
  private String activityName;

  /**
   * Set by ControllerCallback.onConnected and cleared by resetConnection. sendWindowUpdate sends
   * nothing while it is false.
   */
  private boolean controllerReady;

  private final ControllerCallback controllerCallback;

  private final Handler handler;

  /**
   * Token of the tracked activity's decor view, captured inside the posted runnable.
   */
  private IBinder windowToken;

  private IDekuBrokerService brokerService;

  private final ServiceConnection serviceConnection;

  private ServiceControllerProxy controller;

  private ScreenCaptureManager screenCapture;

  /**
   * True after a successful bindService or an onServiceConnected call. unbind() only calls
   * unbindService while it is set.
   */
  private boolean serviceBound;

  private boolean resumed;

  /**
   * Counts bind() calls and is never reset. A value of 0 triggers the first bind on resume, and
   * BrokerServiceConnection stops rebinding once the count reaches 5.
   */
  private int bindAttempts;

  /**
   * Stays -1 until onConnected supplies a value. Any value above 0 selects the
   * notifyActivityResumed path in sendWindowUpdate.
   */
  private int playVersion;

  private final DekuLogger logger;

  DekuLifecycleManager(Application application, DekuLogger dekuLogger) {
    this.controllerCallback = new ControllerCallback(this);
    this.serviceConnection = new BrokerServiceConnection(this);
    this.windowToken = null;
    this.activity = null;
    this.activityName = null;
    this.resumed = false;
    this.brokerService = null;
    this.controller = null;
    this.serviceBound = false;
    this.controllerReady = false;
    this.bindAttempts = 0;
    this.playVersion = -1;

    this.application = application;
    this.logger = dekuLogger;
    // The handler runs on the main looper, so posted capture tasks and display events run on the
    // main thread.
    this.handler = new Handler(Looper.getMainLooper());
    this.displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
  }

  /** Notifies the server of the Activity window. */
  private synchronized void sendWindowUpdate() {
    try {
      // All four conditions must hold, otherwise the call does nothing. onConnected or the posted
      // runnable of the next resume calls it again.
      if (controllerReady
          && controller != null
          && windowToken != null
          && resumed) {
        Rect rect = getWindowBounds();
        int dpi = getDensityDpi();
        // A playVersion above 0 uses notifyActivityResumed with the name as an argument. A value
        // of 0 or -1 falls back to attachWindow with the name inside the bundle.
        if (playVersion > 0) {
          Bundle bundle = new Bundle();
          // Bounds and density are optional keys. A null rect or a dpi of -1 from the getters is
          // left out instead of being sent.
          if (rect != null) {
            bundle.putParcelable("windowBounds", rect);
          }
          if (dpi != -1) {
            bundle.putInt("densityDpi", dpi);
          }
          if (controller != null && windowToken != null) {
            controller.notifyActivityResumed(
                activityName == null ? "" : activityName, windowToken, bundle);
            logger.logSuccess("onActivityResumedSuccess");
          }
        } else {
          Bundle bundle = new Bundle();
          if (activityName != null) {
            bundle.putString("activityName", activityName);
          }
          if (rect != null) {
            bundle.putParcelable("windowBounds", rect);
          }
          if (dpi != -1) {
            bundle.putInt("densityDpi", dpi);
          }
          if (controller != null && windowToken != null) {
            controller.attachWindow(windowToken, bundle);
            logger.logSuccess("onWindowUpdatedSuccess");
          }
        }
      }
    } catch (Throwable th) {
      // The error code follows the same playVersion split as the success path: 3 for
      // notifyActivityResumed and 2 for attachWindow.
      if (playVersion > 0) {
        Log.w("DekuLifecycleManager", "onActivityResumed failed.", th);
        logger.logFailure("onActivityResumedFailure", th);
        reportError(3, th);
      } else {
        Log.w("DekuLifecycleManager", "onWindowUpdated failed.", th);
        logger.logFailure("onWindowUpdatedFailure", th);
        reportError(2, th);
      }
    }
  }

  private synchronized void unbind() {
    try {
      // The serviceBound guard makes a second unbind, or an unbind with no binding, do nothing.
      if (serviceBound) {
        // State is reset and serviceBound is cleared before unbindService. If that call throws,
        // the manager still counts as unbound.
        resetConnection();
        serviceBound = false;
        application.unbindService(serviceConnection);
        logger.logSuccess("unbindSuccess");
      }
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "unbind failed.", th);
      logger.logFailure("unbindFailure", th);
    }
  }

  private static boolean isApi33OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }

  /**
   * These static accessors let BrokerServiceConnection, ControllerCallback and
   * ConfigureCaptureTask reach private state. The plain getters and setters do not lock, so the
   * callers hold the manager's lock where several fields change together.
   */
  static int getBindAttempts(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.bindAttempts;
  }

  static int getPlayVersion(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.playVersion;
  }

  static Application getApplication(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.application;
  }

  static Handler getHandler(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.handler;
  }

  static ControllerCallback getControllerCallback(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.controllerCallback;
  }

  static DekuLogger getLogger(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.logger;
  }

  static IDekuBrokerService getBrokerService(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.brokerService;
  }

  static ScreenCaptureManager getScreenCapture(DekuLifecycleManager dekuLifecycleManager) {
    return dekuLifecycleManager.screenCapture;
  }

  static void setPlayVersion(DekuLifecycleManager dekuLifecycleManager, int playVersion) {
    dekuLifecycleManager.playVersion = playVersion;
  }

  static void setBrokerService(
      DekuLifecycleManager dekuLifecycleManager, IDekuBrokerService iDekuBrokerService) {
    dekuLifecycleManager.brokerService = iDekuBrokerService;
  }

  static void bindService(DekuLifecycleManager dekuLifecycleManager) {
    dekuLifecycleManager.bind();
  }

  static void handleDisconnect(DekuLifecycleManager dekuLifecycleManager) {
    dekuLifecycleManager.resetConnection();
  }

  static void notifyWindowUpdate(DekuLifecycleManager dekuLifecycleManager) {
    dekuLifecycleManager.sendWindowUpdate();
  }

  static void unbindInternal(DekuLifecycleManager dekuLifecycleManager) {
    dekuLifecycleManager.unbind();
  }

  /**
   * Capture support uses the same API 33 check that decides whether initialize() creates the
   * ScreenCaptureManager.
   */
  static boolean supportsCapture() {
    return isApi33OrLater();
  }

  static void markReady(DekuLifecycleManager dekuLifecycleManager) {
    dekuLifecycleManager.controllerReady = true;
  }

  static void markServiceBound(DekuLifecycleManager dekuLifecycleManager) {
    dekuLifecycleManager.serviceBound = true;
  }

  static void setController(
      DekuLifecycleManager dekuLifecycleManager, ServiceControllerProxy serviceControllerProxy) {
    dekuLifecycleManager.controller = serviceControllerProxy;
  }

  /**
   * Returns -1 when no activity is tracked or the lookup throws. Callers treat -1 as unknown.
   */
  private synchronized int getDensityDpi() {
    try {
      if (activity != null) {
        return activity.getResources().getDisplayMetrics().densityDpi;
      }
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "getDensityDpi failed.", th);
      logger.logFailure("getDensityDpiFailure", th);
    }
    return -1;
  }

  /**
   * getDisplay() returns null for a detached decor view. The resulting exception is caught and the
   * method returns -1.
   */
  private synchronized int getDisplayId() {
    try {
      if (activity != null && activity.getWindow() != null) {
        return activity.getWindow().getDecorView().getDisplay().getDisplayId();
      }
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "getDisplayId failed.", th);
      logger.logFailure("getDisplayIdFailure", th);
    }
    return -1;
  }

  /**
   * Returns null when no activity is tracked or the lookup throws.
   */
  private synchronized Rect getWindowBounds() {
    try {
      if (activity != null) {
        return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
      }
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "getWindowBounds failed.", th);
      logger.logFailure("getWindowBoundsFailure", th);
    }
    return null;
  }

  private synchronized void bind() {
    try {
      // The count goes up before binding, so a failed bind also uses up the retry limit checked in
      // BrokerServiceConnection.
      bindAttempts++;
      Intent intent =
          new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE")
              .setPackage("com.android.vending");
      // BIND_AUTO_CREATE starts the service if needed. The intent is restricted to a single
      // package. A successful bind counts as bound, so unbind releases it even if the service
      // never connects.
      serviceBound = application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      // bindSuccess is logged even when bindService returned false. The result is only visible in
      // serviceBound.
      logger.logSuccess("bindSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "bind failed.", th);
      logger.logFailure("bindFailure", th);
    }
  }

  private synchronized void resetConnection() {
    try {
      // Only connection fields are cleared. Activity, window token and resumed state survive, so a
      // new connection can resend the window. The binding itself stays until unbind.
      controllerReady = false;
      brokerService = null;
      controller = null;
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "resetConnection failed.", th);
      logger.logFailure("resetConnectionFailure", th);
    }
  }

  @Override
  public synchronized void onActivityCreated(Activity activity, Bundle bundle) {
    try {
      // The name is recorded before the controller check, so a later window update can use it even
      // before a controller exists.
      activityName = activity.getClass().getName();
      if (controller == null) {
        // Events that arrive before the controller connects are dropped, not queued.
        return;
      }

      controller.notifyActivityCreated(activityName, Bundle.EMPTY);
      logger.logSuccess("onActivityCreatedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onActivityCreated failed.", th);
      logger.logFailure("onActivityCreatedFailure", th);
      reportError(5, th);
    }
  }

  @Override
  public synchronized void onActivityDestroyed(Activity activity) {
    try {
      activityName = activity.getClass().getName();
      // An older activity destroyed after a newly resumed one leaves the resumed state alone.
      if (this.activity == activity) {
        resumed = false;
      }
      if (controller == null) {
        return;
      }

      controller.notifyActivityDestroyed(activityName, Bundle.EMPTY);
      logger.logSuccess("onActivityDestroyedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onActivityDestroyed failed.", th);
      logger.logFailure("onActivityDestroyedFailure", th);
      reportError(8, th);
    }
  }

  @Override
  public synchronized void onActivityPaused(Activity activity) {
    try {
      activityName = activity.getClass().getName();
      // A pause clears resumed for any activity, whereas stop and destroy first check for the
      // tracked activity.
      resumed = false;
      if (controller == null) {
        return;
      }

      controller.notifyActivityPaused(activityName, Bundle.EMPTY);
      logger.logSuccess("onActivityPausedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onActivityPaused failed.", th);
      logger.logFailure("onActivityPausedFailure", th);
      reportError(6, th);
    }
  }

  @Override
  public synchronized void onActivityResumed(
      final Activity activity) {
    try {
      activityName = activity.getClass().getName();
      resumed = true;
      // Only the first resume binds. Every later bind comes from BrokerServiceConnection after a
      // dead binding.
      if (bindAttempts == 0) {
        bind();
      }
      final Window window = activity.getWindow();
      if (window == null) {
        return;
      }

      // Posting to the decor view runs the work on the main thread once the view is attached, when
      // a window token is available.
      window
          .getDecorView()
          .post(
              () -> {
                // The runnable runs later, outside the outer synchronized call, so it takes the
                // lock again before it touches shared state.
                synchronized (this) {
                  try {
                    // The activity becomes tracked only here, so getWindowBounds and getDensityDpi
                    // see it during the sendWindowUpdate call below.
                    DekuLifecycleManager.this.activity = activity;
                    windowToken = window.getDecorView().getWindowToken();
                    sendWindowUpdate();
                    logger.logSuccess("getDecorViewSuccess");
                    try {
                      View rootView = window.getDecorView().getRootView();
                      logger.logSuccess("getRootViewSuccess");
                      // The capture manager exists only on API 33 and later, so older devices skip
                      // passing the root view.
                      if (screenCapture != null) {
                        screenCapture.setRootView(rootView);
                      }
                    } catch (Throwable th) {
                      Log.w("DekuLifecycleManager", "setRootView failed.", th);
                      reportError(11, th);
                    }
                  } catch (Throwable th) {
                    Log.w("DekuLifecycleManager", "getDecorView failed.", th);
                    logger.logFailure("getDecorViewFailure", th);
                    reportError(1, th);
                  }
                }
              });
      // This success is logged when the runnable is queued, before the posted work has run.
      logger.logSuccess("onActivityResumedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onActivityResumed failed.", th);
      logger.logFailure("onActivityResumedFailure", th);
      reportError(3, th);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

  @Override
  public synchronized void onActivityStarted(Activity activity) {
    try {
      activityName = activity.getClass().getName();
      if (controller == null) {
        return;
      }

      controller.notifyActivityStarted(activityName, Bundle.EMPTY);
      logger.logSuccess("onActivityStartedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onActivityStarted failed.", th);
      logger.logFailure("onActivityStartedFailure", th);
      reportError(4, th);
    }
  }

  @Override
  public synchronized void onActivityStopped(Activity activity) {
    try {
      // Cleared only when the stopped activity is the tracked one, so an older activity stopping
      // does not erase a newly resumed one or its resumed state.
      if (this.activity == activity) {
        this.activity = null;
        resumed = false;
      }

      activityName = activity.getClass().getName();
      if (controller == null) {
        return;
      }

      controller.notifyActivityStopped(activityName, Bundle.EMPTY);
      logger.logSuccess("onActivityStoppedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onActivityStopped failed.", th);
      logger.logFailure("onActivityStoppedFailure", th);
      reportError(7, th);
    }
  }

  @Override
  public void onDisplayAdded(int displayId) {}

  @Override
  public synchronized void onDisplayChanged(int displayId) {
    try {
      Rect rect = getWindowBounds();
      int dpi = getDensityDpi();
      // Events for other displays, or with unknown bounds or density, are ignored. For example, a
      // change on display 1 sends nothing while the tracked window is on display 0.
      if (controller == null
          || rect == null
          || dpi == -1
          || displayId != getDisplayId()) {

        return;
      }

      if (controller != null) {
        controller.notifyDisplayChanged(rect, dpi, Bundle.EMPTY);
      }

      logger.logSuccess("onDisplayChangedSuccess");
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "onDisplayChanged failed.", th);
      logger.logFailure("onDisplayChangedFailure", th);
      reportError(12, th);
    }
  }

  @Override
  public void onDisplayRemoved(int displayId) {}

  /**
   * Called from DekuContentProvider.onCreate. It registers the lifecycle callbacks, creates the
   * capture manager on API 33 and later, and listens for display changes on the main-looper
   * handler.
   */
  public final void initialize() {
    try {
      application.registerActivityLifecycleCallbacks(this);
      logger.logSuccess("registerActivityLifecycleCallbacksSuccess");
      if (isApi33OrLater()) {
        screenCapture = new ScreenCaptureManager(application);
      }
      displayManager.registerDisplayListener(this, handler);
    } catch (Throwable th) {
      Log.w("DekuLifecycleManager", "initialize failed.", th);
      if (logger != null) {
        logger.logFailure("registerActivityLifecycleCallbacksFailure", th);
      }
    }
  }

  /**
   * The method copies controller into a local, so the check and the call both use the same
   * reference. With no controller the error is dropped. A failed report only goes to the system
   * log and is not reported again.
   */
  protected final void reportError(int errorCode, Throwable throwable) {
    ServiceControllerProxy currentController = controller;
    if (currentController != null) {
      try {
        currentController.reportError(
            errorCode,
            throwable.getClass().getName(),
            Log.getStackTraceString(throwable),
            Bundle.EMPTY);
      } catch (Throwable th) {
        Log.w(
            "DekuLifecycleManager",
            "Failed to log to server: " + th.getMessage());
      }
    }
  }
}
