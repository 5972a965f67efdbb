/*
 * Wraps an IResultReceiver binder in a Parcelable so that it can be passed through a Parcel.
 * Writing it always puts a binder into the parcel, creating a local stub first if no receiver is
 * set yet. Reading it back turns that binder into the same-process interface when one exists, or
 * into a proxy otherwise.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public IResultReceiver receiver;

    public class LocalReceiverStub extends IResultReceiver.Stub {
    }

    public void send(int resultCode, Bundle resultData) {
        // Does nothing by default.
    }

    public ResultReceiver(Parcel in) {
        IBinder binder = in.readStrongBinder();
        IResultReceiver remote;
        if (binder == null) {
            remote = null;
        } else {
            IInterface local = binder.queryLocalInterface(IResultReceiver.Stub.DESCRIPTOR);
            // A same-process stub answers queryLocalInterface, so it is used directly and calls
            // skip the proxy's parcel round trip.
            remote = local instanceof IResultReceiver ? (IResultReceiver) local : new IResultReceiver.Stub.Proxy(binder);
        }
        this.receiver = remote;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel out, int flags) {
        // The lock keeps two concurrent writers from each creating their own stub, so both write
        // one binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new LocalReceiverStub();
            }
            out.writeStrongBinder(this.receiver.asBinder());
        }
    }

    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {

        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
}
