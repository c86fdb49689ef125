// Stand-in for the Play Store's AIDL interface IPackageUpdateService, which no registry serves: the binder
// interface with its one call, as aidl generates it (a local Stub is used as it is, any other binder through a
// Proxy that calls the Play Store's service).
package com.google.android.finsky.services;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPackageUpdateService extends IInterface {
    Bundle updatePackage(String packageName, Bundle extras) throws RemoteException;

    /**
     * Unlike an aidl-generated Stub, this one does not override onTransact, so a Stub reached from
     * another process does not turn incoming transactions into updatePackage calls.
     */
    abstract class Stub extends Binder implements IPackageUpdateService {
        private static final String DESCRIPTOR = "com.google.android.finsky.services.IPackageUpdateService";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IPackageUpdateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPackageUpdateService ? (IPackageUpdateService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() { return this; }

        private static class Proxy implements IPackageUpdateService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle updatePackage(String packageName, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
