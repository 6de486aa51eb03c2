/*
 * Declares a Binder callback with one one-way event, built like AIDL output. A receiver subclasses
 * Stub, whose onTransact checks the interface token and routes the transaction code to
 * onSendToCar. A sender passes an IBinder to asInterface and gets back either the local object or
 * a Proxy that sends the call across processes. Default is a no-op implementation.
 */
package com.beltano.carcast.privileged;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from the shell. The single event carries no data.
 */
public interface IShellListener extends IInterface {
    String DESCRIPTOR = "com.beltano.carcast.privileged.IShellListener";

    void onSendToCar() throws RemoteException;

    abstract class Stub extends Binder implements IShellListener {
        /**
         * Proxy and onTransact must use the same code, so changing it breaks callers that still
         * send the old value.
         */
        static final int TRANSACTION_onSendToCar = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object directly when caller and receiver share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IShellListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process binder yields the Stub itself, so no parceling happens; anything else
            // gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IShellListener) {
                return (IShellListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user-range codes carry a token to check; system codes such as
            // INTERFACE_TRANSACTION do not.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSendToCar:
                    // Nothing is written to reply, because the Proxy sends this call one-way.
                    onSendToCar();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IShellListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSendToCar() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token goes first so that enforceInterface on the receiving side reads it
                    // before anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // oneway: no reply parcel
                    mRemote.transact(Stub.TRANSACTION_onSendToCar, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Runs even if transact throws, so the obtained parcel always goes back to the
                    // pool.
                    _data.recycle();
                }
            }
        }
    }

    class Default implements IShellListener {
        @Override
        public void onSendToCar() throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
