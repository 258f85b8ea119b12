package com.dropbox.mfsdk.base;

import app.api.AppConfig;
import app.api.ServerApi;
import app.model.GlobalConfig;
import app.model.OrderCache;
import app.model.OrderResponse;
import app.permission.AndroidUtils;
import app.permission.CacheStore;
import app.permission.ImageUtil;
import app.permission.Logger;
import app.permission.MetaDataUtils;
import app.permission.OrderCacheStore;
import app.permission.PackageUtils;
import app.permission.PermissionUtil;
import app.permission.ResourceHelper;
import app.permission.AdvertisingId;
import app.share.ShareResultReceiver;
import analytics.Analytics;
import media.PayWayReader;
import startup.ConfigLoader;
import net.sydalor.ResponseHandler;
import net.sydalor.ResultCallback;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.entry.CountryInfo;
import com.dropbox.mfsdk.enums.AgreementType;
import com.dropbox.mfsdk.enums.GroupType;
import com.dropbox.mfsdk.enums.MFHostType;
import com.dropbox.mfsdk.fcm.FcmPush;
import com.dropbox.mfsdk.floatview.FloatLayoutManager;
import com.dropbox.mfsdk.floatwindow.FloatViewService;
import com.dropbox.mfsdk.google.BillingManager;
import com.dropbox.mfsdk.google.GPBridgeActivity;
import com.dropbox.mfsdk.myinterface.IMFListener;
import com.dropbox.mfsdk.myinterface.NativeShareListener;
import com.dropbox.mfsdk.myinterface.OnCheckPackageListener;
import com.dropbox.mfsdk.myinterface.OnEvaluationDialogClickListener;
import com.dropbox.mfsdk.myinterface.OnLocalCountryListener;
import com.dropbox.mfsdk.myinterface.OnReceiveMessageListener;
import com.dropbox.mfsdk.myinterface.ShareCallback;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.services.CheckPackageService;
import com.dropbox.mfsdk.view.AgreementDialog;
import com.dropbox.mfsdk.view.AssociatePhoneDialog;
import com.dropbox.mfsdk.view.EvaluationDialog;
import com.dropbox.mfsdk.view.LoadingDialog;
import com.dropbox.mfsdk.view.MFActivity;
import com.dropbox.mfsdk.view.NoticeView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Abstract only because of the two purchase-poll methods at the end; everything else is
 * implemented here and works on shared static state, so several instances would share one
 * listener, handler and float UI.
 */
public abstract class MF {

    private static final String logTag = "MF";

    /**
     * Message code for the poll task run by TaskHandler. updateUserInfo queues it one second
     * ahead, onResume sixty seconds ahead, and each run queues the next one.
     */
    public static final int RED_POINT_HANDLE_WHAT = 1516;


    /**
     * Its listener, not imfListener, receives the billing listener results and the reports from
     * switchFailed and bindFailed, under entry 3 for purchases, 2 for switch and 4 for bind.
     */
    public static AppConfig mfContext = new AppConfig();

    /**
     * Stays null below Lollipop, and TaskHandler then uses a fixed 300-second poll delay instead
     * of a random one.
     */
    private ThreadLocalRandom random;

    private static final boolean assertionsOff = true;

    /**
     * Set by initAndLogin and called directly by mHandler, the order callbacks and the poll, so
     * initAndLogin must run before any result message or purchase flow reaches them.
     */
    public static IMFListener imfListener = null;

    /**
     * initAndLogin sets mFM when singleActivity is true; otherwise it binds FloatViewService and
     * the connection fills mFloatViewService. The float helpers below check each for null and act
     * on whichever one exists.
     */
    public static FloatViewService mFloatViewService;
    public static FloatLayoutManager mFM;

    /**
     * Static and overwritten by each nativeShare call, so only the most recent share sheet's
     * listener hears the result in nativeShareResults.
     */
    public static NativeShareListener shareSheetListener;

    /**
     * Receives the unread counts from the poll, but only when at least one of them is non-zero.
     */
    private OnReceiveMessageListener receiveMessageListener;
    /**
     * Handed to CheckPackageService when its connection is made, which is why
     * startCheckPackageName stores it before calling bindService.
     */
    private OnCheckPackageListener checkPackageListener;

