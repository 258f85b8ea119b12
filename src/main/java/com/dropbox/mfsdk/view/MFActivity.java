/*
 * Hosts the SDK's screens in one full-screen FrameLayout and picks the screen from the integer
 * extra "V" of the launching or a new intent. Each shown view is pushed on a stack that back
 * navigation pops. Activity results are routed by request code to Google sign-in (1009), the media
 * picker (9001), or otherwise to the Facebook CallbackManager. A Google account goes to the server
 * through the switch call while a login view is shown and through the bind call while a register
 * view is shown. Each call reports to MF.mfContext.listener with code 2 or 4, caches the returned
 * token, and finishes the activity.
 */
package com.dropbox.mfsdk.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.dropbox.mfsdk.base.MF;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import com.dropbox.mfsdk.enums.AccountType;
import analytics.Analytics;
import app.api.ServerApi;
import app.model.UserInfo;
import app.permission.AccountCache;
import app.permission.AndroidUtils;
import app.permission.CacheStore;
import app.permission.Logger;
import app.permission.PermissionUtil;
import net.sydalor.ResponseHandler;
import webui.FloatWebView;

public class MFActivity extends FragmentActivity {

    private LoginView loginView;
    private RegisterView registerView;
    public CallbackManager callbackManager;
    private FrameLayout contentLayout;
    /**
     * Holds every view passed to showView, in order, so back navigation can return to the previous
     * one.
     */
    private List<View>viewStack = new ArrayList<>();
    public GoogleSignInClient googleSignInClient;
    private LoadingDialog loadingDialog;

