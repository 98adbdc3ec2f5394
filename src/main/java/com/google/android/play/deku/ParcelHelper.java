/*
 * Parcel encoding helpers: typed objects must be read in the order they were written, and
 * enforceNoDataAvail, run after the last argument is read, rejects a parcel with bytes left over.
 */
package com.google.android.play.deku;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/** Typed objects travel as an int 0 for null, or 1 followed by the object. */
public final class ParcelHelper {

  private ParcelHelper() {}

  public static void writeTypedObject(Parcel parcel, Parcelable parcelable) {
    if (parcelable == null) {
      parcel.writeInt(0);
      return;
    }
    parcel.writeInt(1);
    parcelable.writeToParcel(parcel, 0);
  }

  public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
    // Any nonzero marker counts as present, so only 0 reads as null.
    return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
  }

  public static void enforceNoDataAvail(Parcel parcel) {
    int unread = parcel.dataAvail();
    if (unread > 0) {
      throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
    }
  }
}
