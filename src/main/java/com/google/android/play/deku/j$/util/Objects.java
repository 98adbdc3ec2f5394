package com.google.android.play.deku.j$.util;

/** The one java.util.Objects check the library uses. */
public final class Objects {

  private Objects() {}

  public static <T> T requireNonNull(T object) {
    if (object == null) {
      throw new NullPointerException();
    }
    return object;
  }
}
