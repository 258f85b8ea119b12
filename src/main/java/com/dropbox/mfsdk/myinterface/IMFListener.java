/*
 * The callback set the game implements: results arrive as JSON text, purchases as the billing
 * library's Purchase.
 */
package com.dropbox.mfsdk.myinterface;

import com.android.billingclient.api.Purchase;

/**
 * The game's listener. taskId tells the call: 1 init/login, 2 switch account, 3 pay, 4 bind.
 */
public interface IMFListener {

    void onSuccess(int taskId, String jsonObj);

    void onFailed(int taskId, int code, String jsonObj);

    void onPurchasesUpdate(Purchase purchase);

    void onQuit(int code, String obj);
}
