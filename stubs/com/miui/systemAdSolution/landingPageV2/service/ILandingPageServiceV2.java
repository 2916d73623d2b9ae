// Stand-in for the system ad app's service interface (an AIDL interface of another app, not
// served anywhere): the one call this project makes, with the usual binder plumbing so that a
// local service is used directly and a remote one through a proxy.
package com.miui.systemAdSolution.landingPageV2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILandingPageServiceV2 extends IInterface {
    boolean handleDeeplinkViaMsa(String from, String packageName, String deeplinkUrl) throws RemoteException;

    abstract class Stub extends Binder implements ILandingPageServiceV2 {
        private static final String DESCRIPTOR = "com.miui.systemAdSolution.landingPageV2.service.ILandingPageServiceV2";
        private static final int TRANSACTION_HANDLE_DEEPLINK = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILandingPageServiceV2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILandingPageServiceV2) {
                return (ILandingPageServiceV2) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_HANDLE_DEEPLINK) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            boolean handled = handleDeeplinkViaMsa(data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            reply.writeInt(handled ? 1 : 0);
            return true;
        }

        private static class Proxy implements ILandingPageServiceV2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean handleDeeplinkViaMsa(String from, String packageName, String deeplinkUrl) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(from);
                    data.writeString(packageName);
                    data.writeString(deeplinkUrl);
                    remote.transact(TRANSACTION_HANDLE_DEEPLINK, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
