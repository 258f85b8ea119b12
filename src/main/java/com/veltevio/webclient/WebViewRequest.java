/*
 * Names the event strings exchanged with the web page and gives a two-value status; makeResponse
 * builds the matching reply name.
 */
package com.veltevio.webclient;

public final class WebViewRequest {
    public static String LOGIN = "login";                       // 登录
    public static String HEARTBEAT = "heartbeat";               // 心跳
    public static String INIT = "init";                         // 初始化
    public static String RESTART = "restart";                   // 重新启动
    public static String EXIT = "exit";                         // 退出游戏

    public static String PAY = "pay";                           // 支付
    public static String LOGOUT = "logout";                     // 登出

    public static String REQUEST_ADV = "requestAdv";            // 请求广告

    public static String UPDATE_CLIENT = "updateClient";        // 客户端更新
    public static String LOGOUT_FROM_SDK = "logoutFromSDK";     // 从SDK退出登录
    public static String ACCOUNT_CENTER = "accountCenter";      // 账号中心

    public static String OPEN_WEBVIEW = "openWebview";          // 打开WebView
    public static String UPLOAD_STATISTIC = "uploadStatistic";  // 上传统计

    /**
     * Prefixes "on_" to the event, so makeResponse(LOGIN) gives "on_login" and makeResponse(PAY)
     * gives "on_pay".
     */
    public static String makeResponse(String event) {
        return "on_" + event;
    }

    /**
     * Result of a request, either OK or FAIL.
     */
    public enum Status {
        OK,
        FAIL
    }
}
