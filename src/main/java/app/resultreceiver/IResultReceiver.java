/*
 * Defines the binder contract for a result receiver: one one-way call, send, carrying an int code
 * and an optional Bundle. Proxy is the calling side. It writes the interface token, the code, a 0
 * or 1 presence flag and then the Bundle, and transacts with FLAG_ONEWAY so the caller does not
 * wait. Stub is the receiving side. Its onTransact reads that same layout back in the same order
 * and calls send. Both sides must agree on DESCRIPTOR and TRANSACTION_CODE.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a ResultReceiver: one one-way call carrying a result code and a Bundle.
 */
public interface IResultReceiver extends IInterface {

    void send(int resultCode, Bundle resultData) throws RemoteException;

    /**
     * The local side. It registers itself under DESCRIPTOR, so a binder read back in the same
     * process gives this object from queryLocalInterface.
     */
    class Stub extends Binder implements IResultReceiver {
        /**
         * Proxy writes this string as the interface token and onTransact checks it. Both sides
         * must use the same string.
         */
        static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
        /**
         * This is the only call code. Any other code falls through to Binder's default handling.
         */
        static final int TRANSACTION_CODE = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface(DESCRIPTOR) return this
            // object within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void send(int resultCode, Bundle resultData) {
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than send, such as Binder's own housekeeping transactions, are left to
            // the superclass.
            if (code != TRANSACTION_CODE) {
                return super.onTransact(code, data, reply, flags);
            }
            // This throws when the parcel's token differs from DESCRIPTOR, so a parcel meant for
            // another interface is never read.
            data.enforceInterface(DESCRIPTOR);
            int resultCode = data.readInt();
            // A nonzero flag means a Bundle follows. These reads must mirror the order of
            // Proxy.send's writes.
            Bundle resultData = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            send(resultCode, resultData);
            // True reports the code as handled. Nothing is written to reply because the call is
            // one-way.
            return true;
        }

        /**
         * The remote side: forwards send to a binder of another process.
         */
        static class Proxy implements IResultReceiver {
            private final IBinder remote;

            /**
             * This binder belongs to the receiving side, normally in another process.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void send(int resultCode, Bundle resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    // The flag 1 is written before the Bundle and 0 stands for null, which is what
                    // Stub.onTransact expects.
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With a null reply and FLAG_ONEWAY, transact returns without waiting for the
                    // receiver's send to run.
                    remote.transact(TRANSACTION_CODE, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
