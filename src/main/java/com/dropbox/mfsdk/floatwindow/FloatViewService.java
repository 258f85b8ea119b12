/*
 * Keeps one FrameLayout, its MenuView and LogoImageView, and the WindowManager.LayoutParams that
 * place them. inflate builds all four on the first showFloat, and every later call works on the
 * same objects. The added flag mirrors whether the view is in the window manager, so showing,
 * hiding, moving and destroying add or remove it at most once. Dragging rewrites params x, y and
 * gravity, and dock and isRightSide read that gravity back to decide where the logo, its dot and
 * the menu go. setBindVisible and showDot do nothing until a view exists.
 */
package com.dropbox.mfsdk.floatwindow;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.enums.Brand;
import com.dropbox.mfsdk.floatview.DraggableFrameLayout;
import com.dropbox.mfsdk.floatview.LogoImageView;
import com.dropbox.mfsdk.floatview.MenuView;

import app.model.GlobalConfig;
import app.permission.Logger;
import app.permission.ResourceHelper;
import webui.DrawableHelper;

/**
 * Float logo and menu for games that are not single-activity: the menu and logo of
 * mf_widget_float_view2 in a small window of their own above the app (TYPE_APPLICATION_OVERLAY
 * from O, TYPE_PHONE before), so they stay over every activity while the rest of the screen keeps
 * its touches. DraggableFrameLayout measures an activity's window, so here the layout's root is
 * inflated as a plain FrameLayout and the window itself is dragged and docked to a side. MF starts
 * and binds the service in initAndLogin and reaches it through FloatViewBinder.
 */
public class FloatViewService extends Service {

    private static final String TAG = "FloatViewService";

    /**
     * One binder serves every client; getService hands back this instance directly, which works
     * only for clients in the same process.
     */
    private final FloatViewBinder binder = new FloatViewBinder();
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private FrameLayout floatView;
    private MenuView menuView;
    private LogoImageView logoView;
    /**
     * Whether floatView is in the window manager. Adding fails without the overlay permission,
     * and showFloat tries again on its next call.
     */
    private boolean added = false;

    public class FloatViewBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The system runs onCreate before any client receives the binder, so showFloat always
        // finds the window manager set.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The first call inflates the view (both dots start off); every call shows the logo and adds
     * the window if it is not there.
     */
    public void showFloat() {
        // The first call builds the view and the layout params together; later calls reuse both.
        if (floatView == null) {
            inflate();
        }
        // hideFloat leaves the logo invisible, so it is made visible again on every show.
        logoView.setVisibility(View.VISIBLE);
        // The flag keeps the same view from being added twice, which the window manager refuses
        // with an exception.
        if (!added) {
            try {
                windowManager.addView(floatView, params);
                added = true;
            } catch (RuntimeException e) {
                // Without the "display over other apps" grant the window is refused.
                Logger.error(TAG, "add float window failed: " + e.getMessage());
            }
        }
    }

    /**
     * Like FloatLayoutManager.hideFloat: the logo turns invisible and the menu closes; the window
     * is taken away so it holds no touches, and the next showFloat brings the same view back.
     */
    public void hideFloat() {
        if (floatView == null) {
            return;
        }
        // The menu is closed before the window goes, so it is not open when the window comes back.
        menuView.hide();
        logoView.setVisibility(View.INVISIBLE);
        if (added) {
            windowManager.removeView(floatView);
            added = false;
        }
    }

    public boolean isShow() {
        // added is checked first, so before the first showFloat, while logoView is still null,
        // this returns false without touching it.
        return added && logoView.getVisibility() == View.VISIBLE;
    }

    public void setBindVisible(boolean visible) {
        if (floatView != null) {
            menuView.setBindVisible(visible);
        }
    }

    /**
     * The red dot on the logo. Before the first showFloat there is no view and nothing changes.
     */
    public void showDot(boolean visible) {
        if (floatView != null) {
            logoView.setIsShowDot(visible);
        }
    }

    @Override
    public void onDestroy() {
        // The view is removed only when it is attached; removing a view the window manager does
        // not hold throws.
        if (added) {
            windowManager.removeView(floatView);
        }
        added = false;
        // With floatView cleared, a later showFloat on this instance inflates a fresh view.
        floatView = null;
        super.onDestroy();
    }