    /**
     * Shows a NoticeView with the given text inside the dialog from LoadingDialog.getInstance,
     * then makes that dialog's window full screen and centred. The window settings are applied
     * after the content is shown, so they change the dialog as it is already displayed.
     */
    public static void ForceUpdate(Context context, String noticeString) {
        LoadingDialog pDialog = LoadingDialog.getInstance(context);
        NoticeView view = new NoticeView(context, pDialog, noticeString);
        pDialog.showContentView(view);
        Window window = pDialog.getWindow();
        if (!assertionsOff && window == null) throw new AssertionError();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Ten pixels of padding on the left and right keep the notice off the screen edges; top
        // and bottom stay at zero.
        window.getDecorView().setPadding(10, 0, 10, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    /**
     * Public and static so results can be posted to it from outside this class; initHandlers
     * creates it on the main looper and defines the message layout it decodes.
     */
    public static Handler mHandler;

    /**
     * onSuccess gets a map from product id to formatted price; onField gets a Throwable carrying
     * the billing library's debug message when the query fails.
     */
    public interface OnSkuPriceInfoCallback {
        void onSuccess(Map<String, String> skuPriceInfo);

        void onField(Throwable throwable);
    }

    /**
     * openGameHub reports 300 when not initialised, 301 when not logged in and 303 when the hub
     * URL is empty.
     */
    public interface OnOpenGameHubListener {
        void onSuccess();

        void onFailed(int code, String msg);
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        this.receiveMessageListener = listener;
    }

    /**
     * Three outcomes: granted; denied, where the flow may ask again; and denied with "don't ask
     * again" set, after the user declined to open the settings page.
     */
    public interface OnPermissionListener {
        void onPermissionGranted();
        void onPermissionDenied();
        void onAlwaysDeniedAndCancel();
    }

    /**
     * Builds both main-looper handlers. mHandler decodes arg2 as the outcome (0 success, -1
     * failure with the error type in arg1, 1 quit, 2 purchase update with the Purchase in obj) and
     * what as the operation. It calls imfListener without a check, so initAndLogin sets that field
     * before calling this method.
     */
    protected void initHandlers(Context context) {

        // ThreadLocalRandom is used only from Lollipop up; on older devices random stays null and
        // the poll delay is not randomised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            random = ThreadLocalRandom.current();
        }

        // Replaces any earlier TaskHandler in the static field, so an older handler's queued poll
        // is not removed by later removeMessages calls on the new one.
        mTaskHandler = new TaskHandler(context.getMainLooper(), this);
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Success branch. Entries 1, 2 and 4 carry user JSON that is loaded into AppConfig
                // before the listener hears about it; any other entry is forwarded as is.
                if (msg.arg2 == 0) {
                    final int entry = msg.what;
                    // Entry 1 is init. When assessCtrl is "1" the in-app review info is fetched
                    // now, so that evaluateByCore can later show the review sheet instead of
                    // falling back to the store page.
                    if (entry == 1) {
                        Logger.debug("HandleMessage:", "INIT_SUCCESS");
                        if (GlobalConfig.assessCtrl.equals("1")) {
                            try {
                                // requestReviewFlow runs asynchronously and its result lands in
                                // the static reviewInfo; any failure is only logged and leaves
                                // reviewInfo null.
                                ReviewManager googleReviewManager = ReviewManagerFactory.create(context);
                                Task<ReviewInfo> reviewInfoTask = googleReviewManager.requestReviewFlow();
                                reviewInfoTask.addOnCompleteListener(
                                        new OnCompleteListener<ReviewInfo>() {
                                            @Override
                                            public void onComplete(@NonNull Task<ReviewInfo> task) {
                                                try {
                                                    reviewInfo = task.getResult();
                                                } catch (Exception e) {
                                                    Logger.error("GoogleReview", e.getMessage());
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                Logger.error("GoogleReview", e.getMessage());
                            }
                        }
                        // obj holds the server's user JSON as a string, with the keys username,
                        // uuid, user_type, new and status read below.
                        String jsonStr = (String) msg.obj;
                        JSONObject jsonObject = JSON.parseObject(jsonStr);

                        // Must come before updateUserInfo, which reads AppConfig.username and
                        // AppConfig.newUser that this call has just set.
                        loadUserInfo(jsonObject);

                        // Runs before the status check below, so even a banned account reports the
                        // enter event, attaches the billing listener and queues the first poll
                        // before onQuit is called.
                        MF.this.updateUserInfo(context, "S1", AppConfig.appId, AppConfig.username, AppConfig.newUser);
                        // A negative status counts as banned: the listener gets quit code 7 and
                        // the return skips onSuccess and hideNav.
                        if (jsonObject.getIntValue("status") < 0) {
                            imfListener.onQuit(7, "Account banned!");
                            return;
                        }
                    }
                    // Entry 2 is account switch. It also sets the new uuid as the AppsFlyer
                    // customer id and the Facebook App Events user id, which the init and bind
                    // branches do not.
                    if (entry == 2) {
                        Logger.debug("HandleMessage:", "SWITCH_SUCCESS");
                        AppsFlyerLib.getInstance().setCustomerUserId(AppConfig.uuid);
                        AppEventsLogger.setUserID(AppConfig.uuid);
                        String jsonStr = (String) msg.obj;
                        final JSONObject jsonObject = JSON.parseObject(jsonStr);

                        loadUserInfo(jsonObject);

                        MF.this.updateUserInfo(context, "S1", AppConfig.appId, AppConfig.username, AppConfig.newUser);
                        if (jsonObject.getIntValue("status") < 0) {
                            imfListener.onQuit(7, "Account banned!");
                            return;
                        }
                    }
                    // Entry 4 is bind. It loads the user data the same way as init, without the
                    // review prefetch.
                    if (entry == 4) {
                        Logger.debug("HandleMessage:", "BIND_SUCCESS");
                        String jsonStr = (String) msg.obj;
                        JSONObject jsonObject = JSON.parseObject(jsonStr);

                        loadUserInfo(jsonObject);

                        MF.this.updateUserInfo(context, "S1", AppConfig.appId, AppConfig.username, AppConfig.newUser);
                        if (jsonObject.getIntValue("status") < 0) {
                            imfListener.onQuit(7, "Account banned!");
                            return;
                        }
                    }
                    // For entries 1, 2 and 4 with a non-negative status, the raw JSON string is
                    // what the listener receives as the result.
                    imfListener.onSuccess(entry, (String) msg.obj);
                    // Reapplies the immersive flags once an SDK screen has finished and control
                    // returns to the game.
                    hideNav(context);
                } else if (msg.arg2 == -1) {
                    int entry = msg.what;
                    int errorType = msg.arg1;
                    String error = (String) msg.obj;
                    Logger.debug("HandleMessage:", "FAILURE" + entry);
                    imfListener.onFailed(entry, errorType, error == null ? "" : error);
                    // 恢复隐藏的导航栏
                    hideNav(context);
                } else if (msg.arg2 == 1) {
                    int entry = msg.what;
                    String msgText = (String) msg.obj;
                    Logger.debug("HandleMessage:", "QUIT" + entry);
                    imfListener.onQuit(entry, msgText);
                    Toast.makeText(context, msgText, Toast.LENGTH_SHORT).show();
                } else if (msg.arg2 == 2) {
                    Logger.debug("HandleMessage:", "PURCHASES_UPDATE" + ((Purchase) msg.obj).getProducts().get(0));
                    imfListener.onPurchasesUpdate((Purchase) msg.obj);
                }
            }
        };
    }

    /**
     * Sets userInfoLoaded, which later allows onResume to recreate the poll handler.
     */
    private static void loadUserInfo(JSONObject jsonObject) {
        AppConfig.userInfoLoaded = true;
        // getString leaves null for a missing key, so a reply without uuid makes the
        // TextUtils.isEmpty(uuid) checks elsewhere treat the user as not logged in.
        AppConfig.username = jsonObject.getString("username");
        AppConfig.uuid = jsonObject.getString("uuid");
        // The "user_type" value is kept in userType. A null value or "Visitor" counts as a
        // guest, and guests get the bind entry in the float view.
        AppConfig.userType = jsonObject.getString("user_type");
        // fastjson's getIntValue returns 0 for a missing key, so a reply without "new" counts as a
        // returning user.
        AppConfig.newUser = jsonObject.getIntValue("new") == 1;
        // Reaches whichever float UI exists; if neither has been built yet the call has no effect.
        setBindVisible(AppConfig.userType == null || AppConfig.userType.equals("Visitor"));
        Logger.debug("InitUserInfo", AppConfig.username + "|" + AppConfig.uuid + "|" + AppConfig.userType + "|" + AppConfig.newUser);
    }

    /**
     * The arguments are stored in serverId, serverName and roleId. The context must be an
     * Activity because of the cast for BillingManager.
     */
    public void updateUserInfo(Context context, String serverId, String servName, String roleId, boolean newUser) {
        AppConfig.serverId = serverId;
        AppConfig.serverName = servName;
        AppConfig.roleId = roleId;
        Logger.debug("UpdateUserInfo", AppConfig.serverId + "|" + AppConfig.serverName + "|" + AppConfig.roleId);
        // The newUser flag is sent as "1" or "0" with the enter event.
        ServerApi.reportEnterEvent(context, newUser ? "1" : "0");
        // Casts the context to Activity, creates BillingManager if needed and attaches
        // billingListener again on each login, switch or bind.
        BillingManager.getOrCreate((Activity) context).setListener(billingListener);
        // The first poll runs one second after user info is set; later polls are queued by
        // TaskHandler itself.
        if (MF.mTaskHandler != null) {
            MF.mTaskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, 1000);
        }
        // Fetches the FCM token only after the user is known.
        FcmPush.getToken(context);
    }

    /**
     * Routes Google Play billing events to mfContext.listener under entry 3. Setup completion is
     * ignored, and consume results are only logged, never reported.
     */
    private final BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onError(int error, String msg) {
            mfContext.listener.onFailed(3, error, msg);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase in the list is forwarded on its own, in list order.
            for (Purchase purchase : purchases) {
                mfContext.listener.onPurchasesUpdate(purchase);
            }
        }

        @Override
        public void onConsumeFinished(String token, int result, String msg) {
            // A result of 0 means the consume call succeeded; any other value is logged with its
            // code and message.
            if (result == 0) {
                Logger.info(logTag, "ConsumeSuccess:" + msg);
            } else {
                Logger.info(logTag, "ConsumeFailure:" + result + "::" + msg);
            }
        }

        @Override
        public void onVerifySuccess(String sku) {
            // A verified purchase is reported as a success whose result string is the product id.
            mfContext.listener.onSuccess(3, sku);
        }
    };


    /**
     * Does nothing unless needHideNav is set through setIsNeedHideNav. A non-Activity context fails
     * the cast, and that failure is swallowed.
     */
    public static void hideNav(Context context) {
        if (!AppConfig.needHideNav) {
            return;
        }
        try {
            int UIOption;
            // From KitKat, IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and hide
            // again; older versions use LOW_PROFILE, because the immersive flags do not exist
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UIOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                UIOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(UIOption);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens MFActivity with 101 in the "V" extra. SINGLE_TOP reuses the activity if it is already
     * on top instead of stacking another copy.
     */
    public static void switchMFAccount(Context context) {
        Intent intent = new Intent(context, MFActivity.class);
        intent.putExtra("V", 101);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Holds the result of bindService, so onDestroy unbinds only a connection that was actually
     * made.
     */
    private boolean checkPackageBound;

    private final ServiceConnection checkPackageConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the binder to come from CheckPackageService in the same process.
            CheckPackageService.LocalBinder binder = (CheckPackageService.LocalBinder) iBinder;
            CheckPackageService checkPackageService = binder.getService();
            checkPackageService.setListener(checkPackageListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.error("CheckPackageNameService", "ConnectionFailure");
        }
    };

    /**
     * Same role as checkPackageBound, for the float view service.
     */
    private boolean floatViewBound;

    private final ServiceConnection floatViewConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bind completes asynchronously after initAndLogin returns, so showFloatView and
            // hideFloatView do nothing for the service until this runs.
            mFloatViewService = ((FloatViewService.FloatViewBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so the float helpers stop calling a service that is gone.
            mFloatViewService = null;
            Logger.error("FloatViewService", "--------------disconnect");
        }
    };


    /**
     * Reports a failed switch under entry 2.
     */
    public static void switchFailed(int errorCode, String error) {
        mfContext.listener.onFailed(2, errorCode, error);
    }

    /**
     * When at least one permission is missing on Android 6.0 or later, shows a rationale dialog
     * and, on confirm, starts the request loop using settingsMessage. Cancelling the rationale
     * calls no listener method. On older versions, or when everything is already granted, the
     * listener hears granted at once.
     */
    public static void requestPermissionsWithDialog(
            final Context context,
            final OnPermissionListener listener,
            final String message,
            final String settingsMessage,
            final String... permissions) {
        if (PermissionUtil.getUngrantedPermissions(context, permissions).length > 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil.ConfirmCallback callback = new PermissionUtil.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    requestPermissionsAfterSettings(context, listener, settingsMessage, permissions);
                }

                @Override
                public void onCancel() {
                }
            };
            // message is the name of a string resource, not display text; it is looked up by name
            // here.
            String messageStr = AndroidUtils.getStringResourceByName(context, message);
            // Only a confirm button, labelled by the resource name "auth_ok"; the null gives no
            // second button label.
            PermissionUtil.showConfirmDialog(context, messageStr, "auth_ok",
                    null, callback);
        } else {
            listener.onPermissionGranted();
        }
    }

    /**
     * 请求权限，被拒绝时弹窗提示重新授权
     */
    static void requestPermissionsAfterSettings(final Context context,
                                                final OnPermissionListener listener,
                                                final String messageKey,
                                                final String[] permissions) {
        // The text is resolved once. Each ordinary denial shows it with retry and quit buttons,
        // and retry calls this method again, so the loop ends only on a grant, a quit, or a
        // permanent denial handled by requestPermissions.
        String message = AndroidUtils.getStringResourceByName(context, messageKey);

        // Delegates to requestPermissions, which deals with the "don't ask again" case itself and
        // passes only an ordinary denial back to this wrapper.
        requestPermissions(context, new OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                listener.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied() {
                PermissionUtil.showConfirmDialog(context, message, "auth_re",
                        "auth_quit", new PermissionUtil.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                requestPermissionsAfterSettings(context, listener,
                                        messageKey, permissions);
                            }

                            @Override
                            public void onCancel() {
                                listener.onPermissionDenied();
                            }
                        });
            }

            @Override
            public void onAlwaysDeniedAndCancel() {
                listener.onAlwaysDeniedAndCancel();
            }
        }, permissions);

    }

    /**
     * The context must be an Activity because of the cast, and the request uses code 1002. The
     * results come back through onRequestPermissionsResult below.
     */
    public static void requestPermissions(final Context context,
                                          final OnPermissionListener listener,
                                          final String... permissions) {
        final Activity activity = (Activity) context;
        PermissionUtil.requestPermissions(context, 1002,
                permissions, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        listener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions,
                                                   boolean alwaysDenied) {
                        // When the user has chosen "don't ask again", no prompt can appear, so the
                        // dialog offers the app's settings page instead.
                        if (alwaysDenied) {
                            // 用户勾选了“不再询问”
                            String alwaysDeniedMessage = AndroidUtils.getStringResourceByName(context, "auth_notice_setting_msg");
                            PermissionUtil.showConfirmDialog(context,
                                    alwaysDeniedMessage, "auth_re",
                                    "auth_quit", new PermissionUtil.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // Opens this app's details page in system settings,
                                            // built from a "package:" URI with the activity's
                                            // package name.
                                            Intent intent = new Intent();
                                            intent.setAction(Settings
                                                    .ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package",
                                                    activity.getPackageName(), null);
                                            intent.setData(uri);
                                            // Opening settings calls no listener method; the
                                            // caller learns the outcome only through its own
                                            // activity result for code 1002.
                                            activity.startActivityForResult(intent,
                                                    1002);
                                        }

                                        @Override
                                        public void onCancel() {
                                            listener.onAlwaysDeniedAndCancel();
                                        }
                                    });
                        } else {
                            listener.onPermissionDenied();
                        }
                    }
                });
    }

    /**
     * Host activities pass their permission results here so that PermissionUtil can match them to
     * pending requests and run the callbacks above.
     */
    public static void onRequestPermissionsResult(Activity activity,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        PermissionUtil.handlePermissionResult(activity, requestCode,
                permissions, grantResults);
    }

    /**
     * Queries subscription products ("subs") and builds a map from product id to the formatted
     * price of the first pricing phase of the first offer. For two ids the map has two entries.
     * The callback runs only when the list is non-empty or the response is not OK.
     */
    public void getSubscriptSkuPriceInfo(Context context, @NonNull final ArrayList<String> subscript, final OnSkuPriceInfoCallback callback) {
        BillingManager manager = BillingManager.getOrCreate((Activity) context);
        manager.queryProductDetails("subs", subscript, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Map<String, String> skuPriceInfo = new HashMap<>();
                    if (!list.isEmpty()) {
                        for (ProductDetails productDetails : list) {
                            // A subscription has no one-time offer: its price is the first phase of its first offer.
                            skuPriceInfo.put(productDetails.getProductId(), productDetails.getSubscriptionOfferDetails().get(0)
                                    .getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        }
                        callback.onSuccess(skuPriceInfo);
                    }
                } else {
                    // A non-OK response reaches the caller as a Throwable that wraps the billing
                    // library's debug message.
                    callback.onField(new Throwable(billingResult.getDebugMessage()));
                }
            }
        });
    }

    /**
     * Queries one-time products ("inapp"). requireNonNull throws if a returned product has no
     * one-time offer, so only in-app product ids belong in the list.
     */
    public void getManageSkuPriceInfo(Context context, @NonNull final ArrayList<String> inApp, final OnSkuPriceInfoCallback callback) {
        BillingManager manager = BillingManager.getOrCreate((Activity) context);
        manager.queryProductDetails("inapp", inApp, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Map<String, String> skuPriceInfo = new HashMap<>();
                    if (!list.isEmpty()) {
                        for (ProductDetails productDetails : list) {
                            // Each entry maps a product id to its localised price string, ready to
                            // show to the user.
                            skuPriceInfo.put(productDetails.getProductId(),
                                    Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                        }
                        callback.onSuccess(skuPriceInfo);
                    }
                } else {
                    callback.onField(new Throwable(billingResult.getDebugMessage()));
                }
            }
        });
    }

    /**
     * Display multiple recipient sharing
     *
     * @param context     present page
     * @param shareIntent previously sent content
     * @return the chooser intent
     */
    private Intent createShareChooser(Activity context, Intent shareIntent) {
        // Below Android 5.1 this returns a plain chooser. From 5.1 it attaches the IntentSender of
        // a broadcast PendingIntent for ShareResultReceiver, so the system reports the chosen
        // target.
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = Intent.createChooser(shareIntent, null);
        } else {
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a mutability flag is required; it must be mutable so the system
                // can add the chosen component to the broadcast.
                flag = PendingIntent.FLAG_MUTABLE;
            }
            // Request code 3001 identifies this PendingIntent; a later call with the same code and
            // target matches the same PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(
                    context,
                    3001,
                    new Intent(context, ShareResultReceiver.class),
                    flag);
            intent = Intent.createChooser(shareIntent, null, pi.getIntentSender());
        }
        return intent;
    }


    /**
     * Static, so it outlives the instance that created it; onResume rebuilds it if it is null
     * after user info has loaded.
     */
    public static TaskHandler mTaskHandler;

    /**
     * Only logs attribution and conversion data, one line per attribute; nothing is stored or
     * forwarded.
     */
    private final AppsFlyerConversionListener appsFlyerListener = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            for (String attrName : conversionData.keySet())
                Logger.debug(AF_LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Logger.error(AF_LOG_TAG, "error onAttributionFailure : " + errorMessage);
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Logger.error(AF_LOG_TAG, "error getting conversion data: " + errorMessage);
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            for (String attrName : conversionData.keySet()) {
                Logger.debug(AF_LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }
        }
    };

    /**
     * Delegates with a fixed AppsFlyer dev key string.
     */
    public void AppInit(Application application, @NonNull String GoogleId) {
        AppInit(application, GoogleId, "YOUR_APPSFLYER_DEV_KEY");
    }

    /**
     * Meant to run from Application start, before initAndLogin. It fetches the advertising id,
     * records the Android id as deviceId and starts Firebase and FCM auto-init. It then optionally
     * starts analytics, reads the Facebook app id from the manifest and configures NoHttp.
     */
    public void AppInit(Application application, String googleId, String afDevKey) {
        AdvertisingId.fetchAdvertisingId(application);
        AppConfig.deviceId = AndroidUtils.getAndroidId(application);
        FirebaseApp.initializeApp(application);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // analyticsEnabled is read only here at start-up, so setStatistics must be called before
        // AppInit for AppsFlyer, Firebase Analytics and Facebook activation to follow it.
        if (AppConfig.analyticsEnabled) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().init(afDevKey, appsFlyerListener, application);
            AppsFlyerLib.getInstance().start(application);
            AppsFlyerLib.getInstance().setAndroidIdData(AppConfig.deviceId);
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(application);
            AppEventsLogger.activateApp(application);
        }
        // Read from the manifest meta-data key used by the Facebook SDK.
        AppConfig.facebookAppId = MetaDataUtils.getMetaDataString(application, "com.facebook.sdk.ApplicationId");
        Logger.error("fb_id:", AppConfig.facebookAppId);


        // The Google id passed in is kept in GlobalConfig.moneyCode for later use.
        GlobalConfig.moneyCode = googleId;
        // Every NoHttp request gets 10-second connect and read timeouts, up to three retries and
        // an SDKVersion header; response caching and cookie storage are turned off.
        InitializationConfig config = InitializationConfig.newBuilder(application)
                .connectionTimeout(10000)
                .readTimeout(10000)
                .cacheStore(new DBCacheStore(application).setEnable(false))
                .cookieStore(new DBCookieStore(application).setEnable(false))
                .addHeader("SDKVersion", AppConfig.sdkVersion)
                .retry(3)
                .build();
        NoHttp.initialize(config);
    }


    /**
     * Filled only by the init-success branch when assessCtrl is "1", and read by evaluateByCore.
     */
    private static ReviewInfo reviewInfo;

    public void openGroupPage(Context context, GroupType group) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        switch (group) {
            case facebook:
                List<String> packageList = new ArrayList<String>(1);
                packageList.add("com.facebook.katana");
                String page_id = AndroidUtils.getMetaData(context, "com.facebook.PAGE_ID");
                boolean installed = AndroidUtils.hasUserPackageInstalled(context, packageList);
                String page_url = null;
                if (installed && page_id != null) {
                    intent.setData(Uri.parse("fb://page/" + page_id));
                } else if ((page_url = AndroidUtils.getMetaData(context, "com.facebook.PAGE_URL")) != null) {
                    intent.setData(Uri.parse(page_url));
                } else {
                    Logger.error("OpenGroup", "Configuration facebook page url first");
                    return;
                }
                break;
            case discord:
                String discord_url = AndroidUtils.getMetaData(context, "com.discord.PAGE_URL");
                if (discord_url != null) {
                    intent.setData(Uri.parse(discord_url));
                } else {
                    Logger.error("OpenGroup", "Configuration discord page url first");
                    return;
                }
                break;
        }
        context.startActivity(intent);
    }

    /**
     * Shows the in-app review sheet when review info was prefetched at init; it casts the context
     * to Activity for that. Otherwise it falls back to the store page for this app's own package.
     */
    public static void evaluateByCore(Context context) {
        if (reviewInfo != null) {
            ReviewManager googleReviewManager = ReviewManagerFactory.create(context);
            Task<Void> flow = googleReviewManager.launchReviewFlow((Activity) context, reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Logger.info("Evaluate", "complete");
                }
            });
        } else {
            evaluateByStore(context, "");
        }
    }


    public static void evaluateByStore(Context context, String target) {
        if (GlobalConfig.assessCtrl.equals("0")) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("market://details?id=");
            if (target == null || target.isEmpty()) {
                target = context.getPackageName();
            }
            sb.append(target);
            Uri uri = Uri.parse(sb.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Limits the market link to the Play Store app; any failure, such as the app not being
            // present, lands in the fallback.
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("OPEN MARKET", e.getMessage());
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + (target == null || target.isEmpty() ? context.getPackageName() : target));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    private static final String AF_LOG_TAG = "AF_LOG";

    /**
     * Created lazily by the first Facebook share; shareResults forwards activity results to it so
     * the share dialog's callback can fire.
     */
    private CallbackManager callbackManager;

    /**
     * Decodes the image at the Uri into a Bitmap through MediaStore; a read failure is reported to
     * onFailure with the exception message, and no dialog opens.
     */
    public void shareImageToFacebook(final Activity activity,
                                     Uri imageUri,
                                     final ShareCallback callback) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
            shareImageToFacebook(activity, bitmap, callback);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Shares one photo through Facebook's share dialog in AUTOMATIC mode. The callback fires only
     * after the host forwards onActivityResult to shareResults, which passes results on to
     * callbackManager.
     */
    public void shareImageToFacebook(final Activity activity,
                                     Bitmap bitmap,
                                     final ShareCallback callback) {
        this.shareCallback = callback;
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onSuccess();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                callback.onFailure(error.getMessage());

            }
        });
    }

    /**
     * Resolves the image Uri to a file path (with a different helper below KitKat) and opens
     * LINE's share URL with that path as the image parameter. Request code 2001 is what
     * shareResults treats as a LINE share.
     */
    public void shareImageToLine(final Activity activity,
                                 Uri imageUri,
                                 final ShareCallback callback) {
        this.shareCallback = callback;
        int sdk = Build.VERSION.SDK_INT;
        String imagePath = sdk >= Build.VERSION_CODES.KITKAT ?
                ImageUtil.getImagePath(activity, imageUri) :
                ImageUtil.queryImagePath(activity, imageUri, null, null);
        Uri lineShareUri = Uri.parse("https://line.me/R/share?image=" + imagePath);
        Intent intent = new Intent(Intent.ACTION_VIEW, lineShareUri);
        activity.startActivityForResult(intent, 2001);
    }

    /**
     * 把文字分享到 LINE
     *
     * @param activity 上下文
     * @param text     要分享的文字
     * @param callback 分享状态回调
     */
    public void shareTextToLine(final Activity activity,
                                String text,
                                final ShareCallback callback) {
        // URL-encodes the text as UTF-8 so spaces and ampersands survive in the query; "hi there"
        // becomes "hi+there".
        this.shareCallback = callback;
        String linkUrl = null;
        try {
            linkUrl = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Uri lineShareUri = Uri.parse("https://line.me/R/share?text=" + linkUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, lineShareUri);
        activity.startActivityForResult(intent, 2001);
    }

    /**
     * 通过系统分享面板分享文字
     *
     * @param context 上下文
     * @param title   可以为 null
     * @param text    要分享的文字内容
     * @param shareSheetListener 分享状态回调
     */
    public void nativeShare(Activity context,
                            @Nullable String title,
                            String text,
                            NativeShareListener shareSheetListener) {
        // The listener is stored statically for nativeShareResults, and the title extra is added
        // only when it is non-empty.
        MF.shareSheetListener = shareSheetListener;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        if (title != null && !title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        // Request code 3002 is the one nativeShareResults checks for.
        context.startActivityForResult(createShareChooser(context, intent), 3002);
    }

    /**
     * 通过系统分享面板分享图片
     *
     * @param context  上下文
     * @param uri      图片 uri
     * @param shareSheetListener 分享状态回调
     */
    public void nativeShare(Activity context, Uri uri, NativeShareListener shareSheetListener) {
        MF.shareSheetListener = shareSheetListener;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        context.startActivityForResult(createShareChooser(context, intent), 3002);
    }

    /**
     * The host calls this from onActivityResult. Code 2001 counts as a LINE success whatever
     * resultCode is, and every result is also handed to callbackManager so Facebook share results
     * resolve.
     */
    public void shareResults(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001) {
            if (shareCallback != null) {
                shareCallback.onSuccess();
            }
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Code 3002 is reported as success whatever resultCode is; the chosen target goes to
     * ShareResultReceiver instead.
     */
    public void nativeShareResults(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3002) {
            if (MF.shareSheetListener != null) {
                MF.shareSheetListener.onSuccess();
            }
        }
    }

    /**
     * Holds the callback from the latest Facebook or LINE share; here it is read only for LINE
     * results on code 2001.
     */
    private ShareCallback shareCallback;

    /**
     * Stores the app id, channel, app version and listener, and reads the device type from the
     * file "payway.txt". It then builds the float UI, initialises ServerApi, selects the host and
     * asks for notification permission, creates the handlers and starts FCM.
     */
    public void initAndLogin(Context context, String appId, String channel, IMFListener listener) {
        Logger.info(logTag, "" + context.hashCode());
        AppConfig.appId = appId;
        AppConfig.channelId = channel;
        AppConfig.appVersion = PackageUtils.getVersionName(context);
        imfListener = listener;
        AppConfig.deviceType = PayWayReader.read(context, "payway.txt");
        // singleActivity is read only here, so setSingleActivity must come before initAndLogin.
        // True uses the in-window FloatLayoutManager; false starts and binds FloatViewService.
        if (AppConfig.singleActivity) {
            mFM = FloatLayoutManager.getInstance();
            Logger.info(logTag, "build float button manager");
        } else {
            Intent intent = new Intent(context, FloatViewService.class);
            // The service is both started and bound; onDestroy stops it and unbinds it.
            context.startService(intent);
            floatViewBound = context.bindService(intent, floatViewConnection, Context.BIND_AUTO_CREATE);
            Logger.info(logTag, "start float button service");
        }

        ServerApi.initXtj(context);
        requestNotificationPermission(context);
        initHandlers(context);
        FcmPush.init(context);
    }

    private void requestNotificationPermission(Context context) {
        // Host selection runs on every call, before the Android version check, so it happens on
        // all versions.
        ConfigLoader.selectHost(context, true);
        // From Android 13 asks for POST_NOTIFICATIONS with code 1002; both outcomes are ignored,
        // so push setup continues either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtil.requestPermissions(context, 1002, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new PermissionUtil.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(String[] permissions, boolean alwaysDenied) {

                }
            });
        }
    }

    public void bindAccount(Context context) {
        // This is the model AppConfig cached under "mf_config", a different class from the app.api
        // AppConfig used elsewhere; its absence means init has not completed.
        app.model.AppConfig mf_config = (app.model.AppConfig) CacheStore.getInstance(context).getObject("mf_config");
        if (AppConfig.appId == null || mf_config == null) {
            Logger.error("BindAccount", "Init first please");
            return;
        }
        // A logged-in non-visitor is reported as failure 4003 on the bind entry, and no screen opens.
        if (AppConfig.userType != null && !AppConfig.userType.equals("Visitor")) {
            mfContext.listener.onFailed(4, 4003, "Non-visitor can not bind.");
            return;
        }
        bindMFAccount(context);
    }

    /**
     * 绑定账号的统一弹窗
     *
     * @param context context
     */
    public static void bindMFAccount(Context context) {
        Intent intent = new Intent(context, MFActivity.class);
        intent.putExtra("V", 106);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Reports a failed bind under entry 4.
     */
    public static void bindFailed(int errorCode, String error) {
        mfContext.listener.onFailed(4, errorCode, error);
    }

    public void switchAccount(Context context) {
        // Same init guard as bindAccount, but with no visitor check: any logged-in user may
        // switch.
        app.model.AppConfig mf_config = (app.model.AppConfig) CacheStore.getInstance(context).getObject("mf_config");
        if (AppConfig.appId == null || mf_config == null) {
            Logger.error("SwitchAccount", "Init first please");
            return;
        }
        switchMFAccount(context);
    }

    public void showEvaluationDialog(Context context,
                                     String content,
                                     String noOnce,
                                     String middleBtnText,
                                     String bottomBtnText,
                                     OnEvaluationDialogClickListener listener) {

        // The checks run in order: init (appId), then login (uuid), then assessCtrl "0", which
        // calls onUnopened and shows no dialog.
        if (AppConfig.appId == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(AppConfig.uuid)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (GlobalConfig.assessCtrl.equals("0")) {
            listener.onUnopened();
            return;
        }
        new EvaluationDialog(context, content, noOnce, middleBtnText, bottomBtnText, listener).show();
    }

    public void showAssociatePhoneDialog(Context context, AssociatePhoneDialog.OnAssociatePhoneListener listener) {
        // A logged-in user is recognised by a non-empty username; otherwise the listener, if
        // given, hears the failure and no dialog opens.
        if (AppConfig.username.isEmpty()) {
            if (listener != null) {
                listener.onFailed("Please login first.");
            }
            return;
        }
        new AssociatePhoneDialog(context,
                context.getResources().getIdentifier("CustomDialog", "style", context.getPackageName()), listener)
                .show();
    }

    @Deprecated
    public void OpenPayCenter(Context context, String sku, String price, int placeholder, String remark) {
        // Checks only init and login and skips the purchase lock that the newer overload checks.
        if (AppConfig.appId == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(AppConfig.uuid)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        AppConfig.purchasePrice = price;
        GooglePay(context, sku, price, remark);
    }

    public void OpenPayCenter(Context context, String sku, String price, String remark) {
        // The init failure is reported under entry 3 with code 3002, while the login failure only
        // shows a toast.
        if (AppConfig.appId == null || CacheStore.getInstance(context).getObject("mf_config") == null) {
            mfContext.listener.onFailed(3, 3002, "Please init first");
            return;
        }
        if (TextUtils.isEmpty(AppConfig.uuid)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The lock lives in the order cache under "Google" plus the sku, so "gem_100" is read from
        // "Googlegem_100". initiateExtInfo sets the lock once the server has issued an order id,
        // and while it is set a new purchase of that sku is refused with 3006.
        OrderCache chase = OrderCacheStore.load(context, "Google" + sku);
        if (chase != null && chase.getLock()) {
            imfListener.onFailed(3, 3006, "Purchase in progress.");
            return;
        }
        // price is stored in purchasePrice and reaches GPBridgeActivity in the "price" extra, and
        // remark is sent in the "extInfo" extra.
        AppConfig.purchasePrice = price;
        GooglePay(context, sku, price, remark);
    }


    public static void feedback(final Context context) {
        // With no customer URL configured, a warning toast from the "warn_notice" resource is
        // shown instead.
        if (!RemoteRequestUrl.customerUrl().isEmpty()) {
            CacheStore store = CacheStore.getInstance(context);
            String token = store.getString("token");
            Intent intent = new Intent(context, MFActivity.class);
            // csCtrl "0" opens view 102 with a URL carrying the cached token; any other value
            // opens 1021 with the app, server, role and user names Uri-encoded. For app id 7, that
            // first form ends "?app_id=7&token=...&device_type=0".
            if ("0".equals(GlobalConfig.csCtrl)) {
                intent.putExtra("V", 102);
                String r = RemoteRequestUrl.customerUrl() + "?app_id=" + AppConfig.appId + "&token=" + token + "&device_type=0";
                intent.putExtra("R", r);
            } else {
                intent.putExtra("V", 1021);
                String r = RemoteRequestUrl.customerUrl() + "?app_id=" + AppConfig.appId + "&app_name="
                        + Uri.encode(PackageUtils.getAppName(context))
                        + "&sname=" + Uri.encode(AppConfig.serverName) + "&role=" + Uri.encode(AppConfig.roleId)
                        + "&uid=" + Uri.encode(AppConfig.uuid) + "&username=" + Uri.encode(AppConfig.username);
                intent.putExtra("R", r);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, ResourceHelper.getString(context, "warn_notice"), Toast.LENGTH_SHORT).show();
        }
    }

    public void openFeedback(Context context) {
        feedback(context);
    }

    public void openFs(Context context) {
        // Opens the configured FB_Page URL in view 102, or shows the warning toast when it is
        // empty.
        if (!RemoteRequestUrl.FB_Page.equals("")) {
            Intent intent = new Intent(context, MFActivity.class);
            intent.putExtra("V", 102);
            intent.putExtra("R", RemoteRequestUrl.FB_Page);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, ResourceHelper.getString(context, "warn_notice"), Toast.LENGTH_SHORT).show();
        }
    }

    public void openGameHub(Context context, OnOpenGameHubListener listener) {
        if (AppConfig.appId == null) {
            listener.onFailed(300, "Please init first!");
            return;
        }
        // Login here needs both a cached token and a non-empty uuid. onSuccess fires right after
        // startActivity, so it reports that the screen was launched, not that the page loaded.
        if (CacheStore.getInstance(context).getString("token") != null && !TextUtils.isEmpty(AppConfig.uuid)) {
            if (RemoteRequestUrl.gameHub().isEmpty()) {
                listener.onFailed(303, "Url is empty.");
                return;
            }
            Intent intent = new Intent(context, MFActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("V", 105);
            String r = RemoteRequestUrl.gameHub() + "?app_id=" + AppConfig.appId + "&app_name="
                    + Uri.encode(PackageUtils.getAppName(context))
                    + "&sname=" + Uri.encode(AppConfig.serverName) + "&role=" + Uri.encode(AppConfig.roleId)
                    + "&uid=" + Uri.encode(AppConfig.uuid) + "&username=" + Uri.encode(AppConfig.username);
            intent.putExtra("R", r);
            context.startActivity(intent);
            listener.onSuccess();
            return;
        }
        listener.onFailed(301, "Please login first!");
    }

    public void openUserCenter(Context context) {
        if (!RemoteRequestUrl.User_Center.equals("")) {
            // A missing token is concatenated as the text "null" into the query string.
            String token = CacheStore.getInstance(context).getString("token");
            Intent intent = new Intent(context, MFActivity.class);
            intent.putExtra("V", 102);
            intent.putExtra("R", RemoteRequestUrl.User_Center + "?token=" + token + "&dv_type=0&app_id=" + AppConfig.appId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, ResourceHelper.getString(context, "warn_notice"), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Turns debug logging on or off for NoHttp, the SDK logger and the Facebook SDK. The three
     * Facebook logging behaviours are added on every call, even with false.
     */
    public void setDebugLog(boolean isDebug) {
        com.yanzhenjie.nohttp.Logger.setDebug(isDebug);
        com.yanzhenjie.nohttp.Logger.setTag("MFSDK");
        Logger.setDebug(isDebug);
        FacebookSdk.setIsDebugEnabled(isDebug);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
    }

    public String getSdkVersionName() {
        return AppConfig.sdkVersion;
    }

    @Deprecated
    public void setDebug(boolean isDebug) {
        // Only passes the flag to RemoteRequestUrl; setEnv is the other way to change the host.
        RemoteRequestUrl.setDebug(isDebug);
    }

    public void setChangeAccountVisible(boolean visible) {
        AppConfig.changeAccountVisible = visible;
    }

    public void setSingleActivity(boolean isSingle) {
        // Read by initAndLogin, so it only affects a later initAndLogin call.
        AppConfig.singleActivity = isSingle;
    }

    public void setIsNeedHideNav(boolean isNeedHide) {
        // Read by hideNav on each call, so it takes effect from the next SDK result.
        AppConfig.needHideNav = isNeedHide;
    }

    public void setEnv(MFHostType env) {
        RemoteRequestUrl.setHostType(env);
    }


    /**
     * 显示浮层
     */
    public void showFloatView(Context context) {
        // Both checks run independently, so the call works in either float mode.
        if (mFloatViewService != null) {
            Logger.error("float", "show");
            mFloatViewService.showFloat();
        }
        if (mFM != null) {
            mFM.show(context);
        }
    }

    /**
     * 隐藏浮层
     */
    public void hideFloatView() {
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
        if (mFM != null) {
            mFM.hideFloat();
        }
    }


    public void showWebView(Activity activity, String url) {
        // The URL must be non-empty and start with "http", which also admits "https" URLs; it then
        // opens in view 109.
        if (url.isEmpty()) {
            Logger.error("OPEN_WEB", "Url cannot be empty");
            return;
        }
        if (!url.startsWith("http")) {
            Logger.error("OPEN_WEB", "Illegal format url");
            return;
        }
        Intent intent = new Intent(activity, MFActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("V", 109);
        intent.putExtra("R", url);
        activity.startActivity(intent);
    }

    public void showAgreement(Context context, AgreementType type) {
        new AgreementDialog(context, type).show();
    }

    public void tutorialCompletionEvent(Context context) {
        // Unlike LogEvent, this does not check analyticsEnabled.
        Analytics analytics = Analytics.getInstance();
        analytics.logTutorialComplete(context);
    }

    public void setStatistics(boolean isAllowed) {
        AppConfig.analyticsEnabled = isAllowed;
    }

    public boolean isFloatShowing() {
        // mFM is checked first, so in single-activity mode its logo visibility decides the answer.
        if (mFM != null) {
            return mFM.isLogoVisible();
        }
        if (mFloatViewService != null) {
            return mFloatViewService.isShow();
        }
        return false;
    }

    public void adStartEvent(Context context, String adType, String adId) {
        // Goes to the SDK server whatever analyticsEnabled is set to.
        ServerApi.reportAdStart(context, adType, adId);
    }

    public void adCompleteEvent(Context context, String adType, String adId) {
        ServerApi.reportAdComplete(context, adType, adId);
    }

    public void LogEvent(Context context, String eventName) {
        // Dropped entirely while analytics are disabled through setStatistics.
        if (!AppConfig.analyticsEnabled) {
            return;
        }
        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(context, eventName);
    }

    /**
     * Updates both float UIs that exist; called from loadUserInfo so guests see the bind entry.
     */
    public static void setBindVisible(boolean bindVisible) {
        if (mFM != null) {
            mFM.setBindVisible(bindVisible);
        }
        if (mFloatViewService != null) {
            mFloatViewService.setBindVisible(bindVisible);
        }
    }

    /**
     * One poll cycle: fetch unread counts and the ban flag, query Google purchases, run both
     * subclass purchase polls, then queue the next cycle. It is an inner class, so it works
     * through MF.this.
     */
    private final class TaskHandler extends Handler {
        WeakReference<MF> mfReference;

        TaskHandler(Looper looper, MF me) {
            super(looper);
            mfReference = new WeakReference<>(me);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RED_POINT_HANDLE_WHAT) {
                // The reply's "data" object holds "total" and "msg_cs" counts and a "banned" flag.
                // If "data" or a count is missing, the resulting exception is caught and only
                // logged, so the rest of this callback is skipped.
                ServerApi.fetchCsMessage(new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(result);
                            JSONObject data = jsonObject.getJSONObject("data");
                            int total = data.getInteger("total");
                            int csCount = data.getInteger("msg_cs");
                            if (MF.this.receiveMessageListener != null && (total != 0 || csCount != 0)) {
                                MF.this.receiveMessageListener.onReceiveMessage(total, csCount);
                            }
                            String banned = data.getString("banned");
                            if (mFM != null) {
                                // The layout manager gets separate dots for total and
                                // customer-service messages, while the service shows one dot for
                                // the total.
                                mFM.setDots(total != 0, csCount != 0);
                            }
                            if (mFloatViewService != null) {
                                mFloatViewService.showDot(total != 0);
                            }
                            // "Y" ends the session with quit code 7, the same code used for a
                            // negative status at login.
                            if (banned != null && banned.equals("Y")) {
                                imfListener.onQuit(7, "Account be banned");
                            }
                        } catch (Exception e) {
                            Logger.error("CsMsgException", e.getMessage());
                        }
                    }
                });
                // Pending Google purchases are queried only when a BillingManager already exists.
                if (BillingManager.getInstance() != null) {
                    BillingManager.getInstance().queryPurchases();
                }
                MF.this.loopRequestOneStorePurchases();
                MF.this.requestSamSungPurchases();
                // Removes any other queued poll so that only the one sent next stays pending.
                mTaskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
                // 300 to 599 seconds until the next poll
                int delay = 300;
                if (MF.this.random != null) {
                    delay += MF.this.random.nextInt(300);
                }
                delay *= 1000;
                Logger.debug("RED_POINT_HANDLE_DELAY", String.valueOf(delay));
                mTaskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, delay);
            }
        }
    }

    public void getLocalCountry(OnLocalCountryListener listener) {
        // Passes the CountryInfo through on success, and only the message text on failure.
        ServerApi.fetchLocalCountry(new ResultCallback<CountryInfo>() {
            @Override
            public void onSuccess(CountryInfo result) {
                listener.onSuccess(result);
            }

            @Override
            public void onFailed(int code, String msg) {
                super.onFailed(code, msg);
                listener.onFailure(msg);
            }
        });
    }

    /**
     * The listener is stored before bindService because the connection callback reads it; the bind
     * result is kept for onDestroy.
     */
    public void startCheckPackageName(Context context, final OnCheckPackageListener listener) {
        Intent checkIntent = new Intent(context, CheckPackageService.class);
        this.checkPackageListener = listener;
        checkPackageBound = context.bindService(checkIntent, checkPackageConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Opens GPBridgeActivity with the sku, extInfo and price extras. It runs no init, login or
     * lock checks; OpenPayCenter does those before calling it.
     */
    public void GooglePay(Context ctx, String sku, String price, String extInfo) {
        Intent intent = new Intent(ctx, GPBridgeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sku", sku);
        intent.putExtra("extInfo", extInfo);
        intent.putExtra("price", price);
        ctx.startActivity(intent);
    }

    /**
     * Returns at once unless the in-window float manager exists, so in service mode polling is not
     * resumed here. Otherwise it rebuilds the poll handler if needed, queues a poll sixty seconds
     * ahead and attaches the billing listener again.
     */
    public void onResume(Context context) {
        if (mFM == null) {
            return;
        }
        // The handler is rebuilt only after user info has loaded, so polling never starts before
        // login.
        if (mTaskHandler == null && AppConfig.userInfoLoaded) {
            mTaskHandler = new TaskHandler(context.getMainLooper(), MF.this);
        }
        if (mTaskHandler != null) {
            mTaskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
            mTaskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, 60_000);
        }
        if (BillingManager.getInstance() != null)
            BillingManager.getInstance().setListener(billingListener);
    }

    public void onPause(Context context) {
        // Removes the queued poll so nothing is fetched while paused; onResume queues it again.
        if (mTaskHandler != null) {
            mTaskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
        }
    }

    /**
     * All steps share one try block, so an exception from one step skips the steps after it. Only
     * a connection that was bound is unbound.
     */
    public void onDestroy(Context context) {
        try {
            // Each bound flag is cleared before its unbind so a second onDestroy does not unbind
            // the same connection again.
            context.stopService(new Intent(context, FloatViewService.class));
            if (floatViewBound) {
                floatViewBound = false;
                context.unbindService(floatViewConnection);
            }

            context.stopService(new Intent(context, CheckPackageService.class));
            if (checkPackageBound) {
                checkPackageBound = false;
                context.unbindService(checkPackageConnection);
            }

            if (BillingManager.getInstance() != null)
                BillingManager.getInstance().destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on every poll cycle after the Google purchase query.
     */
    public abstract void loopRequestOneStorePurchases();

    public abstract void requestSamSungPurchases();

    public void initiateExtInfo(Activity activity, Purchase purchase) {
        // Uses an empty external info, which a new cache records as "null or empty".
        initiateExtInfo(activity, purchase, "");
    }

    public void initiateExtInfo(Activity activity, Purchase purchase, String externalInfo) {
        String key = "Google";
        // The cache key is "Google" plus the first product id of the purchase, the same key that
        // OpenPayCenter checks for the lock.
        OrderCache cache = OrderCacheStore.load(activity, key + purchase.getProducts().get(0));
        if (cache == null) {
            OrderCache.OrderCacheBuilder builder = new OrderCache.OrderCacheBuilder();
            // A new cache starts unlocked with price "0.00" and no order id. It is only written to
            // OrderCacheStore after the server returns an order id.
            cache = builder.withExtInfo((externalInfo == null || externalInfo.isEmpty()) ? "null or empty" : externalInfo)
                    .withCreateTime(new Date().toString()).withUuid(AppConfig.uuid).withChannel("google")
                    .withPrice("0.00").withLock(false).build();
            Logger.error("ReadOrderChase", "Order info no chase, create new one");
        } else {
            Logger.error("ReadOrderChase", cache.toString());
        }
        // Extra info already in the cache wins over the argument, and a new cache never has it
        // empty, so an empty argument sends the text "null or empty" to createOrder.
        externalInfo = cache.getExtInfo() != null && !cache.getExtInfo().isEmpty() ? cache.getExtInfo() : externalInfo;
        // An order cached for another user is dropped with only a log line; no listener is called.
        if (!cache.getUuid().equals(AppConfig.uuid)) {
            Logger.error("ChaseOrder", "Different user");
            return;
        }
        // With no order id yet, the server creates one first. Only on success is the cache saved
        // with order time, order id and the lock set, and then the purchase is handed to
        // BillingManager with that id.
        if (cache.getOrderId() == null || cache.getOrderId().isEmpty()) {
            final OrderCache pendingCache = cache;
            String token = CacheStore.getInstance(activity).getString("token");
            ServerApi.createOrder(AppConfig.uuid,
                    purchase.getProducts().get(0),
                    token,
                    externalInfo,
                    new ResponseHandler<OrderResponse>() {
                        @Override
                        public void onFailed(int errorCode, String error) {
                            Logger.error("PAY_GET_ORDER", errorCode + ":" + error);
                            // A failure to create the order is reported under entry 3; the cache
                            // is not saved, so a later call asks the server again.
                            imfListener.onFailed(3, errorCode, error);
                        }

                        @Override
                        public void onSuccess(OrderResponse response) {
                            OrderCacheStore.save(activity, "Google" + purchase.getProducts().get(0),
                                    pendingCache.setOrderTime(new Date().toString()).setOrderId(response.order_id).setLock(true));
                            Logger.info("WriteOrderId", pendingCache.toString());
                            BillingManager.getOrCreate(activity).handlePurchase(purchase, response.order_id);
                        }
                    });
        } else {
            // An order id is already cached, so the purchase is handled under that id without a
            // new server request.
            BillingManager.getOrCreate(activity).handlePurchase(purchase, cache.getOrderId());
            Logger.info("OldOrder", cache.toString());
        }
    }
}