    public void showLoading(){
        // The dialog exists only after onCreate, and an already visible dialog is not shown again.
        if(loadingDialog!=null&&!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }


    @Override
    public void finish() {
        // The loading dialog is dismissed first, so it is not left attached to a finishing
        // activity.
        if(loadingDialog!=null&&loadingDialog.isShowing())loadingDialog.dismiss();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1009 carries the Google sign-in result; a failure is only logged, and the listener is
        // not called.
        if(requestCode==1009){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Logger.debug("Google login", "firebaseAuthWithGoogle:" + (account == null ? "null" : account.getId()));
                if (account != null){
                    loginWithGoogle(account);
                }
            } catch (ApiException e) {
                Logger.error("Google login", "Google sign in failed" + e.getMessage());
            }
        } else if(requestCode == 9001){
            handleMediaPickResult(requestCode,resultCode,data);
        }else {
            try {
                if (callbackManager!=null){
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                    if (data != null && data.getExtras() != null
                            && data.getExtras().getParcelable("com.facebook.LoginFragment:Result")!=null) {
                        Logger.info("FACE BOOK LOGIN RESULT::", data.getExtras().getParcelable("com.facebook.LoginFragment:Result").toString());
                    }
                }
            }catch (SecurityException e){
                // The error goes to the listener as 2/2001 while the login view is on screen and
                // as 4/4001 while the register view is on screen.
                if(contentLayout.getChildAt(0) instanceof LoginView){
                    MF.mfContext.listener.onFailed(2,2001,e.getMessage());
                }
                if(contentLayout.getChildAt(0) instanceof RegisterView){
                    MF.mfContext.listener.onFailed(4,4001,e.getMessage());
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a stack of [login, web], the web view is removed, then the login view is removed
        // and passed to showView, which adds it back, leaving [login]. With one view or none, the
        // activity closes.
        if(viewStack.size()>1){
            viewStack.remove(viewStack.size()-1);
            // Taken off too, since showView puts it back on top.
            View previousView = viewStack.remove(viewStack.size()-1);
            showView(previousView);
        }else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Navigation is hidden again whenever the system UI visibility changes, so it stays hidden
        // after the bars reappear.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> MF.hideNav(MFActivity.this));
        loadingDialog = LoadingDialog.create(this);
        contentLayout = new FrameLayout(this);
        contentLayout.setBackground(null);
        // Touches that no child takes are consumed here.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The container must be in place before handleIntent, because showView adds each screen to
        // it.
        setContentView(contentLayout);

        AppInitializer.init(this);
        MF.hideNav(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with "V" switches screens. Without it, the data URI's "message" query
        // parameter decides: "success" closes the activity and any other text is shown as a toast.
        // Intents without data or without the parameter are ignored.
        int v = intent.getIntExtra("V",-1);
        if (v != -1) {
            handleIntent(intent);
        }else {
            if(intent.getData()==null) return;
            String message = intent.getData().getQueryParameter("message");
            if("success".equals(message)){
                MFActivity.this.finish();
            }else if(message!=null){
                Toast.makeText(MFActivity.this,message,Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission helper gets the result before the framework does.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This replaces the container's single child. The login routes below read getChildAt(0) and
     * rely on there being only one. A login view shown becomes loginView, where login errors go.
     */
    public  void showView(View view){
        // After removeAllViews the container has exactly one child, which the routing checks read
        // as getChildAt(0).
        if (view instanceof LoginView) loginView = (LoginView) view;
        contentLayout.removeAllViews();
        contentLayout.addView(view,new FrameLayout.LayoutParams(-1,-1));
        viewStack.add(view);
    }

    // the extra "V" selects which view to show
    private void handleIntent(Intent intent){
        int v = intent.getIntExtra("V",-1);
        // Both the login screen and the register screen set up Google sign-in and a fresh Facebook
        // callback manager before they are shown, because their results arrive in
        // onActivityResult.
        if(v==101){
            initGoogleSignIn();
            callbackManager = CallbackManager.Factory.create();
            loginView = new LoginView(this);
            showView(loginView);
        }else if(v==106){
            initGoogleSignIn();
            callbackManager = CallbackManager.Factory.create();
            registerView = new RegisterView(this);
            showView(registerView);
        }else if(v==105||v==109){
            String url = intent.getStringExtra("R");
            showView(new WebPageView(this,this, url));
        }else if(v==102||v==1021){
            String url = intent.getStringExtra("R");
            showView(new FloatWebView(this,url));
        }else if(v==103||v==104){
            String orderInfo = intent.getStringExtra("R");
            String endUrl = intent.getStringExtra("P");
            showView(new WebPayLayout(this,this,orderInfo,endUrl));
        }else{
            finish();
        }
    }

    public void initGoogleSignIn(){
        // The client asks for the email and an ID token for the web client id held in the string
        // resource "default_web_client_id". It is kept in a public field for the views to use.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(AndroidUtils.getStringResourceByName(this,"default_web_client_id"))
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }


    public void loginWithCredential(String accountType,String accountId,String token, String email,String name){
        showLoading();
        ((ServerApi) null).mfSwitch(accountType, accountId, token, email, name, new ResponseHandler<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                // Success is reported as code 2 with the user serialized to JSON. A sign-up is
                // logged only when getNew() is 1, but a login is always logged.
                MF.mfContext.listener.onSuccess(2, JSON.toJSONString(result));
                if(result.getNew()==1){
                    Analytics.getInstance().logSignUp(MFActivity.this);
                }
                Analytics.getInstance().logLogin(MFActivity.this);
                // The server token is cached under "token". The account id and the passed token
                // are saved only when that token is non-empty; the Google path passes "", so
                // nothing is saved there.
                CacheStore.getInstance(MFActivity.this).put("token",result.getToken());
                if(!token.isEmpty()){
                    AccountCache.save(MFActivity.this,accountId,token);
                }
                MFActivity.this.finish();
            }

            @Override
            public void onFailed(int code, String error) {
                // The error is shown and MF.switchFailed is called only when a login view exists,
                // but the loading dialog is hidden in every case.
                if (loginView != null){
                    loginView.showError(error);
                    MF.switchFailed(code,error);
                }
                hideLoading();
            }
        });
    }

    public void hideLoading(){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }


    /**
     * google登录接口校验
     */
    private void loginWithGoogle(GoogleSignInAccount acct){
        // The call is chosen by whichever screen is currently shown; with neither a login nor a
        // register view shown, the account is dropped.
        if(contentLayout.getChildAt(0) instanceof LoginView){
            loginWithCredential(AccountType.Google.name(),acct.getId(),"",acct.getEmail(),acct.getDisplayName());
        }
        if(contentLayout.getChildAt(0) instanceof RegisterView){
            loginWithOAuth(AccountType.Google.name(),acct.getId(),"",acct.getEmail(),acct.getDisplayName());
        }

    }

    public void loginWithOAuth(String accountType,String accountId,String token, String email,String name){
        showLoading();
        ((ServerApi) null).mfBind(accountType, accountId, token, email, name, new ResponseHandler<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                // Mirrors loginWithCredential, but reports with code 4 and sends failures to the
                // register view and MF.bindFailed.
                MF.mfContext.listener.onSuccess(4, JSON.toJSONString(result));
                if(result.getNew()==1){
                    Analytics.getInstance().logSignUp(MFActivity.this);
                }
                Analytics.getInstance().logLogin(MFActivity.this);
                CacheStore.getInstance(MFActivity.this).put("token",result.getToken());
                if(!token.isEmpty()){
                    AccountCache.save(MFActivity.this,accountId,token);
                }
                MFActivity.this.finish();
            }

            @Override
            public void onFailed(int code, String error) {
                if(registerView!=null) {
                    registerView.showError(error);
                    MF.bindFailed(code,error);
                }
                hideLoading();
            }
        });
    }



    private void handleMediaPickResult(int requestCode, int resultCode, Intent data) {
        // 如果回调被销毁了，直接返回
        if (MFWebView.pendingFileCallback == null) {
            Logger.warn("PickMedia","ValueCallback is null");
            return;
        }
        // A cancelled pick, or one with no URI, answers the page with null.
        if (resultCode == RESULT_OK && data.getData() != null) {
            // 选中文件后的 URI
            Uri selectedFileUri = data.getData();

            Uri[] result = new Uri[1];
            result[0] = selectedFileUri;

            // 回执给 WebView ValueCallback
            MFWebView.pendingFileCallback.onReceiveValue(result);
            MFWebView.pendingFileCallback = null;
        }
        else {
            // 用户取消或者失败，通知 WebView 返回 null
            MFWebView.pendingFileCallback.onReceiveValue(null);
            MFWebView.pendingFileCallback = null;
        }
    }
}
