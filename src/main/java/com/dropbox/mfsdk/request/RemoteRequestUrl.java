/*
 * Holds the SDK's network endpoints as mutable static state: a main host, a second host for the
 * XTJ calls, and region and mode flags. setHostType, setHOST or setDebug choose the hosts. Every
 * endpoint method joins the current host with a fixed path each time it is called, so a host
 * change affects only URLs built afterwards. The host must therefore be chosen before the first
 * request is built.
 */
package com.dropbox.mfsdk.request;

import app.api.AppConfig;

import com.dropbox.mfsdk.enums.MFHostType;

/**
 * 远程请求接路径
 */
public class RemoteRequestUrl {
	public static boolean IsDebug = false;
	public static boolean IsChessClass = false;
	public static boolean IsUsEu = false;
	public static boolean IsTwCheck = false;
	public static boolean IsKoLocal = false;
	public static String User_Center = "";
	public static String FB_Page = "";
	public static String Customer = "";
	private static String host = "https://sdk.platform.example";
	private static String xtjHost = "https://xtj.platform.example";
	public static String gameHubUrl = "";
	/**
	 * Debug mode returns a fixed development hub. Otherwise it returns gameHubUrl, which stays
	 * empty until a caller assigns it.
	 */
	public static String gameHub() {
		if (IsDebug) {
			return "https://devhub.platform.example";
		} else {
			return gameHubUrl;
		}
	}
	public static void setHOST(String hs) {
		host = hs;
	}
	public static String getHOST() {
		return host;
	}

	/**
	 * Turning debug on replaces host. Turning it off only clears IsDebug and leaves host as it
	 * was. A later setHostType call writes host again, so whichever of the two runs last wins.
	 */
	@Deprecated
	public static void setDebug(boolean debug) {
		IsDebug = debug;
		if (debug) {
			host = "https://sdkdev.platform.example";
		}
	}

	public static void setHostType(MFHostType hostType) {
		// verify_tw changes only host, keeps whatever xtjHost already held, and switches off
		// analytics in AppConfig. A flag set by an earlier call stays true after a call with
		// another type. A type with no case leaves everything unchanged.
		switch (hostType) {
			case pro_chess:
				host = "https://boardgame.example";
				xtjHost = "https://xtj.platform.example";
				IsChessClass = true;
				break;
			case pro_hk:
				host = "https://sdk.platform.example";
				xtjHost = "https://xtj.platform.example";
				break;
			case pro_ko:
				host = "https://sdk.ko.platform.example";
				xtjHost = "https://xtj.ko.platform.example";
				IsKoLocal = true;
				break;
			case pro_us_eu:
				 host = "https://west.platform.example";
				 xtjHost = "https://xtj.west.platform.example";
				 IsUsEu = true;
			     break;
			case verify_tw:
				host = "https://sdktw.platform.example";
				IsTwCheck = true;
				AppConfig.analyticsEnabled = false;
				break;
		}
	}

	/**
	 * For example, after setHostType(pro_ko) this returns the pro_ko host followed by
	 * /rest/v3/device/auth.
	 */
	public static String localAccount(){
		return host + "/rest/v3/device/auth";
	}
	public static String mfSwitch(){
		return host + "/rest/v3/switch";
	}
	public static String agreement(){
		return host + "/rest/v3/agreement";
	}
	public static String mfBind(){
		return host + "/rest/v3/bind";
	}
	
    public static String createOrder(){
    	return  host + "/rest/v3/order/create";
    }
    public static String PayCenter(){
		return host + "/rest/v2/pay";
	}
    public static String Mol(){
		return host + "/rest/v2/pay/mol";
	}
    public static String CsMsgNew(){
		return host + "/rest/v3/messages";
	}
    public static String Log(){
		return host + "/rest/v3/log/android";
	}
    public static String ForgotPassword(){
		return host + "/rest/v3/reset";
	}

	public static String customerUrl() {
		return Customer;
	}

	public static String googleNotify(){
		return host + "/rest/v3/pay/notify/GooglePlay";
	}

	public static String OneStoreNotify(){
		return host + "/rest/v3/pay/notify/OneStore";
	}

	public static String associatePhone(){
    	return host + "/rest/v3/bind/phone";
	}

	public static String sendCode(){
    	return host + "/rest/v3/bind/phone/send/code";
	}

	public static String localCountry(){
   	return host + "/rest/v3/country";
	}

	public static String plugin(){
		return host + "/rest/v3/games/plugin";
	}

	public static String fcmToken(){
		return host + "/rest/v3/set/fcm/token";
	}

	/**
	 * The two XTJ endpoints read xtjHost, not host, so setHOST and setDebug do not move them.
	 */
	public static String XTJ_Event() {
		return xtjHost + "/api/v1/service/event";
	}

	public static String XTJ_Init() {
		return xtjHost + "/api/v1/service/init";
	}

}
