/*
 * Tests showEvaluationDialog and the two direct review paths against a local SdkServer. init sets
 * assess_ctrl and the customer URL in the server config, then starts initAndLogin. loggedIn waits
 * for the login and drains the intents it started. show opens the dialog and returns it, or null
 * when none appeared. Five stars launch the in-app review flow, fewer stars open the feedback
 * screen, and with assess_ctrl 0 the dialog never opens. Without review info, evaluateByCore and
 * evaluateByStore open whichever installed app can handle their link.
 */
package com.dropbox.mfsdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.myinterface.OnEvaluationDialogClickListener;
import com.google.android.play.core.review.ReviewManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import app.model.GlobalConfig;
import sdkserver.SdkServer;
import testsupport.*;

@RunWith(RobolectricTestRunner.class)
public class EvaluationDialogTest {
    private SdkServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    private final OnEvaluationDialogClickListener listener = new OnEvaluationDialogClickListener() {
        public void onEvaluat(float rating) { calls.add("onEvaluat " + rating); }
        public void onCancel() { calls.add("onCancel"); }
        public void onUnopened() { calls.add("onUnopened"); }
    };

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        ReviewManager.reset();
        // The static reviewInfo field outlives a single test. Nulling it through reflection makes
        // each test depend only on what its own init fetches.
        Field f = MF.class.getDeclaredField("reviewInfo");
        f.setAccessible(true);
        f.set(null, null);
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Recorder init(String assessCtrl) {
        // assess_ctrl "1" lets the dialog open, while "0" keeps it shut and reports onUnopened, as
        // the tests below show.
        server.config.put("assess_ctrl", assessCtrl);
        server.config.put("customer", server.url() + "/cs");
        Recorder r = new Recorder();
        MFSdk.getInstance().AppInit(activity.getApplication(), "gid");
        MFSdk.getInstance().initAndLogin(activity, "1001", "google", r);
        return r;
    }

    private void loggedIn(Recorder r) {
        // Every activity started during login is discarded, so later checks see only what the
        // dialog opened.
        Sdk.waitFor(() -> r.find("onSuccess 1") != null);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    private Dialog show() {
        MFSdk.getInstance().showEvaluationDialog(activity, "sub", "Rate us!", "content", "Go", listener);
        return ShadowDialog.getLatestDialog();
    }

    private View view(Dialog d, String name) {
        return d.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void fiveStarsLaunchTheReviewFlowFetchedAtInit() {
        loggedIn(init("1"));
        Dialog d = show();
        assertEquals("Rate us!", ((TextView) view(d, "tv_title")).getText().toString());
        // With the rating untouched, the button launches the review flow once, reports onEvaluat
        // 5.0, closes the dialog and starts no activity.
        view(d, "btn_evaluat").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ReviewManager.getLaunchCount());
        assertEquals(Arrays.asList("onEvaluat 5.0"), calls);
        assertFalse(d.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fewerStarsOpenFeedbackAndCloseCancels() {
        loggedIn(init("1"));
        Dialog d = show();
        ((RatingBar) view(d, "rating_bar")).setRating(3f);
        // Three stars open MFActivity with extra V set to 102 instead of launching the review
        // flow.
        view(d, "btn_evaluat").performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(MFActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(102, feedback.getIntExtra("V", -1));
        assertEquals(0, ReviewManager.getLaunchCount());

        // A fresh dialog is shown for the close button, which reports onCancel and hides it.
        d = show();
        view(d, "btn_close").performClick();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("onEvaluat 3.0", "onCancel"), calls);
    }

    @Test
    public void notReadyOrSwitchedOffShowsNoDialog() {
        // Three gates are checked in order: before init a toast asks for init; after init but
        // before login a toast asks for login; after login with assess_ctrl 0 only onUnopened is
        // reported. The direct calls then start nothing either.
        assertNull(show());
        assertEquals("Please init first!", ShadowToast.getTextOfLatestToast());
        Recorder r = init("0");
        assertNull(show());
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());
        loggedIn(r);
        assertNull(show());
        assertEquals(Arrays.asList("onUnopened"), calls);
        MF.evaluateByStore(activity, "");
        MF.evaluateByCore(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Installs an app whose activity answers VIEW intents of the scheme. */
    private void install(String pkg, String scheme) {
        // Registers an activity under package.Main with a VIEW filter for the scheme, so intents
        // with that scheme resolve to it.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void withoutReviewInfoTheStoreOrElseTheWebPageOpens() {
        // No init runs in this test, so assessCtrl is set on GlobalConfig directly.
        // checkActivities(true) makes starting an intent that no installed activity answers throw,
        // so only the installed handlers can be chosen.
        GlobalConfig.assessCtrl = "1";
        shadowOf(activity.getApplication()).checkActivities(true);
        install("com.browser", "https");
        // With only an https handler and no review info, evaluateByCore opens the Play Store web
        // page for this app's package.
        MF.evaluateByCore(activity);
        assertEquals("https://play.google.com/store/apps/details?id=com.veltevio.h5",
                shadowOf(activity).getNextStartedActivity().getDataString());

        install("com.android.vending", "market");
        // Once a market handler exists, evaluateByStore sends a market: link for the given
        // package, addressed to that handler's package.
        MF.evaluateByStore(activity, "com.other.game");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.other.game", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }
}
