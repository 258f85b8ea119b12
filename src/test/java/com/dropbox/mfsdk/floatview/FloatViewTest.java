/*
 * Tests the float view in both display modes: attached to the game activity's content frame, and
 * in service mode in a window of its own through a bound FloatViewService. Each test logs in
 * against a fresh SdkServer, whose config entries set the user-center and customer pages the menu
 * opens. A menu entry starts an intent carrying a value under V and the page URL under R. Touch
 * helpers feed synthetic MotionEvents and run the main looper, so drags dock the logo to a side
 * and taps land on menu entries. The last test checks that the auto-hide messages stop when the
 * activity is destroyed.
 */
package com.dropbox.mfsdk.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.floatwindow.FloatViewService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import app.api.AppConfig;
import app.permission.DisplayUtil;
import app.permission.ResourceHelper;
import sdkserver.SdkServer;
import testsupport.Recorder;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {

    private SdkServer server;
    private final Recorder recorder = new Recorder();
    private Application app;

    @Before
    public void setUp() {
        Sdk.reset();
        server = Sdk.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * AppInit runs after the activity is built and before login; each call builds a new activity.
     */
    private Activity login() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MFSdk.getInstance().AppInit(app, "gid");
        Sdk.login(activity, recorder);
        return activity;
    }

    /**
     * The SDK's ids are looked up by resource name through ResourceHelper rather than through R
     * constants.
     */
    private View find(View root, String id) {
        return root.findViewById(ResourceHelper.getResId(app, id));
    }

    @Test
    public void singleActivityLogoAndMenu() {
        // The user_center entry becomes the base of the account page URL checked below.
        server.config.put("user_center", server.url() + "/uc");
        Activity activity = login();
        MFSdk.getInstance().showFloatView(activity);
        assertTrue(MFSdk.getInstance().isFloatShowing());
        FrameLayout content = activity.findViewById(android.R.id.content);
        View floatView = content.getChildAt(content.getChildCount() - 1);
        View menu = find(floatView, "ll_menu");
        // Tapping the logo opens the menu, and the bind entry shows for this login.
        find(floatView, "logo").performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, find(menu, "fl_bind_account").getVisibility());
        find(menu, "tv_account").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent carries 102 under V and the URL under R: base, then token, dv_type=0 and
        // app_id=1001 in that order, so any change in parameter order fails the test.
        assertEquals(102, intent.getIntExtra("V", 0));
        assertEquals(server.url() + "/uc?token=" + server.user(AppConfig.username).token + "&dv_type=0&app_id=1001",
                intent.getStringExtra("R"));
        // Opening a menu entry also closes the menu.
        assertEquals(View.GONE, menu.getVisibility());
        MFSdk.getInstance().hideFloatView();
        assertFalse(MFSdk.getInstance().isFloatShowing());
    }

    @Test
    public void serviceModeLogoAndMenuInAWindow() {
        server.config.put("customer", server.url() + "/cs");
        View window = showServiceWindow();
        assertTrue(MFSdk.getInstance().isFloatShowing());
        View menu = find(window, "ll_menu");
        find(window, "logo").performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        find(menu, "tv_feedback").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(102, intent.getIntExtra("V", 0));
        // In service mode the start goes through the application, not an activity, so Android
        // needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The customer URL puts app_id first and uses device_type, unlike the account URL.
        assertEquals(server.url() + "/cs?app_id=1001&token=" + server.user(AppConfig.username).token + "&device_type=0",
                intent.getStringExtra("R"));
        MFSdk.getInstance().hideFloatView();
        assertFalse(MFSdk.getInstance().isFloatShowing());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Hiding must also remove the view from the window manager, not only stop reporting it as
        // showing.
        assertFalse(wm.getViews().contains(window));
    }

    /** Service mode after login: the float view shown in a window of its own, which is returned. */
    private View showServiceWindow() {
        // The service is built and its binder registered so the SDK's bindService connects to this
        // instance.
        FloatViewService service = Robolectric.buildService(FloatViewService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatViewService.class), service.onBind(null));
        // Leaving single-activity mode makes showFloatView use the service window instead of the
        // content frame.
        MFSdk.getInstance().setSingleActivity(false);
        MFSdk.getInstance().showFloatView(login());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The float window is the last view added to the window manager.
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    @Test
    public void serviceModeDockedRightTheBindEntryTakesItsTap() {
        View window = showServiceWindow();
        View logo = find(window, "logo");
        // Dragging to 24 px from the right edge docks the logo on the right before the menu opens.
        drag(logo, 24, 24, app.getResources().getDisplayMetrics().widthPixels - 24);
        logo.performClick();
        ShadowLooper.idleMainLooper();
        int[] bind = new int[2];
        // The bind entry's position is measured after layout, then tapped 4 px inside its top-left
        // corner through the window's own touch dispatch, so the tap must reach that entry and
        // start the intent with 106 under V.
        find(window, "fl_bind_account").getLocationInWindow(bind);
        shadowOf(app).clearNextStartedActivities();
        tap(window, bind[0] + 4, bind[1] + 4);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(106, intent.getIntExtra("V", 0));
    }

    private static void tap(View window, int x, int y) {
        // Down and up share one time and point, a tap with no movement; idling lets posted click
        // handling run.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuOpensTowardsTheMiddleFromTheDockedSide() {
        Activity activity = login();
        MFSdk.getInstance().showFloatView(activity);
        ShadowLooper.idleMainLooper();
        FrameLayout content = activity.findViewById(android.R.id.content);
        DraggableFrameLayout layout = (DraggableFrameLayout) content.getChildAt(content.getChildCount() - 1);
        View logo = find(layout, "logo");
        View menu = find(layout, "ll_menu");
        View account = find(menu, "tv_account");
        int screenWidth = DraggableFrameLayout.getScreenWidth(activity);
        // Never dragged: the menu opens at the left edge, its entries moved right past the logo.
        logo.performClick();
        assertEquals(0, menu.getLeft());
        // Kept to compare the entry's x after the logo is docked right.
        float leftX = account.getX();
        // Dragged past the middle and released: docked right, the menu ends at the right edge.
        logo.performClick();
        // screenWidth - 40 is past the middle, so on release the layout docks right.
        drag(layout, logo.getLeft() + 24, logo.getTop() + 24, screenWidth - 40);
        logo.performClick();
        assertEquals(screenWidth, menu.getRight());
        // Docked right, the entry sits 42 dp further left than when docked left, within one pixel,
        // so entries open toward the middle from either side.
        assertEquals(leftX - DisplayUtil.dpToPx(activity, 42), account.getX(), 1);
    }

    @Test
    public void theAutoHideLoopEndsWithTheActivity() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        MFSdk.getInstance().AppInit(app, "gid");
        Sdk.login(game.get(), recorder);
        MFSdk.getInstance().showFloatView(game.get());
        FrameLayout content = game.get().findViewById(android.R.id.content);
        DraggableFrameLayout layout = (DraggableFrameLayout) content.getChildAt(content.getChildCount() - 1);
        // Showing the float view schedules message 11001 on hideHandler; the same check after
        // destroy proves the loop ended with the activity.
        assertTrue(layout.hideHandler.hasMessages(11001));
        game.pause().stop().destroy();
        assertFalse(layout.hideHandler.hasMessages(11001));
    }

    /**
     * A drag is a down at x, ten moves 16 ms apart stepping evenly to toX, and an up at toX, with
     * y fixed. For x 24 and toX 1056 the first move lands at 24 + 1032 * 1 / 10 = 127 in integer
     * math.
     */
    private static void drag(View layout, int x, int y, int toX) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Advancing the looper between moves gives each move a later event time than the one
            // before.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
    }
}
