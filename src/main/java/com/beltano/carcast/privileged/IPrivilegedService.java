/*
 * Declares the shell-privileged service that ShellMain hands to the app, built like AIDL output
 * in the same way as IShellListener: Stub routes transaction codes to the methods and Proxy sends
 * them across processes.
 */
package com.beltano.carcast.privileged;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * Commands that need the shell uid: running shell commands, injecting input, owning virtual
 * displays and capturing audio.
 */
public interface IPrivilegedService extends IInterface {
    /**
     * Each proxy call writes this token first and onTransact checks it with enforceInterface, so
     * both processes must use the same string.
     */
    String DESCRIPTOR = "com.beltano.carcast.privileged.IPrivilegedService";

    String run(String[] command) throws RemoteException;

    void reset() throws RemoteException;

    void setListener(IShellListener listener) throws RemoteException;

    void injectMotion(MotionEvent event, int displayId) throws RemoteException;

    void injectKey(KeyEvent event, int displayId) throws RemoteException;

    int createDisplay(String name, int width, int height, int densityDpi, Surface surface) throws RemoteException;

    void updateDisplay(int displayId, int width, int height, int densityDpi, Surface surface) throws RemoteException;

    void releaseDisplay(int displayId) throws RemoteException;

    ParcelFileDescriptor startAudio(int sampleRate) throws RemoteException;

    void stopAudio() throws RemoteException;

    String codePath() throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements IPrivilegedService {
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION; Proxy and onTransact share these
         * constants, and the range check in onTransact relies on run being the lowest and destroy
         * the highest.
         */
        static final int TRANSACTION_run = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_injectMotion = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_injectKey = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_createDisplay = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_updateDisplay = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_releaseDisplay = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_startAudio = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_stopAudio = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_codePath = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 11;

        /**
         * Attaching the descriptor lets queryLocalInterface return this object when the caller
         * lives in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals each call.
         */
        public static IPrivilegedService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrivilegedService) {
                return (IPrivilegedService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface query with the descriptor alone, without a
            // no-exception header.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes that do not belong to this interface fall back to Binder's default handling.
            if (code < TRANSACTION_run || code > TRANSACTION_destroy) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose interface token differs from DESCRIPTOR before any argument
            // is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // Calls with a result write the no-exception header and the value, then return at
                // once; void calls break to the shared header at the end.
                case TRANSACTION_run:
                    String out = run(data.createStringArray());
                    reply.writeNoException();
                    reply.writeString(out);
                    return true;
                case TRANSACTION_reset:
                    reset();
                    break;
                case TRANSACTION_setListener:
                    // A null binder sent by Proxy becomes a null listener here.
                    setListener(IShellListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_injectMotion:
                    // The event is read before the display id because Proxy writes them in that
                    // order.
                    injectMotion(MotionEvent.CREATOR.createFromParcel(data), data.readInt());
                    break;
                case TRANSACTION_injectKey:
                    injectKey(KeyEvent.CREATOR.createFromParcel(data), data.readInt());
                    break;
                case TRANSACTION_createDisplay:
                    // Java evaluates arguments left to right, so the reads follow Proxy's write
                    // order: name, width, height, density, then the surface.
                    int id = createDisplay(data.readString(), data.readInt(), data.readInt(), data.readInt(),
                            Surface.CREATOR.createFromParcel(data));
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                case TRANSACTION_updateDisplay:
                    // The same order holds here: display id, width, height, density, surface.
                    updateDisplay(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            Surface.CREATOR.createFromParcel(data));
                    break;
                case TRANSACTION_releaseDisplay:
                    releaseDisplay(data.readInt());
                    break;
                case TRANSACTION_startAudio:
                    ParcelFileDescriptor pfd = startAudio(data.readInt());
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE closes this side's descriptor once it is
                    // written, so the pipe end lives on in the caller.
                    pfd.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_stopAudio:
                    stopAudio();
                    break;
                case TRANSACTION_codePath:
                    String path = codePath();
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                // Every code in range except destroy has its own case, so only destroy reaches
                // default.
                default:
                    destroy();
                    break;
            }
            // Void calls end here with the header that Proxy's readException consumes.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IPrivilegedService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Writes the token and the arguments, sends the call and returns the checked reply. */
            private Parcel call(int code, java.util.function.Consumer<Parcel> args) throws RemoteException {
                // Both parcels come from the pool; data is recycled in every case, while on
                // success the reply passes to the caller, who must recycle it.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.accept(data);
                    // Flag 0 makes a blocking two-way call that waits for onTransact's reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; on success the
                    // read position sits at the first result value.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void send(int code, java.util.function.Consumer<Parcel> args) throws RemoteException {
                // For calls without a result, the reply is only checked for an exception and then
                // recycled.
                call(code, args).recycle();
            }

            @Override
            public String run(String[] command) throws RemoteException {
                // The reply is recycled in finally even when reading the string throws.
                Parcel reply = call(Stub.TRANSACTION_run, p -> p.writeStringArray(command));
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                send(Stub.TRANSACTION_reset, p -> { });
            }

            @Override
            public void setListener(IShellListener listener) throws RemoteException {
                // A null listener is sent as a null binder, which Stub turns back into null.
                send(Stub.TRANSACTION_setListener,
                        p -> p.writeStrongBinder(listener == null ? null : listener.asBinder()));
            }

            @Override
            public void injectMotion(MotionEvent event, int displayId) throws RemoteException {
                // The event comes before the display id, matching the read order in onTransact.
                send(Stub.TRANSACTION_injectMotion, p -> { event.writeToParcel(p, 0); p.writeInt(displayId); });
            }

            @Override
            public void injectKey(KeyEvent event, int displayId) throws RemoteException {
                send(Stub.TRANSACTION_injectKey, p -> { event.writeToParcel(p, 0); p.writeInt(displayId); });
            }

            @Override
            public int createDisplay(String name, int width, int height, int densityDpi, Surface surface)
                    throws RemoteException {
                Parcel reply = call(Stub.TRANSACTION_createDisplay, p -> {
                    p.writeString(name);
                    p.writeInt(width);
                    p.writeInt(height);
                    p.writeInt(densityDpi);
                    // The surface goes last, after the name and three ints, to match onTransact.
                    surface.writeToParcel(p, 0);
                });
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void updateDisplay(int displayId, int width, int height, int densityDpi, Surface surface)
                    throws RemoteException {
                send(Stub.TRANSACTION_updateDisplay, p -> {
                    p.writeInt(displayId);
                    p.writeInt(width);
                    p.writeInt(height);
                    p.writeInt(densityDpi);
                    surface.writeToParcel(p, 0);
                });
            }

            @Override
            public void releaseDisplay(int displayId) throws RemoteException {
                send(Stub.TRANSACTION_releaseDisplay, p -> p.writeInt(displayId));
            }

            @Override
            public ParcelFileDescriptor startAudio(int sampleRate) throws RemoteException {
                Parcel reply = call(Stub.TRANSACTION_startAudio, p -> p.writeInt(sampleRate));
                try {
                    // The returned descriptor is the caller's to close; the reply parcel is
                    // recycled either way.
                    return ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void stopAudio() throws RemoteException {
                send(Stub.TRANSACTION_stopAudio, p -> { });
            }

            @Override
            public String codePath() throws RemoteException {
                Parcel reply = call(Stub.TRANSACTION_codePath, p -> { });
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                // Asks the service side to release its displays and audio and end its process.
                send(Stub.TRANSACTION_destroy, p -> { });
            }
        }
    }
}
