/*
 * Defines a hand-written binder interface with a single call, onResult, which carries a result
 * code and an optional Bundle. ResultReceiverStub is the receiving side: it registers itself under
 * DESCRIPTOR, and onTransact unpacks transaction 1 into onResult. asInterface turns a binder read
 * from a parcel into a ResultCallback. It returns the stub itself when the binder lives in the
 * same process and a ResultReceiverProxy otherwise.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {
  /**
   * Delivers a result code together with optional extra data.
   *
   * @param resultCode The result code.
   * @param resultData The extra data, or {@code null}.
   */
  public abstract void onResult(int resultCode, Bundle resultData);

  public abstract class ResultReceiverStub extends Binder implements ResultCallback {
    private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
    private static final int TRANSACTION_send = 1;

    public ResultReceiverStub() {
      // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find this
      // object again when the binder stays in-process.
      attachInterface(this, DESCRIPTOR);
    }

    public static ResultCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof ResultCallback) {
        return (ResultCallback) iin;
      }
      return new ResultReceiverProxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_send:
          data.enforceInterface(DESCRIPTOR);

          int resultCode = data.readInt();
          Bundle resultData = null;
          // The sender writes an int flag before the Bundle: zero means no Bundle follows and
          // resultData stays null, while any other value means a parcelled Bundle follows.
          if ((0 != data.readInt())) {
            resultData = Bundle.CREATOR.createFromParcel(data);
          }
          this.onResult(resultCode, resultData);
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    private static class ResultReceiverProxy implements ResultCallback {
      private IBinder remote;

      ResultReceiverProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public void onResult(int resultCode, Bundle resultData) {
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
