/*
 * Wraps a result callback in a Parcelable so it can be sent to another process as a binder and
 * receive result codes back. Writing to a parcel creates a LocalResultReceiver stub on first use.
 * Reading from a parcel wraps the incoming binder through ResultReceiverStub.asInterface. Results
 * reaching the local stub go to onReceiveResult, either posted on handler as a ResultDelivery or
 * called directly. Subclasses override onReceiveResult to act on them.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ParcelableResultReceiver implements Parcelable {

  ResultCallback callback;
  final boolean detached = false;
  final Handler handler = null;

  /**
   * Binder stub owned by the object that first parcels this receiver;
   * ResultReceiverStub.onTransact unpacks incoming transactions into its onResult.
   */
  class LocalResultReceiver extends ResultCallback.ResultReceiverStub {
    @Override
    public void onResult(int resultCode, Bundle resultData) {
      if (handler != null) {
        handler.post(new ResultDelivery(resultCode, resultData));
      } else {
        ParcelableResultReceiver.this.onReceiveResult(resultCode, resultData);
      }
    }
  }

  class ResultDelivery implements Runnable {
    final int resultCode;
    final Bundle resultData;

    ResultDelivery(int resultCode, Bundle resultData) {
      this.resultCode = resultCode;
      this.resultData = resultData;
    }

    public void run() {
      ParcelableResultReceiver.this.onReceiveResult(resultCode, resultData);
    }
  }

  ParcelableResultReceiver(Parcel in) {
    callback = ResultCallback.ResultReceiverStub.asInterface(in.readStrongBinder());
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Synchronized so that two concurrent writes cannot each create their own stub; once callback
    // is set, every later parcel written from this object carries the same binder.
    synchronized (this) {
      if (callback == null) {
        callback = new LocalResultReceiver();
      }

      out.writeStrongBinder(callback.asBinder());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ParcelableResultReceiver> CREATOR =
      new Creator<ParcelableResultReceiver>() {
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
          return new ParcelableResultReceiver(parcel);
        }

        public ParcelableResultReceiver[] newArray(int size) {
          return new ParcelableResultReceiver[size];
        }
      };

  protected void onReceiveResult(int resultCode, Bundle resultData) {
  }
}
