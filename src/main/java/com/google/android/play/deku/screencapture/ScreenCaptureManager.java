/*
 * Mirrors a view into a surface supplied by the controller. The surface and root view are the
 * shared state: configureCapture sets the surface and starts listening, setRootView swaps the view
 * and listens only while a surface is held, onDraw redraws on each draw pass, and stopCapture
 * unregisters and releases. Every change to the listener goes through listen, which always removes
 * before adding, so this object is never registered twice.
 */
package com.google.android.play.deku.screencapture;

import android.app.Application;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Draws the current root view into the controller's surface: one frame when capture is configured
 * or the root view changes, then one each time the root view draws. All state is used on the main
 * thread.
 */
public final class ScreenCaptureManager implements ViewTreeObserver.OnDrawListener {

  private final Application application;

  private View rootView;

  private Surface surface;

  public ScreenCaptureManager(Application application) {
    this.application = application;
  }

  /** Runs on the main thread. The bundle must hold the target surface under "surface". */
  public void configureCapture(Bundle bundle) {
    Surface target = bundle.getParcelable("surface", Surface.class);
    if (target == null) {
      throw new IllegalArgumentException("No surface to capture into.");
    }
    surface = target;
    listen(true);
    drawFrame();
  }

  /** Called on a binder thread, so capture ends on the main thread. */
  public void stopCapture(Bundle bundle) {
    application
        .getMainExecutor()
        .execute(
            () -> {
              // Unregisters before releasing, so no later draw pass tries to lock the released
              // surface.
              listen(false);
              if (surface != null) {
                surface.release();
                surface = null;
              }
            });
  }

  /** Runs on the main thread. Capture follows the new root view. */
  public void setRootView(View view) {
    listen(false);
    rootView = view;
    // Listens on the new view only while a capture is running; with no surface it stays
    // unregistered and drawFrame returns at once.
    listen(surface != null);
    drawFrame();
  }

  @Override
  public void onDraw() {
    try {
      drawFrame();
    } catch (Throwable th) {
      Log.w("ScreenCaptureManager", "Capture frame failed.", th);
    }
  }

  private void listen(boolean on) {
    if (rootView != null) {
      ViewTreeObserver observer = rootView.getViewTreeObserver();
      observer.removeOnDrawListener(this);
      if (on) {
        observer.addOnDrawListener(this);
      }
    }
  }

  private void drawFrame() {
    if (surface == null || rootView == null) {
      return;
    }
    // A null dirty rect locks the whole surface; the canvas is posted in finally so the surface is
    // not left locked if draw throws.
    Canvas canvas = surface.lockCanvas(null);
    try {
      rootView.draw(canvas);
    } finally {
      surface.unlockCanvasAndPost(canvas);
    }
  }
}
