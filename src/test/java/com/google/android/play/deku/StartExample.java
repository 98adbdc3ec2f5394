/*
 * Runs one scripted session and prints rather than asserts: the broker intent is routed to
 * StandInBroker, the provider is created, an ExampleActivity goes through setup, capture is
 * configured into a SurfaceTexture-backed surface and stopped, display 0 changes size, and the
 * activity is torn down, each step followed by an idle of the main looper. It then lists every
 * call StandInController decoded, through Call.toString, and every entry of the package's
 * _deku_logger preferences.
 */
package com.google.android.play.deku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import broker.StandInBroker;
import broker.StandInController;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * Starts the library as Android would, against the stand-in broker, and prints what the stand-in
 * controller received and the library's outcome log. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  /** The app's own activity. */
  public static class ExampleActivity extends Activity {}

  @Test
  public void start() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    StandInController controller = new StandInController();
    StandInBroker broker = new StandInBroker(controller, 1);
    shadowOf(application)
        .setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE")
                .setPackage("com.android.vending"),
            new ComponentName("com.android.vending", "Broker"),
            broker);

    // Process start: Android creates the provider.
    Robolectric.setupContentProvider(DekuContentProvider.class);

    ActivityController<ExampleActivity> activity =
        Robolectric.buildActivity(ExampleActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println(
        "broker asked by " + broker.packageName + ", client version " + broker.clientVersion);

    Bundle capture = new Bundle();
    // Any surface will do here; frames drawn into it are not inspected.
    capture.putParcelable("surface", new Surface(new SurfaceTexture(0)));
    controller.sendConfigureCapture(capture);
    shadowOf(Looper.getMainLooper()).idle();
    // Stop is sent through the controller like configure, then idled so the main-thread unregister
    // and release run.
    controller.sendStopCapture(Bundle.EMPTY);
    shadowOf(Looper.getMainLooper()).idle();

    // Display 0 changing to 400 by 600 dp should show up as a displayChanged (9) record in the
    // printout.
    ShadowDisplayManager.changeDisplay(0, "w400dp-h600dp");
    shadowOf(Looper.getMainLooper()).idle();
    // Teardown adds paused, stopped and destroyed records to the controller's list.
    activity.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("stand-in controller received:");
    for (StandInController.Call call : controller.calls) {
      System.out.println("  " + call);
    }
    System.out.println("DekuLogger (" + application.getPackageName() + "_deku_logger):");
    Map<String, ?> log =
        application.getSharedPreferences(application.getPackageName() + "_deku_logger", 0).getAll();
    for (Map.Entry<String, ?> entry : log.entrySet()) {
      System.out.println("  " + entry.getKey() + " = " + entry.getValue());
    }
  }
}
