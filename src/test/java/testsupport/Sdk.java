/*
 * Collects helpers shared by the tests: startServer starts SdkServer and points the SDK at it,
 * reset clears the SDK's static state, login performs the game's login, and waitFor pumps the main
 * looper. Tests usually call reset, then startServer, then log in or send a page action, then
 * waitFor a condition over the recorded calls.
 */
package testsupport;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import app.api.AppConfig;
import app.model.GlobalConfig;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.floatview.FloatLayoutManager;
import com.dropbox.mfsdk.google.BillingManager;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.view.LoadingDialog;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Shared by the tests: the server stand-in with the SDK pointed at it, and waiting on the main looper. */
public final class Sdk {
    private Sdk() {}

    /** Starts the server stand-in, points both SDK hosts at it and gives the device an id. */
    public static SdkServer startServer() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the server starts so requests carry device-1, the key tests read from
        // server.visitors.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        SdkServer server = SdkServer.start();
        RemoteRequestUrl.setDebug(true);
        server.pointSdkHere();
        return server;
    }

    /**
     * Clears the SDK's process-wide state that outlives a test in Robolectric's sandbox: the
     * login fields, the handlers and listeners, and the singletons tied to an old activity.
     */
    public static void reset() {
        AppConfig.appId = null;
        AppConfig.uuid = "";
        AppConfig.username = "";
        AppConfig.userType = null;
        AppConfig.userInfoLoaded = false;
        AppConfig.singleActivity = true;
        AppConfig.analyticsEnabled = true;
        MF.imfListener = null;
        MF.mHandler = null;
        MF.mTaskHandler = null;
        MF.mFM = null;
        MF.mFloatViewService = null;
        GlobalConfig.assessCtrl = "0";
        GlobalConfig.csCtrl = "0";
        GlobalConfig.content = "";
        RemoteRequestUrl.gameHubUrl = "";
        // The instance fields are private and nulled by reflection; a missing field fails the test
        // at once as an AssertionError.
        for (Class<?> c : new Class<?>[]{FloatLayoutManager.class, BillingManager.class, LoadingDialog.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The game's login: initAndLogin from the activity, waiting for onSuccess(1). */
    public static void login(Activity activity, Recorder recorder) {
        MFSdk.getInstance().initAndLogin(activity, "1001", "google", recorder);
        // Task 1 is the login; the wait ends at its first onSuccess.
        waitFor(() -> recorder.find("onSuccess 1") != null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since idling the looper does not advance real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idled before each check, so work already posted runs even when the condition holds
            // at once.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep lets background threads, such as HTTP calls, progress between
                // looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
