/*
 * Abstract base activity that hosts an Egret native game runtime and bridges it to native
 * features. onCreate makes the window immersive full-screen and configures the player. It then
 * registers the JavaScript-facing interfaces, creates a screen wake lock and the NativeHandle, and
 * finally loads the game page with a splash image on top. JavaScript calls that arrive on
 * "callNative" are parsed as JSON by decodeNativeMethod and posted to NativeHandle as Message
 * codes; callJS sends strings the other way. The wake lock and the player follow onPause/onResume.
 * openURL places a WebView overlay that disposeWebview removes, and the exit and restart paths end
 * the process with System.exit.
 */
package org.egret.launcher.h5;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.veltevio.flplatform.core.IUserSystem;
import com.veltevio.flplatform.core.NativeHandle;
import com.veltevio.flplatform.util.frameworks.LogUtil;
import com.veltevio.flplatform.view.AlertDialogUtil;
import com.veltevio.h5.AuthorizeActivity;
import com.veltevio.h5.MainActivity;
import com.veltevio.h5.R;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements IUserSystem, ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * Static, so the flag is shared by every instance; isHasAllPermission reads it.
   */
  public static boolean mForcePassPermission;

  private final String TAG = "BaseActivity";
  public static final String appState = "state";
  public static final String appError = "error";
  public static final String stateEngineStarted = "starting";
  public static final String stateEngineRunning = "running";
  public static final String errorLoadFailed = "load";
  public static final String errorJSCorrupted = "stopRunning";
  /**
   * Created in initOther; decodeNativeMethod posts every parsed JavaScript call to it.
   */
  protected NativeHandle nativeHandle = null;
  protected EgretNativeAndroid nativeAndroid;
  /**
   * Stays null when onCreate stops at the OpenGL check, which is why onPause and onResume test it.
   */
  private PowerManager.WakeLock wakeLock = null;
  /**
   * Non-null only between showLoadingView and hideLoadingView.
   */
  private ImageView launchScreenImageView = null;
  protected boolean mInit;

  /**
   * Static and reset to an empty array by every constructor, so it has to be filled after
   * construction and before requestPermissions runs.
   */
  public static String[] mRequestPermissions;
  /**
   * Non-null while the overlay opened by openURL is showing; openURL uses it to refuse a second
   * overlay.
   */
  private WebView mWebView = null;
  private ImageButton mImageBtn = null;

  public BaseActivity() {
    mRequestPermissions = new String[0];
  }

  /**
   * IMMERSIVE_STICKY lets a swipe show the bars briefly, without resizing the content. On Android
   * P and later, the window attributes ask to lay out into the display cutout on the short edges.
   */
  public void setScreenAdapter() {
    View decorView = getWindow().getDecorView();
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE   // 保持稳定的布局
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN   // 布局延伸到状态栏下方
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // 隐藏导航栏
            | View.SYSTEM_UI_FLAG_FULLSCREEN // 全屏
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 布局延伸到导航栏下方
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;// （4.4及以上版本）混合沉浸（导航栏和状态栏自动出来和隐藏，不改变内容的布局）
    decorView.setSystemUiVisibility(flags);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // 设置显示区域扩展
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    LogUtil.log("dev","onWindowFocusChanged "+hasFocus);
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus ) {
      //特性：如果activity在stop的时候更改了状态栏，比如切换成全屏，
      //等用户再回到activity的时候系统并不会帮你恢复之前改变的状态栏
      //所以在onWindowFocusChanged中获得焦点时重新设置一下
      setScreenAdapter();
    }
  }
  /**
   * The order matters. Interfaces are registered and NativeHandle is created before runRuntime
   * loads the page, so early JavaScript calls find a handler.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setScreenAdapter();
    nativeAndroid = new EgretNativeAndroid(this);

    if (!nativeAndroid.checkGlEsVersion()) {
      Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
      // Returning here leaves the activity without content, without a wake lock and without a
      // NativeHandle.
      return;
    }

    nativeAndroid.config.showFPS = false;
    nativeAndroid.config.fpsLogTime = 30;
    nativeAndroid.config.disableNativeRender = true;
    nativeAndroid.config.clearCache = false;
    nativeAndroid.config.loadingTimeout = 0;
    nativeAndroid.config.immersiveMode = true;
    nativeAndroid.config.useCutout = true;

    setExternalInterfaces();
    initOther();
    checkCanLoadRuntime();
  }

  @Override
  protected void onPause() {
    LogUtil.log("dev","onPause");
    super.onPause();
    // The default wake lock is reference-counted, so each acquire in onResume is balanced by this
    // release.
    if (this.wakeLock != null) {
      this.wakeLock.release();
    }
    nativeAndroid.pause();
  }

  @Override
  protected void onResume() {
    LogUtil.log("dev", "onResume");
    super.onResume();
    if (this.wakeLock != null) {
      this.wakeLock.acquire();
    }
    nativeAndroid.resume();
  }

  //关闭网页时阻止后退键在白鹭中触发Key事件
  protected boolean preDispatchKeyEvent(KeyEvent event) {
    // Only the key-down of the back key is checked. It returns false only when that press actually
    // removed the overlay; the key-up, other keys, and back with no overlay all return true.
    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
      if(disposeWebview()){
        return false;
      }
    }
    return true;
  }

  private void setExternalInterfaces() {
    nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
      @Override
      public void callback(String message) {
        LogUtil.log(TAG, "Get message: " + message);
        nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
      }

    });

    nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
      @Override
      public void callback(String message) {
        LogUtil.log(TAG, "Get @onState: " + message);
        JSONObject jsonObject = null;
        try {
          // For example, {"state":"running"} leads to handleStateEvent("running"); invalid JSON or
          // a missing "state" key throws JSONException and is only logged.
          jsonObject = new JSONObject(message);
          String appState = jsonObject.getString("state");
          BaseActivity.this.handleStateEvent(appState);
        } catch (JSONException e) {
          LogUtil.log(TAG, " onState message failed to analyze");
        }
      }

    });

    nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
      @Override
      public void callback(String message) {
        LogUtil.log(TAG, "Get @onError: " + message);
      }

    });

    nativeAndroid.setExternalInterface("callNative", new INativePlayer.INativeInterface() {
      @Override
      public void callback(String message) {
        LogUtil.log("dev","callNative:"+message);
        BaseActivity.this.decodeNativeMethod(message);
      }
    });
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void runRuntime() {
    LogUtil.log("runRuntime:"+Build.VERSION.SDK_INT);
    // When initialization fails, no content view is set and no splash is shown.
    boolean result = nativeAndroid.initialize("https://game-cdn.example/web/index_andr2.html");
    if (!result) {
      Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
      return;
    }
    // The splash is added to this same root layout, so it must come after setContentView; it stays
    // until JavaScript sends "dismissSplash".
    setContentView(nativeAndroid.getRootFrameLayout());
    showLoadingView();
  }

  private boolean checkCanLoadRuntime(){
    Log.i("BaseActivity", "checkCanLoadRuntime");
    runRuntime();
    return true;
  }

  protected boolean isHasAllPermission() {
    if (BaseActivity.mForcePassPermission) {
      return true;
    }
    return true;
  }

  /**
   * 9990 (AppCompat takes 16-bit request codes only) must match the case in
   * onRequestPermissionsResult. In the dialog path, pressing exit or cancelling the dialog ends
   * the process.
   */
  protected void requestPermissions(boolean isShowDialog) {
    if (isShowDialog) {
      final Activity activity = this;
      AlertDialogUtil.popTipsDialog(this,
              "",
              "为了节省游戏中流量消耗，需要使用存储权限将资源缓存到本地，如果不授权会导致" +
                      "游戏无法正常运行",
              "好的",
              "退出游戏",
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  ActivityCompat.requestPermissions(activity, mRequestPermissions, 9990);
                }
              }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  onFinallyExitGame();
                }
              },
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  onFinallyExitGame();

                }
              }
      );
    } else {
      // Without the dialog, the system prompt appears directly; the answer arrives in
      // onRequestPermissionsResult under code 9990.
      ActivityCompat.requestPermissions(this, mRequestPermissions, 9990);
    }
  }


  private void handleStateEvent(String appState) {
    // Only logs; any other state string falls through silently.
    switch (appState) {
      case stateEngineStarted:
        LogUtil.log(TAG, "stateEngineStarted");
        break;
      case stateEngineRunning:
        LogUtil.log(TAG, "stateEngineRunning");
        break;
    }
  }

  protected void showLoadingView() {
    launchScreenImageView = new ImageView(this);
    Drawable drawable = getResources().getDrawable(R.drawable.denglu_img_beijing);
    launchScreenImageView.setImageDrawable(drawable);
    launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    launchScreenImageView.setLayoutParams(lp);
    nativeAndroid.getRootFrameLayout().addView(launchScreenImageView);
  }

  /**
   * The null guard makes repeated "dismissSplash" calls harmless. Clearing the drawable and its
   * callback stops the drawable from holding a reference to the removed view.
   */
  private void hideLoadingView() {
    if (launchScreenImageView == null) {
      return;
    }
    ViewGroup vg = nativeAndroid.getRootFrameLayout();
    vg.removeView(launchScreenImageView);

    Drawable drawable = launchScreenImageView.getDrawable();
    launchScreenImageView.setImageDrawable(null);
    drawable.setCallback(null);
    launchScreenImageView = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 9990:
        // A single denied entry ends the process. An empty grantResults array, as when the prompt
        // is interrupted, skips the loop, so the game keeps running.
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
            onFinallyExitGame();
            return;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Expects a JSON object with a "method" key. The payload is either the whole JSON object or, for
   * showToast and copyToClipBoard, one string field read with optString, which gives "" when the
   * field is missing. For example, {"method":"showToast","text":"hi"} posts SHOW_TOAST with obj
   * "hi". "dismissSplash" is handled here, and it and unknown methods still post a Message with
   * what 0. Any exception, such as a missing "method" key or a null nativeHandle, is caught and
   * printed.
   */
  private void decodeNativeMethod(String jsonMsg){
    try {
      JSONObject jsonObj = new JSONObject(jsonMsg);
      String method = jsonObj.getString("method");
      Message msg = new Message();
      switch (method){
        case "goLogin":
          msg.what = NativeHandle.GO_LOGIN;
          break;
        case "goLogout":
          msg.what = 201;
          break;
        case "goSwitchUser":
          msg.what = NativeHandle.GO_SWITCH_USER;
          break;
        case "goPurchase":
          msg.what = NativeHandle.GO_PURCHASE;
          msg.obj = jsonObj;
          break;
        case "exitGameDialog":
          msg.what = NativeHandle.EXIT_GAME_DIALOG;
          break;
        case "finallyExitGame":
          msg.what = NativeHandle.FINALLY_EXIT_GAME;
          break;
        case "invokeLog":
          msg.what = NativeHandle.INVOKE_LOG;
          msg.obj = jsonObj;
          break;
        case "invokeLogSimple":
          msg.what = 231;
          msg.obj = jsonObj;
          break;
        case "goBindAccount":
          msg.what = NativeHandle.GO_BIND_ACCOUNT;
          msg.obj = jsonObj;
          break;
        case "goBindPhone":
          msg.what = NativeHandle.GO_BIND_PHONE;
          msg.obj = jsonObj;
          break;
        case "share":
          msg.what = NativeHandle.SHARE;
          msg.obj = jsonObj;
          break;
        case "review":
          msg.what = NativeHandle.REVIEW;
          msg.obj = jsonObj;
          break;
        case "executeCommand":
          msg.what = 250;
          msg.obj = jsonObj;
          break;
        case "showToast":
          msg.what = NativeHandle.SHOW_TOAST;
          msg.obj = jsonObj.optString("text");
          break;
        case "restart":
          msg.what = NativeHandle.RESTART;
          break;
        case "copyToClipBoard":
          msg.what = NativeHandle.COPY_TO_CLIPBOARD;
          msg.obj = jsonObj.optString("str");
          break;
        case "getChannelName":
          msg.what = NativeHandle.GET_CHANNEL_NAME;
          break;
        case "showTool":
          msg.what = NativeHandle.SHOW_TOOL;
          break;
        case "thirdService":
          msg.what = NativeHandle.THIRD_SERVICE;
          break;
        case "loadAds":
          msg.what = NativeHandle.LOAD_ADS;
          msg.obj = jsonObj;
          break;
        case "showAds":
          msg.what = NativeHandle.SHOW_ADS;
          msg.obj = jsonObj;
          break;
        case "dismissSplash":
          hideLoadingView();
          break;
        case "openURL":
          msg.what = NativeHandle.OPEN_URL;
          msg.obj = jsonObj;
          break;
        case "openURLBySystem":
          msg.what = NativeHandle.OPEN_URL_BY_SYSTEM;
          msg.obj = jsonObj;
          break;
        case "loadGame":
          msg.what = NativeHandle.LOAD_GAME;
          msg.obj = jsonObj;
          break;
        case "showGame":
          msg.what = NativeHandle.SHOW_GAME;
          msg.obj = jsonObj;
          break;
        case "getGoodsPriceList":
          msg.what = NativeHandle.GET_GOODS_PRICE_LIST;
          msg.obj = jsonObj;
          break;
        case "startMiniGame":
          msg.what = 332;
          msg.obj = jsonObj;
          break;
        default:
          break;
      }
      nativeHandle.sendMessage(msg);
    }catch (Exception e){
      e.printStackTrace();
    }

  }

  private void initOther(){
    PowerManager pm = (PowerManager)super.getSystemService(Context.POWER_SERVICE);
    // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while it is held; it is held
    // between onResume and onPause.
    this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"com.example.game");
    nativeHandle = new NativeHandle(this);
  }

  /**
   * Passes the string unchanged to the page's "callJS" interface.
   */
  @Override
  public void callJS(String str){
    nativeAndroid.callExternalInterface("callJS", str);
  }

  public void onExitGameDialog() {
    // Confirming ends the process; cancelling and the second button do nothing, so the game keeps
    // running.
    AlertDialogUtil.popExitGame(this, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                onFinallyExitGame();
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {

              }
            },

            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {

              }
            });
  }

  /**
   * The home screen is started first, so the user lands there when System.exit kills the process
   * at once, without onPause or onDestroy running.
   */
  public void onFinallyExitGame() {
    Intent home = new Intent(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(home);
    System.exit(0);
  }

  @Override
  public void onService() {

  }

  /**
   * Schedules MainActivity to start about 100 ms later and then kills the process. Request code 0
   * with FLAG_CANCEL_CURRENT replaces any earlier restart intent that is still pending.
   */
  public void restart(){
    Intent mStartActivity = new Intent(this, MainActivity.class);
    int mPendingIntentId = 0;
    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    System.exit(0);
  }

  /**
   * Sends RELOAD with the string {"method":"onReload"}; the put call only fails for invalid keys
   * or values, so the catch is not expected to run.
   */
  public void reload(){
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("method","onReload");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Message msg = new Message();
    msg.what = NativeHandle.RELOAD;
    msg.obj = jsonObj.toString();
    nativeHandle.sendMessage(msg);
  }

  @Deprecated
  protected DeprecatedEgretLauncher launcher = new DeprecatedEgretLauncher();
  @Deprecated
  protected boolean isGameStarted = false;
  @Deprecated
  public void delayOperation() {
  }

  /**
   * Replaces the clipboard contents with the given string as plain text.
   */
  public void copyToClipBoard(String jsonStr){
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboard.setText(jsonStr);
  }

  @Override
  public void getChannelName() {

  }

  /**
   * Does nothing while an overlay is already open. The "url" field is read with optString, so a
   * missing field loads "". Links stay inside the WebView, and LOAD_CACHE_ELSE_NETWORK serves a
   * cached copy even when it is stale.
   */
  public void openURL(JSONObject jsonStr) {
    if (mWebView != null){
      return;
    }
    String url = jsonStr.optString("url");
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mWebView = new WebView(getApplicationContext());
    mWebView.setLayoutParams(lp);
    mWebView.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //返回false表示在WebView内部打开
        return false;
      }
    });
    // The WebView is added before the close button, so the button, added later, is drawn on top of
    // it.
    nativeAndroid.getRootFrameLayout().addView(mWebView);
    WebSettings webSettings = mWebView.getSettings();
    //开启DOM storage API 功能
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setTextZoom(100);

    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    mWebView.loadUrl(url);

    RelativeLayout.LayoutParams lpbtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mImageBtn = new ImageButton(getApplicationContext());
    mImageBtn.setLayoutParams(lpbtn);
    mImageBtn.setImageResource(R.drawable.web_close);
    nativeAndroid.getRootFrameLayout().addView(mImageBtn);
    mImageBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        disposeWebview();
      }
    });
  }

  public void showGame(JSONObject msgObj){

  }

  public void loadGame(JSONObject msgObj){

  }

  /**
   * The WebView is detached before destroy() is called on it. The result is true only when a
   * WebView was actually present, which preDispatchKeyEvent relies on.
   */
  public boolean disposeWebview(){
    if (mImageBtn != null){
      nativeAndroid.getRootFrameLayout().removeView(mImageBtn);
    }
    if (mWebView != null){
      nativeAndroid.getRootFrameLayout().removeView(mWebView);
      mWebView.destroy();
      mWebView = null;
      return true;
    }
    return false;
  }

  public void loadAds(JSONObject jsonObj){

  }

  public void showAds(JSONObject jsonObj){

  }

  @Override
  public void getSkuPriceInfo(JSONObject jsonObject) {
    //nothing
  }
  /**
   * Starts AuthorizeActivity on top of this one; this activity stays in the back stack.
   */
  protected void showAuthorizeActivity(){
    startActivity(new Intent(this, AuthorizeActivity.class));

  }
}
