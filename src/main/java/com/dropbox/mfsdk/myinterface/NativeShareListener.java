/*
 * Two callbacks around a system share sheet: the chosen target, and the sheet's return.
 */
package com.dropbox.mfsdk.myinterface;

import android.content.ComponentName;

public interface NativeShareListener {

    /**
     * The target the user picked in the system share sheet.
     */
    void onShared(ComponentName componentName);

    /**
     * The share sheet returned.
     */
    void onSuccess();
}
