/*
 * Defines a Binder IPC callback interface with three notifications about a content item named by a
 * string ID: start, completion, and error with an int code. Stub is the receiving side: onTransact
 * checks the interface token, reads the arguments in the order Proxy wrote them, calls the
 * implementation and writes an empty exception header back. Proxy is the calling side: each method
 * writes the token and arguments, makes a blocking transact and rethrows any exception reported by
 * the remote side. asInterface chooses between the local object and a Proxy.
 */
package com.belrobex.dixim.android.dms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DmsMoveListener extends IInterface {
    public void onStart(String contentId) throws RemoteException;
    public void onComplete(String contentId) throws RemoteException;
    public void onError(String contentId, int retVal) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements DmsMoveListener {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface on receipt;
         * if the two sides' strings differ, enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.belrobex.dixim.android.dms.DmsMoveListener";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an DmsMoveListener interface,
         * generating a proxy if needed.
         */
        public static DmsMoveListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls go straight to it
            // without marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof DmsMoveListener))) {
                return ((DmsMoveListener)iin);
            }
            return new DmsMoveListener.Stub.Proxy(obj);
        }
        public IBinder asBinder() {
            return this;
        }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
            // Answers the framework's descriptor query with the interface token.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onStart:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                this.onStart(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onComplete:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                this.onComplete(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onError:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                // Read after the string to match the write order in Proxy.onError; swapping the
                // reads would misread both values.
                int _arg1;
                _arg1 = data.readInt();
                this.onError(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements DmsMoveListener
        {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            public void onStart(String contentId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentId);
                    // Flags 0 makes this a two-way call, so the caller blocks until the remote
                    // implementation returns.
                    mRemote.transact(Stub.TRANSACTION_onStart, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; the finally
                    // block recycles both parcels even when it throws.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public void onComplete(String contentId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentId);
                    mRemote.transact(Stub.TRANSACTION_onComplete, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public void onError(String contentId, int retVal) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentId);
                    _data.writeInt(retVal);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes offset from FIRST_CALL_TRANSACTION; both ends must share this numbering, because
         * reordering it would route a call to the wrong method.
         */
        static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
