/*
 * Lets a client call the Market's billing service through a binder: asInterface turns the IBinder
 * got from binding into an IMarketBillingService, and the Proxy turns each sendBillingRequest into
 * one transaction whose parcel carries the interface token, a presence flag and the bundle.
 */
package com.ralnevan.android.iab;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of the Android Market's billing service (version 2), which
 * {@link BillingService} binds with {@link Consts#MARKET_BILLING_SERVICE_ACTION}. Every request
 * is one bundle in and one bundle out.
 */
public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    /**
     * The binder side: a service in this process extends it; {@link #asInterface} wraps the
     * Market's binder in another process in a {@link Proxy}.
     */
    public static abstract class Stub extends Binder implements IMarketBillingService {
        /**
         * Written at the head of every request and used as the key for queryLocalInterface, so it
         * must match the name the Market's service checks.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Lets asInterface on a binder in this process find this object and return it without
            // any parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMarketBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A leading 1 or 0 tells the other side whether a bundle follows; a null
                    // request sends only the 0.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
                    // Rethrows an exception the service reported; only after that are the reply's
                    // 1-or-0 flag and bundle read.
                    reply.readException();
                    return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Runs even when transact throws, returning both parcels to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
