package com.dropbox.mfsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.myinterface.OnEvaluationDialogClickListener;
import com.google.android.play.core.review.ReviewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.GlobalConfig;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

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
        server.config.put("assess_ctrl", assessCtrl);
        server.config.put("customer", server.url() + "/cs");
        Recorder r = new Recorder();
        MFSdk.getInstance().AppInit(activity.getApplication(), "gid");
        MFSdk.getInstance().initAndLogin(activity, "1001", "google", r);
        return r;
    }

    private void login(String assessCtrl) {
        Recorder r = init(assessCtrl);
        Sdk.waitFor(() -> r.find("onSuccess 1") != null);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    private Dialog show() {
        MFSdk.getInstance().showEvaluationDialog(activity, "sub", "Rate us!", "content", "Go", listener);
        return ShadowDialog.getLatestDialog();
    }

    private <T> T view(Dialog d, String name) {
        return (T) d.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void fiveStarsLaunchTheReviewFlowFetchedAtInit() {
        login("1");
        Dialog d = show();
        assertTrue(d.isShowing());
        assertEquals("Rate us!", ((TextView) view(d, "tv_title")).getText().toString());
        assertEquals("Go", ((TextView) view(d, "btn_evaluat")).getText().toString());
        ((TextView) view(d, "btn_evaluat")).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ReviewManager.getLaunchCount());
        assertEquals(Arrays.asList("onEvaluat 5.0"), calls);
        assertFalse(d.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fewerStarsOpenFeedbackAndCloseCancels() {
        login("1");
        Dialog d = show();
        ((RatingBar) view(d, "rating_bar")).setRating(3f);
        ((TextView) view(d, "btn_evaluat")).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(MFActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(102, feedback.getIntExtra("V", -1));
        assertTrue(feedback.getStringExtra("R").startsWith(server.url() + "/cs?app_id=1001&token="));
        assertEquals(0, ReviewManager.getLaunchCount());
        assertFalse(d.isShowing());

        d = show();
        ((TextView) view(d, "btn_close")).performClick();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("onEvaluat 3.0", "onCancel"), calls);
    }

    @Test
    public void notReadyOrSwitchedOffShowsNoDialog() {
        assertNull(show());
        assertEquals("Please init first!", ShadowToast.getTextOfLatestToast());
        Recorder r = init("0");
        assertNull(show());
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());
        Sdk.waitFor(() -> r.find("onSuccess 1") != null);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        assertNull(show());
        assertEquals(Arrays.asList("onUnopened"), calls);
        MF.evaluateByStore(activity, "");
        MF.evaluateByCore(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ReviewManager.getLaunchCount());
    }

    private void answer(String pkg, String scheme) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void withoutReviewInfoTheStoreOrElseTheWebPageOpens() {
        GlobalConfig.assessCtrl = "1";
        shadowOf(activity.getApplication()).checkActivities(true);
        answer("com.browser", "https");
        MF.evaluateByCore(activity);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.veltevio.h5", web.getDataString());

        answer("com.android.vending", "market");
        MF.evaluateByStore(activity, "com.other.game");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.other.game", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
