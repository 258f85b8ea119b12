package com.dropbox.mfsdk.floatwindow;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dropbox.mfsdk.floatview.DraggableFrameLayout;

import app.permission.Logger2;
import app.permission.ResourceHelper;

/**
 * Float logo and menu for games that are not single-activity: the same mf_widget_float_view2
 * view FloatLayoutManager adds to an activity, added here to a window of its own above the app
 * (TYPE_APPLICATION_OVERLAY from O, TYPE_PHONE before), so it stays over every activity. MF
 * starts and binds it in initAndLogin and reaches it through FloatViewBinder.
 */
public class FloatViewService extends Service {

    private static final String TAG = "FloatViewService";

    private final FloatViewBinder binder = new FloatViewBinder();
    private WindowManager windowManager;
    private DraggableFrameLayout floatView;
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
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The first call inflates the view and adds it with both dots off. Later calls show the logo
     * again on the same view.
     */
    public void showFloat() {
        if (floatView == null) {
            // The menu entries start activities from the view's context, which here is not an
            // activity, so they are inflated in a context that starts them in a new task.
            Context context = new NewTaskContext(this);
            floatView = (DraggableFrameLayout) LayoutInflater.from(this).cloneInContext(context)
                    .inflate(ResourceHelper.getLayoutId(this, "mf_widget_float_view2"), null);
            Logger2.log("FloatLayout", floatView.toString());
            floatView.setDots(false, false);
        } else {
            floatView.show();
        }
        if (!added) {
            try {
                windowManager.addView(floatView, createLayoutParams());
                added = true;
            } catch (RuntimeException e) {
                // Without the "display over other apps" grant the window is refused.
                Logger2.error(TAG, "add float window failed: " + e.getMessage());
            }
        }
    }

    /**
     * Like FloatLayoutManager.hideFloat: the logo turns invisible and the menu closes, while the
     * window stays for the next showFloat.
     */
    public void hideFloat() {
        if (floatView != null) {
            floatView.hide();
        }
    }

    public boolean isShow() {
        if (floatView == null || !added) {
            return false;
        }
        View logo = floatView.findViewById(ResourceHelper.getResId(this, "logo"));
        return logo != null && logo.getVisibility() == View.VISIBLE;
    }

    public void setBindVisible(boolean visible) {
        if (floatView != null) {
            floatView.setBindVisible(visible);
            floatView.invalidate();
        }
    }

    /**
     * The red dot on the logo. Before the first showFloat there is no view and nothing changes.
     */
    public void showDot(boolean visible) {
        if (floatView != null) {
            floatView.setLogoDot(visible);
        }
    }

    @Override
    public void onDestroy() {
        if (floatView != null && added) {
            try {
                windowManager.removeView(floatView);
            } catch (RuntimeException e) {
                Logger2.error(TAG, "remove float window failed: " + e.getMessage());
            }
        }
        added = false;
        floatView = null;
        super.onDestroy();
    }

    /**
     * A window over the whole screen, as the activity content frame is for FloatLayoutManager, so
     * the logo can be dragged to either edge. It never takes focus, so keys and the keyboard stay
     * with the game.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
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
