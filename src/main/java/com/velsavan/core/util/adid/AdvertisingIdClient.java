/*
 * Binds to the identifier service by action and package, and waits for the connection callback on
 * a latch. It then makes two binder transactions on the service's interface and unbinds. Info
 * carries the two answers back.
 */
package com.velsavan.core.util.adid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the advertising id from Google Play services by binding to its identifier service. Blocks,
 * so it must not run on the main thread; throws when the service is not there.
 */
public final class AdvertisingIdClient {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws Exception {
        // Service connection callbacks run on the main thread, so waiting there would hold that
        // thread for the whole wait with no way for the binder to arrive.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        final CountDownLatch connected = new CountDownLatch(1);
        // Carries the binder from the callback's thread to this one; the latch's countDown and
        // await make the hand-off visible before get.
        final AtomicReference<IBinder> binders = new AtomicReference<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.set(service);
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        // False means no matching service was found to bind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services are not available");
        }
        try {
            // Waits at most 10 seconds; a binder still missing afterwards is turned into an
            // IOException below.
            connected.await(10, TimeUnit.SECONDS);
            IBinder binder = binders.get();
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            return new Info(readId(binder), readLimitAdTracking(binder));
        } finally {
            // Runs on every path after a successful bind, including a failing transaction or a
            // timeout.
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Each request starts with the interface token, which the remote side checks before
            // answering.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(1, data, reply, 0);
            // Rethrows any exception the remote side wrote, before the result is read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool on every path.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            // Any nonzero reply means ad tracking is limited.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
