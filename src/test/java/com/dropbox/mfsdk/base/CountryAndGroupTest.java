/*
 * Checks two SDK calls against a local test server and Robolectric's shadow package manager.
 * getLocalCountry must report only answers whose signature matches their fields. openGroupPage
 * must build its view intent from the app's manifest meta-data, and switch to an app link once the
 * matching package is installed. Each test runs Sdk.reset, a fresh SdkServer and AppInit in that
 * order, so the SDK talks to that server; tearDown stops it. Callbacks are appended to calls as
 * strings, so a whole sequence of results is compared in one assertEquals.
 */
package com.dropbox.mfsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.entry.CountryInfo;
import com.dropbox.mfsdk.enums.GroupType;
import com.dropbox.mfsdk.myinterface.OnLocalCountryListener;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sdkserver.SdkServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CountryAndGroupTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Turns each callback into one string in calls, so the order and content of successes and
     * failures can be checked together.
     */
    private final OnLocalCountryListener countryListener = new OnLocalCountryListener() {
        public void onSuccess(CountryInfo info) { calls.add("onSuccess " + info.country_code + " " + info.country_name); }
        public void onFailure(String message) { calls.add("onFailure " + message); }
    };
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() {
        Sdk.reset();
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(RuntimeEnvironment.getApplication(), "USD");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void localCountryComesFromTheSignedAnswerOnly() throws Exception {
        server.setCountry("TW", "Taiwan");
        MFSdk.getInstance().getLocalCountry(countryListener);
        // The first call goes to the SdkServer, which signs its own answer; waiting here keeps
        // that result first in calls before the host is switched.
        Sdk.waitFor(() -> !calls.isEmpty());

        // A host whose answer was altered after signing.
        Map<String, Object> body = new TreeMap<>(Map.of("country_code", "TW", "country_name", "Taiwan"));
        // The signature is computed over TW and Taiwan but the body sends CN, so a client that
        // checks the signature against the returned fields must reject it. The TreeMap hands sign
        // its fields in sorted key order.
        byte[] altered = ("{\"country_code\":\"CN\",\"country_name\":\"Taiwan\",\"signature\":\"" + server.sign(body) + "\"}").getBytes();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // SDK host is redirected.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/rest/v3/country", ex -> {
            ex.sendResponseHeaders(200, altered.length);
            ex.getResponseBody().write(altered);
            ex.close();
        });
        host.start();
        try {
            // Points the SDK's later requests at the host that serves the altered answer.
            RemoteRequestUrl.setHOST("http://127.0.0.1:" + host.getAddress().getPort());
            MFSdk.getInstance().getLocalCountry(countryListener);
            Sdk.waitFor(() -> calls.size() == 2);
            // The signed answer succeeds and the altered one fails with "signature error"; no
            // onSuccess with CN may appear.
            assertEquals("[onSuccess TW Taiwan, onFailure signature error]", calls.toString());
        } finally {
            // Stopping with delay 0 frees the port at once, whether or not the assert passed.
            host.stop(0);
        }
    }

    /**
     * Registers a package with the shadow package manager so the SDK's installed-app check can see
     * it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Calls openGroupPage and returns the data URI of the activity it started, or null when it
     * started none; any intent it does start must be ACTION_VIEW.
     */
    private String openedPage(GroupType group) {
        MFSdk.getInstance().openGroupPage(activity, group);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started == null ? null : started.getDataString();
    }

    @Test
    public void groupPagesOpenFromTheAppsMetaData() {
        // With only an unrelated package installed and no meta-data yet, neither group type opens
        // anything.
        install("com.example.other");
        assertNull(openedPage(GroupType.facebook));
        assertNull(openedPage(GroupType.discord));

        // Writes straight into the stored application meta-data for this package, which the SDK
        // reads on its next call.
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.facebook.PAGE_ID", "1234567");
        metaData.putString("com.facebook.PAGE_URL", "https://www.facebook.com/somegame");
        metaData.putString("com.discord.PAGE_URL", "https://discord.gg/somegame");
        // Without the matching app installed, the page URL from meta-data is opened as it stands.
        assertEquals("https://www.facebook.com/somegame", openedPage(GroupType.facebook));
        assertEquals("https://discord.gg/somegame", openedPage(GroupType.discord));

        install("com.facebook.katana");
        assertEquals("fb://page/1234567", openedPage(GroupType.facebook));
    }
}
