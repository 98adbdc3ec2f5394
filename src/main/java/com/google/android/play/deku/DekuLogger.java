/*
 * Records the latest outcome for each event key in the app's private SharedPreferences. Each key
 * holds only its most recent value and is overwritten on every log.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.util.Log;

final class DekuLogger {

  private final String prefsName;

  private final Context context;

  public DekuLogger(Context context) {
    // The file name is the package name plus a fixed suffix.
    this.prefsName = context.getPackageName() + "_deku_logger";
    this.context = context;
  }

  private final void savePreference(String key, String value) {
    try {
      // apply() commits asynchronously, so a log call does not wait for the disk write.
      context
          .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE)
          .edit()
          .putString(key, value)
          .apply();
    } catch (Throwable th) {
      Log.w("DekuLogger", "Failed to log: " + th.getMessage());
    }
  }

  public final void logSuccess(String key) {
    savePreference(key, "Success");
  }

  public final void logEntry(String key, String value) {
    savePreference(key, value);
  }

  public final void logFailure(String key, Throwable throwable) {
    // A failure stores the full stack trace text as the value.
    savePreference(key, Log.getStackTraceString(throwable));
  }
}
