/*
 * Stand-in for the controller of the other app, which can't be had here. A plain Binder that
 * decodes the library's calls (transactions 1-9) into readable records, and sends error (2),
 * configure capture (3) and stop capture (4) to the library's callback.
 */
package broker;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

public final class StandInController extends Binder {

  static final String DESCRIPTOR = "com.google.android.play.deku.protocol.IDekuServiceController";

  static final String CALLBACK_DESCRIPTOR =
      "com.google.android.play.deku.protocol.IDekuServiceControllerCallback";

  private static final String[] NAMES = {
    "", "attachWindow", "reportError", "created", "started", "resumed", "paused", "stopped",
    "destroyed", "displayChanged"
  };

  /** One decoded call from the library. */
  public static final class Call {
    public int code;
    public String activityName;
    public IBinder windowToken;
    public Bundle bundle;
    public Rect bounds;
    public int densityDpi = -1;
    public int errorCode;
    public String exceptionClass;
    public String stackTrace;

    @Override
    public String toString() {
      StringBuilder text = new StringBuilder().append(code).append(' ').append(NAMES[code]);
      if (activityName != null) {
        text.append(" activityName=").append(activityName);
      }
      if (windowToken != null) {
        text.append(" windowToken=").append(windowToken);
      }
      if (bounds != null) {
        text.append(" bounds=").append(bounds).append(" densityDpi=").append(densityDpi);
      }
      if (exceptionClass != null) {
        text.append(" errorCode=").append(errorCode).append(" exception=").append(exceptionClass);
      }
      if (bundle != null) {
        for (String key : bundle.keySet()) {
          text.append(' ').append(key).append('=').append(bundle.get(key));
        }
      }
      return text.toString();
    }
  }

  public final List<Call> calls = new ArrayList<>();

  /** The library's callback, handed over by the broker. */
  public IBinder callback;

  public List<Integer> codes() {
    List<Integer> codes = new ArrayList<>();
    for (Call call : calls) {
      codes.add(call.code);
    }
    return codes;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code < 1 || code > 9) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(DESCRIPTOR);
    Call call = new Call();
    call.code = code;
    if (code == 1) {
      call.windowToken = data.readStrongBinder();
    } else if (code == 2) {
      call.errorCode = data.readInt();
      call.exceptionClass = data.readString();
      call.stackTrace = data.readString();
    } else if (code == 9) {
      call.bounds = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
      call.densityDpi = data.readInt();
    } else {
      call.activityName = data.readString();
      if (code == 5) {
        call.windowToken = data.readStrongBinder();
      }
    }
    call.bundle = readBundle(data);
    calls.add(call);
    return true;
  }

  public void sendError(int errorCode) throws RemoteException {
    Parcel parcel = obtainCallbackParcel();
    parcel.writeInt(errorCode);
    writeBundle(parcel, Bundle.EMPTY);
    sendToCallback(2, parcel);
  }

  public void sendConfigureCapture(Bundle bundle) throws RemoteException {
    Parcel parcel = obtainCallbackParcel();
    writeBundle(parcel, bundle);
    sendToCallback(3, parcel);
  }

  public void sendStopCapture(Bundle bundle) throws RemoteException {
    Parcel parcel = obtainCallbackParcel();
    writeBundle(parcel, bundle);
    sendToCallback(4, parcel);
  }

  Parcel obtainCallbackParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(CALLBACK_DESCRIPTOR);
    return parcel;
  }

  void sendToCallback(int code, Parcel parcel) throws RemoteException {
    try {
      callback.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
    } finally {
      parcel.recycle();
    }
  }

  static Bundle readBundle(Parcel parcel) {
    return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
  }

  static void writeBundle(Parcel parcel, Bundle bundle) {
    parcel.writeInt(1);
    bundle.writeToParcel(parcel, 0);
  }
}
