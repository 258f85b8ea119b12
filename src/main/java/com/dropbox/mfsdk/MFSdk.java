/*
 * A lazily created, single MF subclass that makes the Samsung and OneStore purchase hooks do
 * nothing and sets the reported SDK version after the base app init.
 */
package com.dropbox.mfsdk;

import app.api.AppConfig;

import android.app.Application;

import com.dropbox.mfsdk.base.MF;

public class MFSdk extends MF {
    private static MFSdk instance;

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized MFSdk getInstance() {
        if (instance == null) {
            instance = new MFSdk();
        }
        return instance;
    }

    @Override
    public void requestSamSungPurchases() {}

    @Override
    public void loopRequestOneStorePurchases() {}

    @Override
    public void AppInit(Application application, String str) {
        super.AppInit(application,str);
        AppConfig.sdkVersion = "4.3.0P";
    }
}
