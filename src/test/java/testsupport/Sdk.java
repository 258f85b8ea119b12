package testsupport;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.dropbox.mfsdk.request.RemoteRequestUrl;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Shared by the tests: the server stand-in with the SDK pointed at it, and waiting on the main looper. */
public final class Sdk {
    private Sdk() {}

    /** Starts the server stand-in, points both SDK hosts at it and gives the device an id. */
    public static SdkServer startServer() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        SdkServer server = SdkServer.start();
        RemoteRequestUrl.setDebug(true);
        server.pointSdkHere();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