    private void inflate() {
        // The menu entries start activities from the view's context, which here is not an
        // activity, so they are inflated in a context that starts them in a new task.
        LayoutInflater inflater = LayoutInflater.from(this).cloneInContext(new NewTaskContext(this));
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The replacement gets the same attrs, so the sizes and padding from the layout
                // still apply; null for every other tag lets the inflater create it as usual.
                return DraggableFrameLayout.class.getName().equals(name) ? new FrameLayout(context, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        floatView = (FrameLayout) inflater.inflate(ResourceHelper.getLayoutId(this, "mf_widget_float_view2"), null);
        Logger.log("FloatLayout", floatView.toString());
        menuView = floatView.findViewById(ResourceHelper.getResId(this, "ll_menu"));
        logoView = floatView.findViewById(ResourceHelper.getResId(this, "logo"));
        // The same logo per theme as DraggableFrameLayout shows.
        String logo = "mf_logo";
        // Theme "lky" gives "bz_logo", "hms" or "emt" gives "mf_logo_user", and any other theme
        // keeps "mf_logo".
        if (GlobalConfig.theme.equals(Brand.lky.string())) {
            logo = "bz_logo";
        } else if (GlobalConfig.theme.equals(Brand.hms.string()) || GlobalConfig.theme.equals(Brand.emt.string())) {
            logo = "mf_logo_user";
        }
        logoView.setImageResource(DrawableHelper.getDrawableId(this, logo));
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuView.getVisibility() == View.VISIBLE) {
                    menuView.hide();
                } else {
                    // Only the side counts here: the window's gravity puts the menu beside the logo.
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    menuView.dockAt(isRightSide() ? screenWidth : 0, 0, screenWidth);
                }
            }
        });
        // The drag listener handles the whole gesture, including deciding when a touch counts as a
        // click.
        logoView.setOnTouchListener(new DragListener());
        // The window wraps the logo alone until the menu opens.
        menuView.hide();
        // The params are made last, once the view exists, and start on the left side, which
        // matches the logo's docked-left start.
        params = createLayoutParams();
    }

    private boolean isRightSide() {
        // Gravity.END includes the relative-direction bit, so the mask keeps START or END and
        // compares it with END; while a drag is under way gravity is START, so this reads false
        // until release.
        return (params.gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    /**
     * Docks the window to a screen side: the logo sits at that side of the window, so an open
     * menu extends towards the middle.
     */
    private void dock(boolean right) {
        params.gravity = Gravity.TOP | (right ? Gravity.END : Gravity.START);
        // x goes back to 0 so the window touches the chosen edge whatever gravity it had during
        // the drag; y keeps the dragged height.
        params.x = 0;
        ((FrameLayout.LayoutParams) logoView.getLayoutParams()).gravity =
                Gravity.CENTER_VERTICAL | (right ? Gravity.END : Gravity.START);
        // The logo's gravity inside the window, set just above, moves to the same side, so in a
        // window widened by an open menu the logo stays against the screen edge; the dot follows
        // it here.
        if (right) {
            logoView.dockRight();
        } else {
            logoView.dockLeft();
        }
        // requestLayout makes the changed gravity of the logo's layout params take effect.
        logoView.requestLayout();
    }

    /**
     * Moves the window with the logo; on release it docks to the nearer side. A touch that never
     * moves past the touch slop is a click.
     */
    private class DragListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are relative to the screen, so they do not shift as the
                    // window moves under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    int[] location = new int[2];
                    // x comes from the on-screen position because after a right dock params.x is 0
                    // measured from the right edge; on a 1080 px screen a 150 px window docked
                    // right is at 930, and the first move switches to START gravity with x at 930
                    // plus dx, so it does not jump.
                    floatView.getLocationOnScreen(location);
                    startX = location[0];
                    // Gravity is always TOP, so params.y is already the top offset that update
                    // writes back.
                    startY = params.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    int slop = ViewConfiguration.get(FloatViewService.this).getScaledTouchSlop();
                    // Movement inside the slop changes nothing; with a slop of 24 px a 10 px
                    // jitter still ends as a click on release.
                    if (!dragging && Math.abs(dx) < slop && Math.abs(dy) < slop) {
                        return true;
                    }
                    if (!dragging) {
                        dragging = true;
                        // The menu is closed and gravity switched to a left offset once, when the
                        // drag begins.
                        menuView.hide();
                        params.gravity = Gravity.TOP | Gravity.START;
                    }
                    params.x = startX + (int) dx;
                    // y is clamped so the window cannot go above the top of the screen; x is left
                    // unclamped.
                    params.y = Math.max(0, startY + (int) dy);
                    update();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // On a 1080 px wide screen a release at rawX 700 is past 540 and docks
                        // right; a release at exactly 540 docks left.
                        dock(event.getRawX() > getResources().getDisplayMetrics().widthPixels / 2);
                        update();
                    } else {
                        // Because this listener consumes every event, the view's own click
                        // detection never runs, so the click that toggles the menu is fired here.
                        v.performClick();
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    private void update() {
        // updateViewLayout on a view that is not attached throws, so moves made while the window
        // is removed are skipped.
        if (added) {
            windowManager.updateViewLayout(floatView, params);
        }
    }

    /**
     * A window as large as its content, docked to the left at half the screen's height. It never
     * takes focus, and touches outside it reach the game.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O, overlay windows above other apps must use TYPE_APPLICATION_OVERLAY;
            // TYPE_PHONE is kept for older versions.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.y = getResources().getDisplayMetrics().heightPixels / 2;
        return lp;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to activities started from the float view, which a context
     * other than an activity requires.
     */
    private static class NewTaskContext extends ContextWrapper {

        NewTaskContext(Context base) {
            super(base);
        }

        @Override
        public void startActivity(Intent intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            super.startActivity(intent);
        }
    }
}
