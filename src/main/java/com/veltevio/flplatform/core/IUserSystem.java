/*
 * Declares the host actions that the page's messages map onto. NativeHandle calls exactly one of
 * these per message code, always on the main thread. The shell entries come first and the SDK
 * entries after them.
 */
package com.veltevio.flplatform.core;

import org.json.JSONObject;

/**
 * What the game page can ask of the host activity. NativeHandle calls one of these for each
 * message code; a JSONObject argument is the page's whole message, "method" included.
 * BaseActivity covers the shell's own entries, and its subclass the ones that call the SDK.
 */
public interface IUserSystem {

    // ---- shell ----
    void runRuntime();

    /**
     * Takes JSON text that is already built and hands it to the page. Examples are the onReload
     * message and each result that MainActivity.answer builds.
     */
    void callJS(String str);

    void onExitGameDialog();

    void onFinallyExitGame();

    void restart();

    void copyToClipBoard(String str);

    void getChannelName();

    void openURL(JSONObject jsonObj);

    void loadAds(JSONObject jsonObj);

    void showAds(JSONObject jsonObj);

    void loadGame(JSONObject jsonObj);

    void showGame(JSONObject jsonObj);

    void getSkuPriceInfo(JSONObject jsonObj);

    // thirdService
    void onService();

    // ---- SDK ----
    void goLogin();

    void goSwitchUser();

    /**
     * The remark read here is the one MainActivity keeps until the bought product is reported.
     */
    void goPurchase(JSONObject jsonObj);

    void goBindAccount(JSONObject jsonObj);

    void goBindPhone(JSONObject jsonObj);

    void invokeLog(JSONObject jsonObj);

    void share(JSONObject jsonObj);

    void review(JSONObject jsonObj);

    void showTool();
}
