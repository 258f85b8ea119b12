/*
 * Reads the Google advertising identifier by binding to the Play services identifier service and
 * making raw Binder transactions. fetchAdvertisingId starts a background thread that calls
 * getAdvertisingInfo and stores the id in AppConfig.advertisingId. getAdvertisingInfo binds with a
 * BinderWaiter, blocks until the connection hands over the IBinder, and wraps it in
 * AdvertisingIdProxy for two transactions. It unbinds in a finally block. It must run off the main
 * thread: it blocks waiting for the connection, and ServiceConnection callbacks are delivered on
 * the main thread.
 */
package app.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import app.api.AppConfig;

public class AdvertisingId {
    public static void fetchAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because getAdvertisingInfo blocks and rejects the
                    // main thread. The result goes into AppConfig.advertisingId. On failure the stack
                    // trace is printed and the field keeps its old value.
                    AppConfig.advertisingId = getAdvertisingInfo(context).getId();
                    Log.i("AdvId", AppConfig.advertisingId + "");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static AdvertisingIdInfo getAdvertisingInfo(Context context) throws Exception {
        // Cannot be called from the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // The Play Store lookup is a precondition. If com.android.vending is not installed,
        // getPackageInfo throws NameNotFoundException, which reaches the caller before any binding
        // happens.
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch(Exception e) {
            throw e;
        }

        BinderWaiter waiter = new BinderWaiter();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // If bindService returns false, nothing was bound, so control skips unbindService and
        // falls through to the IOException below.
        if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
            try {
                // takeBinder has no timeout and waits until onServiceConnected supplies a binder.
                AdvertisingIdProxy idProxy = new AdvertisingIdProxy(waiter.takeBinder());
                // Both transactions run on the same binder while it is still bound.
                return new AdvertisingIdInfo(idProxy.getId(), idProxy.isLimitAdTrackingEnabled(true));
            } catch (Exception e) {
                throw e;
            } finally {
                // Unbinding in finally releases the connection whether the calls return or throw.
                context.unbindService(waiter);
            }
        }
        throw new IOException("Google Play connection failed");
    }

    /**
     * Immutable holder for the id and the limit-ad-tracking flag read from the service.
     */
    public static final class AdvertisingIdInfo {
        private final boolean limitAdTracking;
        private final String id;

        AdvertisingIdInfo(String id, boolean isEnable) {
            this.id = id;
            this.limitAdTracking = isEnable;
        }

        public String getId() {
            return this.id;
        }
    }

    /**
     * Each call writes the interface token, sends a transaction code, lets readException rethrow
     * any remote error, and then reads the typed result.
     */
    private static final class AdvertisingIdProxy implements IInterface {
        private IBinder binder;

        public AdvertisingIdProxy(IBinder pBinder) {
            this.binder = pBinder;
        }

        public IBinder asBinder() {
            return binder;
        }

        /**
         * Transaction code 1 returns the id as a string. Both Parcels are recycled in finally, so
         * they go back to the pool even if transact or readException throws.
         */
        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        /**
         * The boolean is sent as an int (true is 1). The reply int is read back, and any non-zero
         * value means true.
         */
        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }

    /**
     * Passes the IBinder from the binding callback to the waiting worker thread through a queue of
     * capacity one.
     */
    private static final class BinderWaiter implements ServiceConnection {
        boolean connected = false;
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // An interrupt during put is swallowed and the binder is dropped, which leaves
                // takeBinder waiting.
                this.binderQueue.put(service);
            } catch (InterruptedException localInterruptedException) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Usable once per waiter: the connected flag makes a second call throw
         * IllegalStateException. The first call blocks on take until a binder arrives.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
            return this.binderQueue.take();
        }
    }
}
