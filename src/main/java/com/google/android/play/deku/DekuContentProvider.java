/*
 * Content provider whose only role is startup. On creation it builds a DekuLifecycleManager for
 * the application context with a DekuLogger and calls initialize(), which registers the lifecycle
 * and display listeners. It serves no data, and each query or change method throws
 * UnsupportedOperationException.
 */
package com.google.android.play.deku;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DekuContentProvider extends ContentProvider {
  private static final String TAG = "DekuContentProvider";
  private DekuLifecycleManager dekuLifecycleManager;

  @Override
  public boolean onCreate() {
    try {
      Context context = getContext();
      // With no context nothing is set up, but onCreate still returns true.
      if (context == null) {
        Log.w(TAG, "context is null");
      } else {
        // The application context is cast to Application because lifecycle callbacks are
        // registered on it. The field keeps a reference to the manager for as long as the provider
        // lives.
        dekuLifecycleManager = new DekuLifecycleManager((Application) context.getApplicationContext(), new DekuLogger(context));
        dekuLifecycleManager.initialize();
      }
    } catch (Throwable e) {
      Log.w(TAG, "onCreate failed.", e);
    }

    return true;
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }
}
