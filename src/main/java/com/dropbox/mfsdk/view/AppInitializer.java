/*
 * Holds one static step that changes the activity window's attributes; the private constructor
 * leaves the class with no instances.
 */
package com.dropbox.mfsdk.view;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window setup MFActivity runs once its content is set, before MF.hideNav. Navigation hiding is
 * left to MF.hideNav, which honours setIsNeedHideNav.
 */
public class AppInitializer {

    private AppInitializer() {
    }

    /**
     * From P on, the full-screen window is laid out into the display cutout on the short edges,
     * as the game's own activity is, so the SDK screens cover the same area. Older versions have
     * no cutout mode and are left as they are.
     */
    public static void init(MFActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            // The field is changed on the window's attribute object, and setAttributes is what
            // makes the window apply the new cutout mode.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }
}
