/*
 * Sends app lifecycle and payment events to AppsFlyer, Facebook App Events and Firebase Analytics
 * through one shared instance. Each public method builds its own payloads and forwards them to all
 * three services. logSignUp, logLogin and logPurchase return at once when
 * AppConfig.analyticsEnabled is false. logPurchase stores the transaction id in the CacheStore
 * list under "PayEvent" so each id is reported once, sends sandbox builds to a separate
 * "SandboxPay" event, and otherwise passes the amount to logLtv, which keeps a running lifetime
 * value in SharedPreferences and may emit "purchase_sev". The static firebaseAnalytics must be
 * assigned before any method that reaches it runs.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.api.AppConfig;
import app.model.GlobalConfig;

import app.permission.CacheStore;
import app.permission.Logger;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.base.MF;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static Analytics instance = new Analytics();

    public static FirebaseAnalytics firebaseAnalytics;

    public static Analytics getInstance() {
        return instance;
    }

    public synchronized void logSignUp(Context context) {
        if (!AppConfig.analyticsEnabled)
            return;

        // appsflyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_registration_method", "all");
        eventValue.put("af_customer_user_id", "");
        AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", eventValue);

        // facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(context, AppConfig.facebookAppId);
        logger.logEvent("fb_mobile_complete_registration");

        // firebase
        firebaseAnalytics.logEvent("sign_up", null);
    }

    public synchronized void logTutorialComplete(Context context) {
        // facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(context, AppConfig.facebookAppId);
        logger.logEvent("fb_mobile_tutorial_completion");

        // appsflyer
        AppsFlyerLib.getInstance().logEvent(context, "af_tutorial_completion", null);

    }

    /**
     * The Facebook logger here is created without AppConfig.facebookAppId, so the SDK falls back
     * to its default application id.
     */
    public synchronized void logLogin(Context context) {
        if (!AppConfig.analyticsEnabled)
            return;

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("AP_LOGIN", "af_login");
        eventValue.put("af_customer_user_id", "");

        AppsFlyerLib.getInstance().logEvent(context, "af_login", eventValue);

        // 无收入参数
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("Login");
        // firebase
        firebaseAnalytics.logEvent("login", null);
    }

    public synchronized void logPurchase(Context context, String externalTxnId, double realAmount) {
        if (!AppConfig.analyticsEnabled)
            return;

        // The cached list is read, searched and written back on each call, and the instance lock
        // keeps two concurrent calls from both missing the same id. Example: a first call with
        // "T1" finds no list and stores ["T1"]; a retry with "T1" returns here before anything is
        // logged.
        ArrayList<String> list = (PayEventList<String>) CacheStore.getInstance(context).get("PayEvent");
        if (list != null && list.contains(externalTxnId))
            return;
        if (list != null && !list.contains(externalTxnId)) {
            list.add(externalTxnId);
            CacheStore.getInstance(context).put("PayEvent", list);
        } else {
            ArrayList<String> listPayEvent = new PayEventList<>();
            listPayEvent.add(externalTxnId);
            CacheStore.getInstance(context).put("PayEvent", listPayEvent);
        }

        // appsflyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, realAmount);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, "product_id");
        eventValue.put(AFInAppEventParameterName.CURRENCY, GlobalConfig.moneyCode);

        // firebase
        Bundle params = new Bundle();
        params.putDouble("value", realAmount);
        params.putString("currency", GlobalConfig.moneyCode);

        // 沙盒版本的支付单独记录为 SandboxPay
        app.model.AppConfig appConfig = CacheStore.getInstance(context).get("mf_config");
        // When the cached server config names the running app version as its sandbox version, the
        // payment goes out only as "SandboxPay" on all three services, and the standard purchase
        // events and the LTV total are left untouched.
        if (appConfig != null && appConfig.getSandbox_version().equals(MF.mfContext.appVersion)) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context, AppConfig.facebookAppId);
            logger.logEvent("SandboxPay", realAmount);
            AppsFlyerLib.getInstance().logEvent(context, "SandboxPay", eventValue);

            // firebase
            firebaseAnalytics.logEvent("SandboxPay", params);
            return;
        }
        // appsflyer
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, eventValue);
        // fb
        AppEventsLogger logger = AppEventsLogger.newLogger(context, AppConfig.facebookAppId);
        // GlobalConfig.moneyCode must be an ISO 4217 code, because Currency.getInstance throws on
        // an unknown code, and by this point the AppsFlyer purchase has already been sent.
        Currency currency = Currency.getInstance(GlobalConfig.moneyCode);
        logger.logPurchase(BigDecimal.valueOf(realAmount), currency);

        // firebase
        firebaseAnalytics.logEvent("pay", params);

        logLtv(context, realAmount);
    }

    /**
     * Without a threshold the running total is not updated either, so purchases made then never
     * count toward it.
     */
    private void logLtv(Context context, double realAmount) {
        if (GlobalConfig.drLimit == null || GlobalConfig.drLimit.isEmpty()) {
            Logger.warn("purchase_sev", "No LTV threshold");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("mf_iap_ltv_chase", Context.MODE_PRIVATE);
        // BigDecimal.valueOf goes through Double.toString, so 0.1 adds as exactly 0.1 and repeated
        // sums don't drift the way doubles would. The total is kept as a decimal string and starts
        // from "0.0".
        BigDecimal realAmountBD = BigDecimal.valueOf(realAmount);
        BigDecimal priorLTV = new BigDecimal(sharedPreferences.getString("mf_iap_ltv_value", "0.0"));
        BigDecimal currentLTV = priorLTV.add(realAmountBD);
        sharedPreferences.edit().putString("mf_iap_ltv_value", currentLTV.toString()).apply();

        logHighValuePurchase(priorLTV, currentLTV, realAmountBD);
    }

    /**
     * With a threshold of 100: a prior total of 80 plus 30 gives 110 and crosses it, so the value
     * sent is the whole 110. A later purchase of 20 on a prior of 110 sends just 20. A total of 90
     * sends nothing.
     */
    private void logHighValuePurchase(BigDecimal priorLTV, BigDecimal currentLTV, BigDecimal realAmountBD) {
        // drLimit must be a decimal number string, or this throws.
        BigDecimal threshold = new BigDecimal(GlobalConfig.drLimit);
        if (currentLTV.compareTo(threshold) >= 0) {
            Bundle eventValues = new Bundle();
            eventValues.putString("currency", GlobalConfig.moneyCode);
            if (priorLTV.compareTo(threshold) < 0) {
                eventValues.putDouble("value", currentLTV.doubleValue());
            } else {
                eventValues.putDouble("value", realAmountBD.doubleValue());
            }
            firebaseAnalytics.logEvent("purchase_sev", eventValues);
        }
    }

    /**
     * A null context or name is ignored. Otherwise the same name is sent unchanged to all three
     * services, with no parameters and without checking AppConfig.analyticsEnabled.
     */
    public void logEvent(Context context, String eventName) {
        if (context == null || eventName == null)
            return;

        // fb
        AppEventsLogger logger = AppEventsLogger.newLogger(context, AppConfig.facebookAppId);
        logger.logEvent(eventName);
        // af
        AppsFlyerLib.getInstance().logEvent(context, eventName, null);

        // firebase
        firebaseAnalytics.logEvent(eventName, null);
    }
}
