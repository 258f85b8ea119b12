/*
 * Checks three things about the advertising-id lookup: it refuses to run on the main thread, it
 * fails when the Play Store package is absent, and AppInit stores the id once Play services'
 * identifier service can be bound. That service is a Binder registered with Robolectric for the
 * identifier intent, so the id passes through a real Parcel exchange.
 */
package app.permission;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;

import com.dropbox.mfsdk.MFSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import app.api.AppConfig;
import testsupport.Sdk;

/** The advertising id AppInit asks Google Play services for. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    @Test
    public void appInitReadsTheIdFromPlayServicesOnlyWhenTheStoreIsThere() throws Exception {
        Sdk.reset();
        // Cleared so the final wait can only pass once AppInit has written the new id.
        AppConfig.advertisingId = "";
        Application app = RuntimeEnvironment.getApplication();
        // Called on the test's main thread, the lookup throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AdvertisingId.getAdvertisingInfo(app));
        // Run off the main thread, the lookup gets further. While com.android.vending is not
        // installed it fails with NameNotFoundException, which the FutureTask wraps in
        // ExecutionException.
        FutureTask<Object> noStore = new FutureTask<>(() -> AdvertisingId.getAdvertisingInfo(app));
        new Thread(noStore).start();
        ExecutionException e = assertThrows(ExecutionException.class, noStore::get);
        assertTrue(e.getCause() instanceof PackageManager.NameNotFoundException);

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        Binder playServices = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Reading the interface token first leaves the parcel positioned at the arguments.
                // Transaction 1 is answered with the id string, and any other transaction echoes
                // back the int it was sent.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-42");
                } else {
                    reply.writeInt(data.readInt());
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), playServices);
        MFSdk.getInstance().AppInit(app, "gid");
        // AppInit returns before the id arrives, so the test polls until the id is stored.
        Sdk.waitFor(() -> "ad-id-42".equals(AppConfig.advertisingId));
    }
}
