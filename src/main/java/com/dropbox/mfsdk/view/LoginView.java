/*
 * Builds the sign-in screen inside an MFActivity and routes each tap to a login path: own account
 * and password, Google, Facebook, or a previously used account from the cached list. initViews
 * resolves every view id by resource name and fills the screen from the cached config, saved
 * credentials and brand theme. It then wires every button to the single onClick. Most login taps
 * first pass checkAgreement, which stops them until the agreement box is ticked. Credential and
 * social logins go through the activity, cached-account logins go to the server through doLogin,
 * and failures reach the user through showError and MF.switchFailed.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.enums.AgreementType;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.view.AccountAdapter.OnAccountClickListener;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import analytics.Analytics;
import app.api.ServerApi;
import com.dropbox.mfsdk.enums.AccountType;
import com.dropbox.mfsdk.enums.Brand;
import app.model.AccountList;
import app.model.AppConfig;
import app.model.GlobalConfig;
import app.model.UserAccount;
import app.model.UserInfo;
import net.sydalor.ResponseHandler;
import app.permission.AccountCache;
import app.permission.AndroidUtils;
import app.permission.CacheStore;
import app.permission.Logger;
import app.permission.RandomUtil;
import app.permission.ResourceHelper;

public class LoginView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "h";

    /**
     * Cached app config, read before initViews, which uses it to decide which social buttons
     * appear.
     */
    private AppConfig config;
    private View contentView;
    private MFActivity activity;

    private CheckBox agreementCheck;
    private EditText accountInput, passwordInput;
    /**
     * Resource ids resolved by name in initViews and compared with the tapped view's id in
     * onClick.
     */
    private int backId, titleId, serviceId;
    private int googleId, facebookId, moreId;
    private int forgotId, policyId;
    private int clearId, showPwdId;
    private TextView titleText;
    private TextView errorText;
    private ImageView showPwdIcon;
    private AgreementDialog policyDialog;
    private AgreementDialog termsDialog;
    private AgreementDialog rulesDialog;


    /**
     * Cached accounts, set only in initViews and handed to the local account dialog when it is
     * first created.
     */
    private List<UserAccount> accounts;
    private LocalAccountDialog localAccountDialog;
    private int localAccountId;

    /**
     * The account picker is closed before the login starts, so it is not left open over the
     * loading state.
     */
    private final OnAccountClickListener localAccountListener = new OnAccountClickListener() {
        @Override
        public void onAccountSelected(String username, String from) {
            if (localAccountDialog != null) {
                localAccountDialog.dismiss();
            }
            doLogin(username, from);
        }
    };

    public LoginView(Context context) {
        super(context);
        // The context must be an MFActivity, or the cast throws. The config is read from the cache
        // first because initViews reads it.
        this.activity = (MFActivity) context;
        this.config = (AppConfig) CacheStore.getInstance(getContext()).getObject("mf_config");
        initViews();
    }

    @Override
    public void onClick(View view) {
        // Ids are compared in a chain; each gated branch returns early when checkAgreement reports
        // the box unticked.
        if (view.getId() == googleId) {
            if (checkAgreement()) return;
            googleLogin();
        } else if (view.getId() == facebookId) {
            if (checkAgreement()) return;

            try {
                facebookLogin();
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log("Facebook login", e.getMessage());
                showError(e.getMessage());
                MF.switchFailed(208, e.getMessage());
            }

        } else if (view.getId() == moreId) {
            if (checkAgreement()) return;
            String account = accountInput.getText().toString();
            String passwd = passwordInput.getText().toString();
            // Both fields must be 6 to 32 characters inclusive, and the account is checked first.
            // A 5-character account stops here even if the password is also bad; 32 characters
            // pass.
            if (account.length() < 6 || account.length() > 32) {
                showError(ResourceHelper.getString(getContext(), "account_invalid"));
                return;
            } else if (passwd.length() < 6 || passwd.length() > 32) {
                showError(ResourceHelper.getString(getContext(), "password_invalid"));
                return;
            }
            // Own-account login goes through the activity with empty email and name, which only
            // the Facebook path fills.
            activity.loginWithCredential(AccountType.MBean.name(), account, passwd, "", "");

        } else if (view.getId() == forgotId) {
            // The forgot, back, clear, show-password and service buttons skip the agreement check.
            activity.showView(new ForgotPasswordView(activity));
        } else if (view.getId() == backId) {
            // Back closes the whole activity rather than returning to an earlier view.
            activity.finish();
        } else if (view.getId() == clearId) {
            accountInput.setText("");
        } else if (view.getId() == showPwdId) {
            // The hidden state is exactly the text class plus the password variation; any other
            // type counts as visible and switches back to hidden.
            if (passwordInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                showPwdIcon.setImageDrawable(ResourceHelper.getDrawable(activity, "ic_show_pwd"));
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showPwdIcon.setImageDrawable(ResourceHelper.getDrawable(activity, "ic_hide_pwd"));
            }
            // After the input type changes, the cursor is put back at the end of the text while
            // the field has focus.
            if (passwordInput.isFocused()) {
                passwordInput.setSelection(passwordInput.getText().length());
            }
        }else if(view.getId() == serviceId){
            MF.feedback(getContext());
        } else if (view.getId() == localAccountId) {
            if (checkAgreement()) return;
            // Built once and reused, so it keeps the account list read when the view was created.
            if (localAccountDialog == null) {
                localAccountDialog = new LocalAccountDialog(activity, accounts, localAccountListener);
            }
            localAccountDialog.show();
        }
    }

    private void initViews() {
        // get res
        Resources res = activity.getResources();
        String packageName = activity.getPackageName();
        // Every id is looked up by name at runtime; a name that is not in the package resolves to
        // 0.
        backId = res.getIdentifier("mf_login_back", "id", packageName);
        titleId = res.getIdentifier("mf_account_title", "id", packageName);
        googleId = res.getIdentifier("login_google", "id", packageName);
        facebookId = res.getIdentifier("login_facebook", "id", packageName);
        moreId = res.getIdentifier("login_more_fun", "id", packageName);

        policyId = res.getIdentifier("tv_policy", "id", packageName);
        forgotId = res.getIdentifier("forgot_psw", "id", packageName);

        int versionId = res.getIdentifier("version", "id", packageName);

        int layoutId = res.getIdentifier("mf_login_layout", "layout", packageName);

        int billionId = res.getIdentifier("mf_top", "id", packageName);
        int rootId = res.getIdentifier("root_login", "id", packageName);
        int agreementId = res.getIdentifier("cb_agreement", "id", packageName);

        serviceId = res.getIdentifier("mf_service","id",packageName);

        clearId = res.getIdentifier("clear_account", "id", packageName);

        showPwdId = res.getIdentifier("show_password", "id", packageName);

        localAccountId = res.getIdentifier("mf_local_account", "id", packageName);

        // Inflating with this view as root attaches the layout and returns this same view, so
        // contentView and this are one.
        contentView = LayoutInflater.from(activity).inflate(layoutId, this);
        TextView versionText = (TextView) contentView.findViewById(versionId);
        versionText.setText(app.api.AppConfig.sdkVersion);
        Log.e("SDK","SDK VERSION:"+app.api.AppConfig.sdkVersion);

        // show the social login buttons listed in the config
        if (config.getLogin_portal() != null) {
            if (config.getLogin_portal().contains("google")) {
                contentView.findViewById(googleId).setVisibility(View.VISIBLE);
            }
            if (config.getLogin_portal().contains("facebook")) {
                contentView.findViewById(facebookId).setVisibility(View.VISIBLE);
            }
        }
        showPwdIcon = (ImageView) contentView.findViewById(showPwdId);
        agreementCheck = (CheckBox) contentView.findViewById(agreementId);
        errorText = (TextView) contentView.findViewById(res.getIdentifier("mf_error", "id", packageName));
        TextView localAccount = (TextView) contentView.findViewById(localAccountId);
        accountInput = (EditText) contentView.findViewById(res.getIdentifier("account", "id", packageName));
        passwordInput = (EditText) contentView.findViewById(res.getIdentifier("password", "id", packageName));
        titleText = (TextView) contentView.findViewById(titleId);
        // Saved credentials fill both fields only when the store returns at least two entries:
        // name first, password second.
        String[] savedAccount = AccountCache.readAccount(activity);
        if (savedAccount != null && savedAccount.length > 1) {
            accountInput.setText(savedAccount[0]);
            passwordInput.setText(savedAccount[1]);
        }
        // Three brand themes each swap in a header image for the current orientation and set a
        // light grey background. The first two also change the title, and the third hides it.
        if (GlobalConfig.theme.equals(Brand.lky.string())) {
            int billionResId;
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                billionResId = res.getIdentifier("login_top_billion", "drawable", packageName);
            } else {
                billionResId = res.getIdentifier("login_top_billion_vertical", "drawable", packageName);
            }
            ((ImageView) contentView.findViewById(billionId)).setImageDrawable(res.getDrawable(billionResId));
            contentView.findViewById(rootId).setBackgroundColor(0xFFFBFBFB);
            titleText.setText(ResourceHelper.getString(getContext(), "mf_billion_login"));
        }
        if (GlobalConfig.theme.equals(Brand.hms.string())) {
            int billionResId;
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                billionResId = res.getIdentifier("login_top_hmz", "drawable", packageName);
            } else {
                billionResId = res.getIdentifier("login_top_vertical_hmz", "drawable", packageName);
            }
            ((ImageView) contentView.findViewById(billionId)).setImageDrawable(res.getDrawable(billionResId));
            contentView.findViewById(rootId).setBackgroundColor(0xFFFBFBFB);
            titleText.setText(ResourceHelper.getString(getContext(), "mf_hms_login"));
        }
        if (GlobalConfig.theme.equals(Brand.emt.string())) {
            int billionResId;
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                billionResId = res.getIdentifier("login_top_emt", "drawable", packageName);
            } else {
                billionResId = res.getIdentifier("login_top_vertical_emt", "drawable", packageName);
            }
            ((ImageView) contentView.findViewById(billionId)).setImageDrawable(res.getDrawable(billionResId));
            contentView.findViewById(rootId).setBackgroundColor(0xFFFBFBFB);
            // INVISIBLE keeps the title's space in the layout, unlike GONE.
            titleText.setVisibility(INVISIBLE);
        }

        setupAgreementText();
        // The Google and Facebook buttons get listeners even when the config left them hidden;
        // hidden views receive no taps.
        contentView.findViewById(googleId).setOnClickListener(this);
        contentView.findViewById(facebookId).setOnClickListener(this);
        contentView.findViewById(moreId).setOnClickListener(this);
        contentView.findViewById(forgotId).setOnClickListener(this);
        contentView.findViewById(backId).setOnClickListener(this);
        contentView.findViewById(clearId).setOnClickListener(this);
        contentView.findViewById(serviceId).setOnClickListener(this);
        contentView.findViewById(localAccountId).setOnClickListener(this);
        showPwdIcon.setOnClickListener(this);

        // The account picker entry shows only when the cached list exists and is non-empty; in
        // every other case it is gone.
        AccountList accountList = (AccountList) CacheStore.getInstance(getContext()).getObject("mf_account");
        if (accountList != null) {
            accounts = accountList.getAccounts();
            if (accounts != null && !accounts.isEmpty()) {
                localAccount.setVisibility(VISIBLE);
            } else {
                localAccount.setVisibility(GONE);
            }
        } else {
            localAccount.setVisibility(GONE);
        }

    }

    private void facebookLogin() throws PackageManager.NameNotFoundException {
        // Logging out first drops any earlier Facebook session, so the login below starts fresh.
        LoginManager.getInstance().logOut();
        // The callback is registered before the login call, so the result routed through the
        // activity's callback manager reaches it.
        LoginManager.getInstance().registerCallback(activity.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // The id and name are required: getString throws when either
                                    // is missing, the exception is only logged, and no login
                                    // follows. Email defaults to an empty string.
                                    String oid = object.getString("id");
                                    String mail = object.optString("email", "");
                                    String name = object.getString("name");
                                    activity.loginWithCredential(AccountType.Facebook.name(), oid, "", mail, name);
                                } catch (Exception e) {
                                    Logger.log(TAG, "--------" + e.getMessage());
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Of these requested fields, the callback reads only name and email, along with
                // id.
                parameters.putString("fields", "name,email,gender,link");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Logger.log("FB_LOGIN", "cancel");
                showError("Facebook login cancel");
                // Cancel and error report distinct codes to MF.switchFailed, 2009 and 2010,
                // besides showing the message.
                MF.switchFailed(2009, "Facebook login cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Logger.log(TAG, "FBException" + e.toString());
                showError("FacebookException" + e.toString());
                MF.switchFailed(2010, e.toString());
            }
        });
        //setMessengerPageId
        if (GlobalConfig.withMessenger.equals("1")) {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String pageId = app.metaData.getString("com.facebook.PAGE_ID");
            if (pageId == null || pageId.isEmpty()) {
                throw new PackageManager.NameNotFoundException("Invalid facebook page id!");
            }
            // Messenger mode asks for one extra permission on top of the public profile and email.
            LoginManager.getInstance().setMessengerPageId(pageId).logInWithReadPermissions(activity, Arrays.asList("user_messenger_contact", "public_profile", "email"));
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        }

    }

    private void googleLogin() {
        // The Google client is built on first use and kept by the activity.
        if (activity.googleSignInClient == null) {
            activity.initGoogleSignIn();
        }
        Intent signInIntent = activity.googleSignInClient.getSignInIntent();
        // The sign-in result comes back to the activity under request code 1009.
        activity.startActivityForResult(signInIntent, 1009);
    }

    /**
     * Returns true when the caller must stop. A missing checkbox stops every gated action, and an
     * unticked box shows a region-specific toast. A ticked box is remembered in the cache, and
     * setupAgreementText reads that to pre-tick the box next time.
     */
    private boolean checkAgreement() {
        // Clears any earlier error so the next attempt starts with no message.
        errorText.setText("");
        if (agreementCheck == null) return true;
        if (agreementCheck.isChecked()) {
            CacheStore.getInstance(getContext()).put("agreement", "agreement");
        } else {
            // KoLocal or UsEu builds use one message; all other builds use the alternate one.
            String placeholderText = (RemoteRequestUrl.IsKoLocal || RemoteRequestUrl.IsUsEu) ? ResourceHelper.getString(getContext(), "toast_agreement") : ResourceHelper.getString(getContext(), "toast_agreement_lucy");
            Toast.makeText(getContext(), placeholderText, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void setupAgreementText(){

        // Any stored agreement value pre-ticks the box; checkAgreement writes it once a gated
        // action passes.
        if(CacheStore.getInstance(getContext()).getString("agreement")!=null)
            agreementCheck.setChecked(true);

        Locale locale;
        // API 24 and later read the first of the configured locales; older versions use the single
        // legacy locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = getResources().getConfiguration().locale;
        }
        ForegroundColorSpan termsColorSpan = new ForegroundColorSpan(Color.parseColor("#598eef"));
        UnderlineSpan termsUnderlineSpan = new UnderlineSpan();

        ForegroundColorSpan policyColorSpan = new ForegroundColorSpan(Color.parseColor("#598eef"));
        UnderlineSpan policyUnderlineSpan = new UnderlineSpan();

        ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(termsDialog == null){
                    // Each agreement dialog is built on its first tap and reopened on later taps.
                    termsDialog = new AgreementDialog(activity, AgreementType.terms);
                }
                termsDialog.show();
            }
        };

        ClickableSpan policy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(policyDialog == null){
                    policyDialog = new AgreementDialog(activity, AgreementType.policy);
                }
                policyDialog.show();
            }
        };

        SpannableString ss;
        // There are two text variants: KoLocal or UsEu builds get the two-link text, and the
        // others get a three-link text that adds rules. Offsets are character positions in the
        // localized string, end exclusive, so they must change whenever that string's wording
        // changes.
        if(RemoteRequestUrl.IsKoLocal || RemoteRequestUrl.IsUsEu){
            ss = new SpannableString(AndroidUtils.getStringResourceByName(activity,"mf_policy"));
            if(locale.getLanguage().equals("zh")){
                // Each link is three spans over the same range: color, underline and the click
                // handler. In the zh text the terms link covers characters 7 to 10 and the policy
                // link covers 12 to 16.
                ss.setSpan(termsColorSpan, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(termsUnderlineSpan, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(terms, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(policyColorSpan, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(policyUnderlineSpan, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(policy, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }else if(locale.getLanguage().equals("ko")){
                // In the ko text the terms link starts at the very first character.
                ss.setSpan(termsColorSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(termsUnderlineSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(terms, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(policyColorSpan, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policyUnderlineSpan, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policy, 5, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }else if(locale.getLanguage().equals("en")){
                ss.setSpan(termsColorSpan, 23, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(termsUnderlineSpan, 23, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(terms, 23, 39, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(policyColorSpan, 44, 58, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policyUnderlineSpan, 44, 58, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policy, 44, 58, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }else{
            ss = new SpannableString(AndroidUtils.getStringResourceByName(activity,"mf_policy_lucy"));
            ForegroundColorSpan rulesColorSpan = new ForegroundColorSpan(Color.parseColor("#598eef"));
            UnderlineSpan rulesUnderlineSpan = new UnderlineSpan();

            // Built lazily and reused, like the terms and policy dialogs.
            ClickableSpan rules = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if(rulesDialog == null){
                        rulesDialog = new AgreementDialog(activity, AgreementType.rules);
                    }
                    rulesDialog.show();
                }
            };
            if(locale.getLanguage().equals("zh")){
                ss.setSpan(termsColorSpan, 7, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(termsUnderlineSpan, 7, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(terms, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(policyColorSpan, 12, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policyUnderlineSpan, 12, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policy, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(rulesColorSpan, 18, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rulesUnderlineSpan, 18, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // The zh rules link covers characters 18 to 21, right after the policy range.
                ss.setSpan(rules, 18, 22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }else if(locale.getLanguage().equals("ko")){
                ss.setSpan(termsColorSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(termsUnderlineSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(terms, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(policyColorSpan, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policyUnderlineSpan, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policy, 5, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(rulesColorSpan, 14, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rulesUnderlineSpan, 14, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rules, 14, 18, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }else if(locale.getLanguage().equals("en")){
                ss.setSpan(termsColorSpan, 23, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(termsUnderlineSpan, 23, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(terms, 23, 39, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                // In the three-link English text the policy range starts at 41 instead of the
                // two-link text's 44, so the two offset tables are not interchangeable.
                ss.setSpan(policyColorSpan, 41, 55, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policyUnderlineSpan, 41, 55, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(policy, 41, 55, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                ss.setSpan(rulesColorSpan, 60, 76, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rulesUnderlineSpan, 60, 76, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rules, 60, 76, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

        }

        TextView policyTV = (TextView) contentView.findViewById(policyId);
        policyTV.setText(ss);
        //设置这个才能响应ClickableSpan
        policyTV.setMovementMethod(LinkMovementMethod.getInstance());
        //去掉点击后背景颜色
        policyTV.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Logs in a cached account directly with the server instead of through the activity. The
     * loading state is cleared only on failure; on success the activity finishes.
     */
    private void doLogin(String account, String type) {
       activity.showLoading();
       String passwd = "";
       // Only own-type accounts get a random 8-character password; every other source sends an
       // empty one.
       if(type.equals(AccountType.MBean.name())){
           passwd = RandomUtil.randomString(8);
       }
       ServerApi.mfLocalAccount(type, account, passwd, new ResponseHandler<UserInfo>() {
           @Override
           public void onSuccess(UserInfo data) {
               // Success hands the user info as JSON with code 2 to the host listener, logs the
               // login and caches the token before closing the activity.
               MF.mfContext.listener.onSuccess(2, JSON.toJSONString(data));
               Analytics.getInstance().logLogin(activity);
               CacheStore.getInstance(activity).put("token", data.getToken());
               activity.finish();
           }

           @Override
           public void onFailed(int code, String message) {
               super.onFailed(code, message);
               // Failure shows the server message and reports its code, then drops the loading
               // state so the form can be used again.
               showError(message);
               MF.switchFailed(code, message);
               activity.hideLoading();
           }
       });
    }

    /**
     * Null messages and a missing error view are ignored. The text is posted to the UI thread, so
     * network and Facebook callbacks can call this.
     */
    public void showError(final String message) {
        if (errorText != null && message != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorText.setText(message);
                }
            });
        }
    }
}
