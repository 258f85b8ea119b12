/*
 * Checks the periodic scan for listed packages under Robolectric. setUp logs in, has the server
 * list com.cheat.tool at the plugin endpoint, and registers a created CheckPackageService so that
 * bindService hands its binder to the SDK. startCheckPackageName then requests the list and calls
 * the disable callback whenever a listed package is installed. Ten minutes of main-looper time
 * bring the next check, and destroying the service stops further checks.
 */
package com.dropbox.mfsdk.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dropbox.mfsdk.MFSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CheckPackageServiceTest {
    private static final String PLUGIN = "/rest/v3/games/plugin";
    /**
     * Counts disable callbacks. It is read inside waitFor lambdas, which need an effectively final
     * holder.
     */
    private final AtomicInteger disables = new AtomicInteger();
    private SdkServer server;
    private Activity activity;
    private ServiceController<CheckPackageService> controller;

    @Before
    public void setUp() {
        Sdk.reset();
        server = Sdk.startServer();
        server.plugins.add("com.cheat.tool");
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(app, "USD");
        Recorder recorder = new Recorder();
        Sdk.login(activity, recorder);

        // What the system does for bindService: it creates the service, asks it for its binder
        // and hands that to the caller's connection.
        Intent intent = new Intent(app, CheckPackageService.class);
        // create() runs only onCreate. The binder from onBind is registered with the shadow
        // application, so a later bindService connects to this same instance.
        controller = Robolectric.buildService(CheckPackageService.class, intent).create();
        CheckPackageService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckPackageService.class),
                service.onBind(intent));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds the package to the shadow package manager, so the service's lookups find it installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void anInstalledListedPackageDisablesTheGameAtEveryCheck() {
        install("com.cheat.tool");
        MFSdk.getInstance().startCheckPackageName(activity, disables::incrementAndGet);
        Sdk.waitFor(() -> disables.get() == 1);

        // The second check disables again even though the first one already did, and each check
        // requests the list anew: two checks, two plugin requests.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        Sdk.waitFor(() -> disables.get() == 2);
        assertEquals(2, server.requests(PLUGIN).size());
    }

    @Test
    public void nothingHappensWithoutAListedPackage() {
        // An installed package that is not on the server's list must never trigger the callback,
        // across two checks.
        install("com.example.other");
        MFSdk.getInstance().startCheckPackageName(activity, disables::incrementAndGet);
        Sdk.waitFor(() -> server.requests(PLUGIN).size() == 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        Sdk.waitFor(() -> server.requests(PLUGIN).size() == 2);
        // A last idle runs anything posted after the second request before the disable count is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, disables.get());
    }

    @Test
    public void aDestroyedServiceChecksNoMore() throws InterruptedException {
        MFSdk.getInstance().startCheckPackageName(activity, disables::incrementAndGet);
        Sdk.waitFor(() -> server.requests(PLUGIN).size() == 1);
        // Both the SDK's onDestroy and the service's destroy are called. Afterwards neither ten
        // simulated minutes nor a real second brings another plugin request.
        MFSdk.getInstance().onDestroy(activity);
        controller.destroy();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        Thread.sleep(1000);
        assertEquals(1, server.requests(PLUGIN).size());
    }
}
