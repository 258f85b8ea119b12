/*
 * Creates the floating logo overlay in an activity's content frame and passes dot, visibility and
 * bind-entry calls on to it. Each of those calls does nothing while no view is held. show reuses
 * the held view when its context is the same object; otherwise it inflates a new one and adds it
 * to the activity. DraggableFrameLayout calls release when it detaches, which clears the reference
 * only if it is the current view.
 */
package com.dropbox.mfsdk.floatview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import app.permission.ResourceHelper;
import app.permission.Logger;

/**
 * Lazily created single instance holding at most one float view, tied to the context last shown,
 * until that view leaves its window.
 */
public class FloatLayoutManager {

    private static FloatLayoutManager instance;
    private DraggableFrameLayout floatView;

    private FloatLayoutManager() {
    }

    public static FloatLayoutManager getInstance() {
        if (instance == null) {
            instance = new FloatLayoutManager();
        }
        return instance;
    }

    /** A float view that has left its window is let go, and with it its activity. */
    void release(DraggableFrameLayout view) {
        // Compares identity, so a release from an older view that show has replaced leaves the
        // current view held.
        if (floatView == view) {
            floatView = null;
        }
    }

    public void setLogoDot(boolean visible) {
        if (floatView != null) {
            floatView.setLogoDot(visible);
        }
    }

    public boolean isLogoVisible() {
        if (floatView == null) {
            return false;
        }
        return floatView.isLogoVisible();
    }

    public void hideFloat() {
        if (floatView != null) {
            floatView.hide();
        }
    }

    public void show(Context context) {
        //如果之前在同一个context中创建过该view则直接显示
        if (floatView != null && floatView.getContext() == context) {
            floatView.show();
            return;
        }
        // Inflated with no parent, so addView below gives it FrameLayout's default match-parent
        // size and the overlay covers the content area.
        floatView = (DraggableFrameLayout) LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "mf_widget_float_view2"), null);
        Logger.log("FloatLayout", floatView.toString());
        // Needs an Activity context; android.R.id.content is the activity's content FrameLayout.
        FrameLayout contentView = (FrameLayout) ((Activity) context).getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        contentView.addView(floatView);
        // A newly created view starts with both red dots off.
        floatView.setDots(false, false);
    }


    public void setDots(boolean isShowLogoRedDot, boolean isShowFeedbackMessageRedDot) {
        if (floatView != null) {
            floatView.setDots(isShowLogoRedDot, isShowFeedbackMessageRedDot);
        }
    }

    public void setBindVisible(boolean visible) {
        if (floatView != null) {
            floatView.setBindVisible(visible);
            // The menu changes its own width in setBindVisible, so the overlay is redrawn
            // afterwards.
            floatView.invalidate();
        }
    }
}
