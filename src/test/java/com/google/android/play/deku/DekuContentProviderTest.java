/*
 * Runs the library end to end under Robolectric: startProvider routes the broker bind intent to
 * StandInBroker and creates DekuContentProvider, and each test drives activities, displays and
 * incoming binder calls, then reads back the calls StandInController decoded, the shadow
 * application's bound and unbound connections, and the outcome entries in the package's
 * _deku_logger shared preferences. Asserted codes are the controller's transaction numbers: 1
 * attachWindow, 2 reportError, 3 to 8 created through destroyed, 9 displayChanged.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import broker.StandInBroker;
import broker.StandInController;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;

/** The library run from the provider that Android creates, against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
public class DekuContentProviderTest {

  private Application application;
  private ShadowApplication shadowApplication;
  private StandInController controller;
  private StandInBroker broker;
  private DekuContentProvider provider;

  @Before
  public void startProvider() {
    application = RuntimeEnvironment.getApplication();
    shadowApplication = shadowOf(application);
    controller = new StandInController();
    // Play version 1 is what onConnected carries as dekuPlayVersion; the tests expecting resumed
    // (5) rather than attachWindow (1) rely on it being positive.
    broker = new StandInBroker(controller, 1);
    // Binding this intent, aimed at com.android.vending, is answered with broker's binder, so the
    // library's bind resolves inside this process.
    shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE")
            .setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "Broker"),
        broker);
    // Created last, so its startup already finds the broker registered.
    provider = Robolectric.setupContentProvider(DekuContentProvider.class);
  }

  private static void idle() {
    // Runs everything posted to the main looper, such as stopCapture's main-thread work, before
    // the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ActivityController<Activity> resumeActivity() {
    // setup() drives create, start, post-create, resume and visible; the idle then lets posted
    // work such as the broker connection finish.
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    idle();
    return activity;
  }

  private ControllerCallback callback() {
    // The binder the broker stored is the library's own local object, so it casts straight back to
    // ControllerCallback.
    return (ControllerCallback) controller.callback;
  }

  private ServiceConnection connection() {
    // Assumes exactly one binding; index 0 is the library's broker connection.
    return shadowApplication.getBoundServiceConnections().get(0);
  }

  private String logged(String key) {
    // The outcome log is a shared-preferences file named after the package plus _deku_logger, one
    // string value per key.
    return application
        .getSharedPreferences(application.getPackageName() + "_deku_logger", 0)
        .getString(key, null);
  }

  @Test
  public void start_tracksActivitiesAndRejectsDataCalls() {
    resumeActivity();

    assertEquals(1, shadowApplication.getBoundServiceConnections().size());
    // The resume also connected the controller, which gave the manager a screen capture.
    assertNotNull(DekuLifecycleManager.getScreenCapture(callback().manager));
    Class<UnsupportedOperationException> unsupported = UnsupportedOperationException.class;
    // The provider serves no data: every ContentProvider data method throws, even with null
    // arguments.
    assertThrows(unsupported, () -> provider.query(null, null, null, null, null));
    assertThrows(unsupported, () -> provider.getType(null));
    assertThrows(unsupported, () -> provider.insert(null, null));
    assertThrows(unsupported, () -> provider.delete(null, null, null));
    assertThrows(unsupported, () -> provider.update(null, null, null, null));
  }

  @Test
  public void bind_asksBrokerForControllerAndConnects() {
    resumeActivity();

    assertEquals(application.getPackageName(), broker.packageName);
    assertEquals(7, broker.clientVersion);
    // The play version reaching the manager is the 1 given to StandInBroker in startProvider.
    assertEquals(1, DekuLifecycleManager.getPlayVersion(callback().manager));
    // The binding tests below read this count as the number of binds made, so one resume means one
    // bind.
    assertEquals(1, shadowApplication.getAllStartedServices().size());
  }

  @Test
  public void windowUpdate_sendsResumedWithTokenBoundsAndDensity() {
    ActivityController<Activity> first = resumeActivity();
    Activity activity = first.get();

    StandInController.Call call = controller.calls.get(0);
    // The first call after connecting is 5, resumed, carrying the activity class name and its
    // decor view's window token.
    assertEquals(5, call.code);
    assertEquals(Activity.class.getName(), call.activityName);
    assertSame(activity.getWindow().getDecorView().getWindowToken(), call.windowToken);
    assertEquals(
        activity.getWindowManager().getCurrentWindowMetrics().getBounds(),
        call.bundle.getParcelable("windowBounds", Rect.class));
    // Bounds come from the current window metrics; 160 is Robolectric's default mdpi density.
    assertEquals(160, call.bundle.getInt("densityDpi"));

    // The first activity stops and is destroyed only after the next one has resumed; a reconnect
    // still sends the next one's window.
    first.pause();
    Activity next = resumeActivity().get();
    first.stop().destroy();
    controller.calls.clear();
    Bundle connected = new Bundle();
    connected.putInt("dekuPlayVersion", 1);
    // Simulates a reconnect by calling onConnected directly with a fresh proxy around the
    // controller; exactly one resumed call must follow, for next rather than the destroyed first.
    callback().onConnected(new ServiceControllerProxy(controller), connected);

    assertEquals(Arrays.asList(5), controller.codes());
    assertSame(
        next.getWindow().getDecorView().getWindowToken(), controller.calls.get(0).windowToken);
  }

  @Test
  public void windowUpdate_withoutPositivePlayVersion_attachesWindowWithNameInBundle() {
    Activity activity = resumeActivity().get();
    Bundle versionZero = new Bundle();
    versionZero.putInt("dekuPlayVersion", 0);

    // Both a version of 0 and a bundle with no dekuPlayVersion key must take the older path:
    // attachWindow (1), with the activity name moved into the bundle instead of being a separate
    // argument.
    for (Bundle connected : Arrays.asList(versionZero, new Bundle())) {
      controller.calls.clear();
      callback().onConnected(new ServiceControllerProxy(controller), connected);

      StandInController.Call call = controller.calls.get(0);
      assertEquals(1, call.code);
      assertSame(activity.getWindow().getDecorView().getWindowToken(), call.windowToken);
      assertEquals(Activity.class.getName(), call.bundle.getString("activityName"));
      assertNotNull(call.bundle.getParcelable("windowBounds", Rect.class));
      assertEquals(160, call.bundle.getInt("densityDpi"));
    }
  }

  @Test
  public void lifecycle_forwardedWithClassNameOnceConnected() {
    ActivityController<Activity> first = resumeActivity();
    // The first activity's create and start came before the connection and were dropped.
    assertEquals(Arrays.asList(5), controller.codes());

    // first's pause, stop and destroy give 6, 7, 8; the second activity's create and start give 3,
    // 4, all sent while connected.
    first.pause().stop().destroy();
    Robolectric.buildActivity(Activity.class).create().start();

    assertEquals(Arrays.asList(5, 6, 7, 8, 3, 4), controller.codes());
    for (StandInController.Call call : controller.calls) {
      assertEquals(Activity.class.getName(), call.activityName);
    }
  }

  @Test
  public void displayChange_sentForTrackedDisplayOnly() {
    resumeActivity();
    // A second display changes first, which must send nothing since the tracked activity sits on
    // display 0.
    int otherDisplay = ShadowDisplayManager.addDisplay("w100dp-h200dp");
    ShadowDisplayManager.changeDisplay(otherDisplay, "w200dp-h300dp");
    idle();
    assertEquals(Arrays.asList(5), controller.codes());

    // At the default 160 dpi one dp is one pixel, so the qualifier w400dp-h600dp gives the
    // expected Rect(0, 0, 400, 600).
    ShadowDisplayManager.changeDisplay(0, "w400dp-h600dp");
    idle();

    StandInController.Call call = controller.calls.get(1);
    assertEquals(9, call.code);
    assertEquals(new Rect(0, 0, 400, 600), call.bounds);
    assertEquals(160, call.densityDpi);
  }

  @Test
  public void errorReport_carriesCodeExceptionClassAndStackTrace() throws Exception {
    resumeActivity();

    // A configure bundle without a surface fails in ScreenCaptureManager.
    controller.sendConfigureCapture(Bundle.EMPTY);
    idle();

    // Index 1, after the initial resumed: a reportError with code 9, the exception's class name
    // and a stack trace naming the throwing method.
    StandInController.Call call = controller.calls.get(1);
    assertEquals(2, call.code);
    assertEquals(9, call.errorCode);
    assertEquals(IllegalArgumentException.class.getName(), call.exceptionClass);
    assertTrue(call.stackTrace.contains("ScreenCaptureManager.configureCapture"));
  }

  @Test
  public void controllerError_unbindsWithoutRebind() throws Exception {
    resumeActivity();
    ServiceConnection connection = connection();

    // An onError from the controller makes the library unbind; the later resume must neither bind
    // again nor send anything.
    controller.sendError(3);
    resumeActivity();

    assertTrue(shadowApplication.getUnboundServiceConnections().contains(connection));
    assertTrue(shadowApplication.getBoundServiceConnections().isEmpty());
    assertEquals(1, shadowApplication.getAllStartedServices().size());
    // The second activity's events found no controller.
    assertEquals(Arrays.asList(5), controller.codes());
  }

  @Test
  public void bindingRecovery_disconnectWaitsAndDeadBindingIsBoundAgain() {
    resumeActivity();
    ServiceConnection connection = connection();

    // A plain disconnect leaves the binding in place: no rebind, and no calls while the service is
    // gone.
    connection.onServiceDisconnected(null);
    // This activity's create finds no connected controller, so no created call is sent.
    Robolectric.buildActivity(Activity.class).create();
    assertEquals(Arrays.asList(5), controller.codes());
    assertEquals(1, shadowApplication.getAllStartedServices().size());

    // A dead binding is unbound, logged as unbindSuccess, and bound again on the same connection,
    // raising the bind count to 2 and, once connected, resending the tracked window.
    connection.onBindingDied(null);
    idle();

    assertEquals("Success", logged("unbindSuccess"));
    assertEquals(Arrays.asList(connection), shadowApplication.getBoundServiceConnections());
    assertEquals(2, shadowApplication.getAllStartedServices().size());
    // Connected again: the tracked window is sent to the controller anew.
    assertEquals(Arrays.asList(5, 5), controller.codes());
  }

  /** Binds through the first resume, without letting the broker connect. */
  private ServiceConnection bindWithoutConnecting() throws Exception {
    // Calls onActivityResumed directly on the private dekuLifecycleManager field and skips the
    // looper idle that resumeActivity does, so the bind starts but the broker's connection is not
    // delivered.
    Field field = DekuContentProvider.class.getDeclaredField("dekuLifecycleManager");
    field.setAccessible(true);
    DekuLifecycleManager manager = (DekuLifecycleManager) field.get(provider);
    manager.onActivityResumed(Robolectric.buildActivity(Activity.class).create().get());
    return connection();
  }

  @Test
  public void bindingRecovery_unbindsBeforeRebindingAndStopsAtFiveBinds() throws Exception {
    ServiceConnection connection = bindWithoutConnecting();

    // First death: unbind then rebind, so the same connection is bound again.
    connection.onBindingDied(null);
    assertEquals("Success", logged("unbindSuccess"));
    assertEquals(Arrays.asList(connection), shadowApplication.getBoundServiceConnections());

    // Counting the initial bind, deaths 1 to 4 each rebind and reach five binds; from then on a
    // death only unbinds, so the count stays at 5 and nothing is left bound.
    for (int death = 2; death <= 6; death++) {
      connection.onBindingDied(null);
    }
    assertEquals(5, shadowApplication.getAllStartedServices().size());
    assertTrue(shadowApplication.getBoundServiceConnections().isEmpty());
  }

  @Test
  public void nullBinding_isUnbound() throws Exception {
    ServiceConnection connection = bindWithoutConnecting();

    // A null binding from the service is unbound at once, with no rebind.
    connection.onNullBinding(null);

    assertTrue(shadowApplication.getBoundServiceConnections().isEmpty());
    assertEquals(Arrays.asList(connection), shadowApplication.getUnboundServiceConnections());
  }

  private static void assertFrame(ImageReader reader) {
    // acquireLatestImage returns null when no new frame was queued since the last acquire, so each
    // call proves one more frame; closing returns the image's slot to the reader, whose limit is
    // 2.
    Image image = reader.acquireLatestImage();
    assertNotNull(image);
    image.close();
  }

  @Test
  public void screenCapture_drawsEachResumedRootViewUntilStopped() {
    View rootView = resumeActivity().get().getWindow().getDecorView();
    ImageReader reader = ImageReader.newInstance(320, 470, PixelFormat.RGBA_8888, 2);
    Bundle configure = new Bundle();
    configure.putParcelable("surface", reader.getSurface());

    // Configuring draws one frame at once, before any draw pass.
    callback().onConfigureCapture(configure);
    idle();
    assertFrame(reader);
    // Each draw pass of the listened root view produces another frame.
    rootView.getViewTreeObserver().dispatchOnDraw();
    assertFrame(reader);

    // Resuming another activity moves capture to its decor view and draws a frame immediately.
    View nextRootView = resumeActivity().get().getWindow().getDecorView();
    assertFrame(reader);

    // After stop and idle, neither a draw on the current root view nor a further resume yields a
    // frame, and no error was reported along the way.
    callback().onStopCapture(Bundle.EMPTY);
    idle();
    nextRootView.getViewTreeObserver().dispatchOnDraw();
    resumeActivity();
    assertNull(reader.acquireLatestImage());
    assertFalse(controller.codes().contains(2));
  }

  @Test
  public void outcomeLog_keepsSuccessEntryAndFailureTrace() throws Exception {
    resumeActivity();
    // Makes unbindService throw IllegalArgumentException, so the unbind that onError triggers
    // fails and logs its trace under unbindFailure.
    shadowApplication.setUnbindServiceShouldThrowIllegalArgument(true);

    controller.sendError(4);

    // The earlier successful controller request stays logged next to the error code, stored as a
    // string.
    assertEquals("Success", logged("getDekuServiceControllerSuccess"));
    assertEquals("4", logged("dekuSdkControllerOnError"));
    assertTrue(logged("unbindFailure").startsWith(IllegalArgumentException.class.getName()));
  }

  @Test
  public void incomingCalls_rejectTrailingDataAndWrongTokenAndSkipUnknownCodes() throws Exception {
    resumeActivity();
    IBinder callback = controller.callback;
    String descriptor = "com.google.android.play.deku.protocol.IDekuServiceControllerCallback";

    // An onError call (code 2) with error code 3 and a null-bundle marker 0, followed by an extra
    // int 99 that must be rejected as unread data.
    Parcel trailing = Parcel.obtain();
    trailing.writeInterfaceToken(descriptor);
    trailing.writeInt(3);
    trailing.writeInt(0);
    trailing.writeInt(99);
    Parcel reply = Parcel.obtain();
    // Sent with a reply parcel and without FLAG_ONEWAY, so the failure comes back written into
    // reply, which readException rethrows.
    callback.transact(2, trailing, reply, 0);
    assertThrows(BadParcelableException.class, reply::readException);

    Parcel wrongToken = Parcel.obtain();
    // The same call under a foreign interface token fails the token check with SecurityException.
    wrongToken.writeInterfaceToken("other.Interface");
    wrongToken.writeInt(3);
    wrongToken.writeInt(0);
    reply = Parcel.obtain();
    callback.transact(2, wrongToken, reply, 0);
    assertThrows(SecurityException.class, reply::readException);

    Parcel unknown = Parcel.obtain();
    unknown.writeInterfaceToken(descriptor);
    // Code 5 is outside the callback's four calls, so transact returns false.
    assertFalse(callback.transact(5, unknown, null, 0));
    // Neither error call got through to onError.
    assertNull(logged("dekuSdkControllerOnError"));
  }
}
