/*
 * Builds a sign-up screen inside an MFActivity that registers an account by name and password, or
 * signs in through Google or Facebook; the password and Facebook paths end in the activity's
 * loginWithOAuth. The constructor reads the cached AppConfig and calls init, which inflates the
 * layout, resolves every view id by resource name, applies the brand theme, wires the clickable
 * views to onClick and builds the clickable agreement text. onClick dispatches on the tapped
 * view's id, and every sign-up path first passes checkAgreement. That check also stores acceptance
 * in CacheStore, so setupPolicyText can pre-check the box next time. Errors appear in the error
 * TextView through showError; Facebook failures are also reported to MF.bindFailed.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.AppConfig;
import app.model.GlobalConfig;
import app.permission.AndroidUtils;
import app.permission.CacheStore;
import app.permission.Logger;
import app.permission.RandomUtil;
import app.permission.ResourceHelper;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.enums.AccountType;
import com.dropbox.mfsdk.enums.AgreementType;
import com.dropbox.mfsdk.enums.Brand;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "n";

    /**
     * Read from CacheStore under the key mf_config. init uses its getLogin_portal string to decide
     * which social sign-in buttons appear.
     */
    private final AppConfig appConfig;

    private MFActivity activity;
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText emailEdit;
    private CheckBox agreementCheckBox;
    private ImageView showPasswordIcon;
    private ImageView showConfirmPasswordIcon;
    private TextView errorView;
    private View rootView;

    /**
     * View ids resolved by name in init and compared with the tapped view's id in onClick.
     * getIdentifier yields 0 for a name the package does not define.
     */
    private int policyId;
    private int googleLoginId;
    private int facebookLoginId;
    private int backId;
    private int signUpId;
    private int clearAccountId;
    private int clearEmailId;
    private int showPasswordId;
    private int showConfirmPasswordId;
    private int titleId;

    private Resources resources;
    private String packageName;
    /**
     * Each agreement dialog is created on the first tap of its link and reused for later taps.
     */
    private AgreementDialog termsDialog;
    private AgreementDialog privacyDialog;
    private AgreementDialog rulesDialog;
    /**
     * Filled from the input fields once the sign-up button passes the agreement check. As fields
     * rather than locals, they keep the last values read.
     */
    String account;
    String password;
    public RegisterView(Context context) {
        super(context);
        // The context must be an MFActivity, because the Google client, the Facebook callback
        // manager and loginWithOAuth all live there; any other context fails this cast.
        activity = (MFActivity) context;
        appConfig = (AppConfig) CacheStore.getInstance(getContext()).getObject("mf_config");
        init();

    }

    /**
     * Creates the activity's Google sign-in client on first use, then launches its sign-in intent.
     * The result goes to the activity under request code 1009, not to this view.
     */
    private void startGoogleSignIn() {

        if (activity.googleSignInClient == null) {
            activity.initGoogleSignIn();
        }
        Intent signInIntent = activity.googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 1009);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backId) {
            activity.finish();
        } else if (view.getId() == signUpId) {
            // checkAgreement returns true when sign-up must stop, so each sign-up branch returns
            // at once in that case.
            if (checkAgreement()) {
                return;
            }
            account = accountEdit.getText().toString();
            password = passwordEdit.getText().toString();
            String re_password = confirmPasswordEdit.getText().toString();
            String email = emailEdit.getText().toString();

            // Checks run in this order and stop at the first failure: account length 6 to 18,
            // optional email format, password length 6 to 18, then matching passwords. For
            // example, a 5-character account shows account_invalid even when the passwords also
            // differ.
            if (account.length() < 6 || account.length() > 18) {
                showError(ResourceHelper.getString(getContext(), "account_invalid"));
                return;
            }
            // An empty email is accepted; only a non-empty one must pass RandomUtil.isEmail.
            if (!email.isEmpty() && !RandomUtil.isEmail(email)) {
                showError(ResourceHelper.getString(getContext(), "email_invalid"));
                return;
            }
            if (password.length() < 6 || password.length() > 18) {
                showError(ResourceHelper.getString(getContext(), "password_invalid"));
                return;
            }
            if (!password.equals(re_password)) {
                showError(ResourceHelper.getString(getContext(), "password_inconsistency"));
                return;
            }
            // Registration uses the same loginWithOAuth call as Facebook sign-in, with the MBean
            // account type, the typed credentials and an empty last argument.
            activity.loginWithOAuth(AccountType.MBean.name(), account, password, email, "");
        } else if (view.getId() == googleLoginId) {
            if (checkAgreement()) {
                return;
            }
            startGoogleSignIn();
        } else if (view.getId() == facebookLoginId) {
            if (checkAgreement()) {
                return;
            }
            // A missing Facebook page id arrives here as NameNotFoundException. It is logged,
            // shown and reported to MF.bindFailed with code 208.
            try {
                startFacebookLogin();
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log("Facebook login", e.getMessage());
                showError(e.getMessage());
                MF.bindFailed(208, e.getMessage());
            }
        } else if (view.getId() == clearAccountId) {
            accountEdit.setText("");
        } else if (view.getId() == clearEmailId) {
            emailEdit.setText("");
        } else if (view.getId() == showPasswordId || view.getId() == showConfirmPasswordId) {
            // 129 is 0x81, text class with the password variation, so characters are masked; 0x90
            // is text class with the visible-password variation. Both fields and both icons change
            // together, so either eye icon toggles both fields.
            if (passwordEdit.getInputType() == 129) {
                passwordEdit.setInputType(0x90);
                confirmPasswordEdit.setInputType(0x90);
                showPasswordIcon.setImageDrawable(ResourceHelper.getDrawable(activity,"ic_show_pwd"));
                showConfirmPasswordIcon.setImageDrawable(ResourceHelper.getDrawable(activity,"ic_show_pwd"));
            } else {
                passwordEdit.setInputType(0x81);
                confirmPasswordEdit.setInputType(0x81);
                showPasswordIcon.setImageDrawable(ResourceHelper.getDrawable(activity,"ic_hide_pwd"));
                showConfirmPasswordIcon.setImageDrawable(ResourceHelper.getDrawable(activity,"ic_hide_pwd"));
            }

            // Changing the input type can move the cursor, so the focused field's cursor is put
            // back at the end of its text.
            if (passwordEdit.isFocused()) {
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
            if (confirmPasswordEdit.isFocused()) {
                confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            }
        }
    }

    /**
     * Logs out any earlier Facebook session so a fresh login runs. The result callback is
     * registered on the activity's callbackManager before the login starts, so it is already in
     * place when the result comes back.
     */
    private void startFacebookLogin() throws PackageManager.NameNotFoundException {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(activity.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // On success a Graph me request fetches the profile with the listed fields, and
                // the reply is handled asynchronously in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            String userId = object.getString("id");
                            String email = object.optString("email", "");
                            String name = object.getString("name");
                            // The Facebook user id is used as the account name with an empty
                            // password, and the profile name goes in the last argument. The email
                            // falls back to an empty string when absent.
                            activity.loginWithOAuth(AccountType.Facebook.name(), userId, "", email, name);
                        } catch (Exception e) {
                            showError(e.getMessage());
                            MF.bindFailed(4011, e.getMessage());
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,email,gender,link");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error each show a message and report their own code to MF.bindFailed,
                // 4009 and 4010.
                Logger.log("FB_LOGIN", "cancel");
                showError("Facebook login cancel");
                MF.bindFailed(4009, "Facebook login cancel");

            }

            @Override
            public void onError(FacebookException error) {
                Logger.log(TAG, "FBException" + error.toString());
                showError("FacebookException" + error.getMessage());
                MF.bindFailed(4010, error.getMessage());
            }
        });

        // When GlobalConfig.withMessenger is "1", the page id is read from the application
        // meta-data key com.facebook.PAGE_ID, and the login also asks for user_messenger_contact.
        // A null or empty id is thrown as NameNotFoundException so that onClick's handler reports
        // it.
        if (GlobalConfig.withMessenger.equals("1")) {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            String facebook_page_id=app.metaData.getString("com.facebook.PAGE_ID");
            if(null==facebook_page_id||facebook_page_id.isEmpty()){
                throw new PackageManager.NameNotFoundException("Invalid facebook page id!");
            }
            LoginManager.getInstance().setMessengerPageId(facebook_page_id).logInWithReadPermissions(activity, Arrays.asList("user_messenger_contact", "public_profile", "email"));
        } else {
            // Without Messenger only public_profile and email are requested.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * Must finish before any click or showError, because it fills every view field.
     * setupPolicyText runs last because it needs rootView and agreementCheckBox.
     */
    public void init() {
        resources = activity.getResources();
        packageName = activity.getPackageName();

        backId = resources.getIdentifier("mf_back", "id", packageName);
        signUpId = resources.getIdentifier("sign_up", "id", packageName);
        policyId = resources.getIdentifier("tv_policy", "id", packageName);
        googleLoginId = resources.getIdentifier("login_google", "id", packageName);
        facebookLoginId = resources.getIdentifier("login_facebook", "id", packageName);

        int cbAgreement = resources.getIdentifier("cb_agreement", "id", packageName);
        int topImage = resources.getIdentifier("register_top", "id", packageName);
        int registerRoot = resources.getIdentifier("root_register", "id", packageName);
        clearAccountId = resources.getIdentifier("clear_account", "id", packageName);
        clearEmailId = resources.getIdentifier("clear_email", "id", packageName);
        showPasswordId = resources.getIdentifier("show_password", "id", packageName);
        showConfirmPasswordId = resources.getIdentifier("show_confirm_password", "id", packageName);
        titleId=resources.getIdentifier("mf_account_title", "id", packageName);

        // Inflating with this as the root attaches the layout to this LinearLayout, and the call
        // returns this view, so rootView is this.
        rootView = LayoutInflater.from(activity).inflate(resources.getIdentifier("mf_register_layout", "layout", packageName), this);

        // The Google and Facebook buttons become visible only when getLogin_portal contains their
        // names; a null portal string leaves both as the layout sets them.
        if (null != appConfig.getLogin_portal()) {
            if (appConfig.getLogin_portal().contains("google")) {
                rootView.findViewById(googleLoginId).setVisibility(VISIBLE);
            }
            if (appConfig.getLogin_portal().contains("facebook")) {
                rootView.findViewById(facebookLoginId).setVisibility(VISIBLE);
            }
        }

        accountEdit = rootView.findViewById(resources.getIdentifier("account", "id", packageName));
        passwordEdit = rootView.findViewById(resources.getIdentifier("password", "id", packageName));
        confirmPasswordEdit = rootView.findViewById(resources.getIdentifier("re_password", "id", packageName));
        emailEdit = rootView.findViewById(resources.getIdentifier("email", "id", packageName));
        agreementCheckBox = rootView.findViewById(cbAgreement);
        // These two are looked up on this view instead of rootView, with the same result because
        // rootView is this.
        showPasswordIcon = findViewById(showPasswordId);
        showConfirmPasswordIcon = findViewById(showConfirmPasswordId);

        errorView = rootView.findViewById(resources.getIdentifier("mf_error", "id", packageName));
        TextView title = rootView.findViewById(titleId);
        TextView version = rootView.findViewById(resources.getIdentifier("tv_version", "id", packageName));
        version.setText(app.api.AppConfig.sdkVersion);

        // Three brand themes swap the header image by orientation and set a light background. lky
        // and hms replace the title text, while emt hides the title; any other theme keeps the
        // layout's defaults.
        if(GlobalConfig.theme.equals(Brand.lky.string())){
            int image;
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                image = resources.getIdentifier("login_top_billion", "drawable", packageName);
            } else {
                image = resources.getIdentifier("login_top_billion_vertical", "drawable", packageName);
            }
            ((ImageView) (rootView.findViewById(topImage))).setImageDrawable(resources.getDrawable(image));
            rootView.findViewById(registerRoot).setBackgroundColor(Color.parseColor("#FBFBFB"));
            title.setText(ResourceHelper.getString(getContext(),"mf_billion_bind"));
        }

        if(GlobalConfig.theme.equals(Brand.hms.string())){
            int image;
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                image = resources.getIdentifier("login_top_hmz", "drawable", packageName);
            } else {
                image = resources.getIdentifier("login_top_vertical_hmz", "drawable", packageName);
            }
            ((ImageView) (rootView.findViewById(topImage))).setImageDrawable(resources.getDrawable(image));
            rootView.findViewById(registerRoot).setBackgroundColor(Color.parseColor("#FBFBFB"));
            title.setText(ResourceHelper.getString(getContext(),"mf_hms_bind"));
        }

        if(GlobalConfig.theme.equals(Brand.emt.string())) {
            int image;
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                image = resources.getIdentifier("login_top_emt", "drawable", packageName);
            } else {
                image = resources.getIdentifier("login_top_vertical_emt", "drawable", packageName);
            }
            ((ImageView) (rootView.findViewById(topImage))).setImageDrawable(resources.getDrawable(image));
            rootView.findViewById(registerRoot).setBackgroundColor(Color.parseColor("#FBFBFB"));
            title.setVisibility(INVISIBLE);
        }
        // Every listener points to this view, so onClick must tell all of these ids apart.
        rootView.findViewById(backId).setOnClickListener(this);
        rootView.findViewById(signUpId).setOnClickListener(this);
        rootView.findViewById(facebookLoginId).setOnClickListener(this);
        rootView.findViewById(googleLoginId).setOnClickListener(this);
        rootView.findViewById(clearAccountId).setOnClickListener(this);
        rootView.findViewById(clearEmailId).setOnClickListener(this);
        rootView.findViewById(showPasswordId).setOnClickListener(this);
        rootView.findViewById(showConfirmPasswordId).setOnClickListener(this);

        setupPolicyText();
    }

    /**
     * Returns true when sign-up must be blocked, either because the layout has no agreement
     * checkbox or because it is unchecked; the unchecked case shows a toast. The toast text
     * follows the same region flags as setupPolicyText. When the box is checked it stores
     * "agreement" in CacheStore and returns false.
     */
    private boolean checkAgreement() {
        if (agreementCheckBox == null) {
            return true;
        } else {
            if (agreementCheckBox.isChecked()) {
                CacheStore.getInstance(getContext()).put("agreement", "agreement");
                return false;
            } else {
                String agreement;
                if(!RemoteRequestUrl.IsKoLocal && !RemoteRequestUrl.IsUsEu){
                    agreement = ResourceHelper.getString(getContext(), "toast_agreement_lucy");
                }else {
                    agreement = ResourceHelper.getString(getContext(), "toast_agreement");
                }

                Toast.makeText(getContext(), agreement, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

    }


    private void setupPolicyText() {

        // Any stored value, written by checkAgreement, pre-checks the box so a returning user need
        // not tick it again.
        if (CacheStore.getInstance(getContext()).getString("agreement") != null) {
            agreementCheckBox.setChecked(true);
        }

        Locale currentLocale;
        // API 24 and later expose a locale list whose first entry is the primary locale. Older
        // releases have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            currentLocale = getResources().getConfiguration().locale;
        }

        ForegroundColorSpan termsColorSpan = new ForegroundColorSpan(Color.parseColor("#598eef"));
        UnderlineSpan termsUnderlineSpan = new UnderlineSpan();
        ForegroundColorSpan policyColorSpan = new ForegroundColorSpan(Color.parseColor("#598eef"));
        UnderlineSpan policyUnderlineSpan = new UnderlineSpan();

        // Each link span opens its AgreementDialog, creating it on the first tap and keeping it in
        // a field for reuse.
        ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (termsDialog == null) {
                    termsDialog = new AgreementDialog(activity, AgreementType.terms);
                }
                termsDialog.show();
            }
        };

        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (privacyDialog == null) {
                    privacyDialog = new AgreementDialog(activity, AgreementType.policy);
                }
                privacyDialog.show();
            }
        };



        SpannableString spannableString = null;
        // When neither RemoteRequestUrl.IsKoLocal nor IsUsEu is set, the mf_policy_lucy text is
        // used with a third link for the rules dialog. Otherwise mf_policy carries only the terms
        // and privacy links.
        if (!RemoteRequestUrl.IsKoLocal&&!RemoteRequestUrl.IsUsEu) {
            spannableString = new SpannableString(AndroidUtils.getStringResourceByName(activity, "mf_policy_lucy"));
            ForegroundColorSpan rulesColorSpan = new ForegroundColorSpan(Color.parseColor("#598eef"));
            UnderlineSpan rulesUnderlineSpan = new UnderlineSpan();
            ClickableSpan rules = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (rulesDialog == null) {
                        rulesDialog = new AgreementDialog(activity, AgreementType.rules);
                    }
                    rulesDialog.show();
                }
            };
            // Offsets are fixed character positions in the localized string and must change
            // whenever that language's text changes; setSpan throws IndexOutOfBoundsException if
            // an end lies past the string length. The end index is exclusive, so the English terms
            // link covers characters 23 to 38. Languages other than zh, ko and en get plain text
            // with no links.
            if (currentLocale.getLanguage().equals("zh")) {
                spannableString.setSpan(termsColorSpan, 7, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//前景
                spannableString.setSpan(termsUnderlineSpan, 7, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(terms, 7, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(policyColorSpan, 12, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(policyUnderlineSpan, 12, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(privacy, 12, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(rulesColorSpan, 18, 22, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(rulesUnderlineSpan, 18, 22, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(rules, 18, 22, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else if (currentLocale.getLanguage().equals("ko")) {

                spannableString.setSpan(termsColorSpan, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//前景
                spannableString.setSpan(termsUnderlineSpan, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(terms, 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(policyColorSpan, 5, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(policyUnderlineSpan, 5, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(privacy, 5, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(rulesColorSpan, 14, 18, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(rulesUnderlineSpan, 14, 18, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(rules, 14, 18, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            } else if (currentLocale.getLanguage().equals("en")) {

                spannableString.setSpan(termsColorSpan, 23, 39, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//前景
                spannableString.setSpan(termsUnderlineSpan, 23, 39, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(terms, 23, 39, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(policyColorSpan, 41, 55, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(policyUnderlineSpan, 41, 55, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(privacy, 41, 55, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(rulesColorSpan, 60, 76, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(rulesUnderlineSpan, 60, 76, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(rules, 60, 76, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            }
        } else {
            // This text puts the English privacy link at 44 to 58 rather than 41 to 55, so offsets
            // from the two strings cannot be swapped.
            spannableString = new SpannableString(AndroidUtils.getStringResourceByName(activity, "mf_policy"));
            if (currentLocale.getLanguage().equals("zh")) {
                spannableString.setSpan(termsColorSpan, 7, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//前景
                spannableString.setSpan(termsUnderlineSpan, 7, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(terms, 7, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(policyColorSpan, 12, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(policyUnderlineSpan, 12, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(privacy, 12, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else if (currentLocale.getLanguage().equals("ko")) {

                spannableString.setSpan(termsColorSpan, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//前景
                spannableString.setSpan(termsUnderlineSpan, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(terms, 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(policyColorSpan, 5, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(policyUnderlineSpan, 5, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(privacy, 5, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            } else if (currentLocale.getLanguage().equals("en")) {

                spannableString.setSpan(termsColorSpan, 23, 39, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//前景
                spannableString.setSpan(termsUnderlineSpan, 23, 39, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(terms, 23, 39, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(policyColorSpan, 44, 58, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //前景
                spannableString.setSpan(policyUnderlineSpan, 44, 58, Spanned.SPAN_INCLUSIVE_INCLUSIVE); //下划线
                spannableString.setSpan(privacy, 44, 58, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        TextView textView = rootView.findViewById(policyId);
        textView.setText(spannableString);
        //Make the textView have the ability to jump links
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        //Make the textView have no background when clicked
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }


    /**
     * Does nothing before init has found the error view, or for a null message. The update goes
     * through runOnUiThread so callbacks on any thread can call this; on the main thread it runs
     * at once.
     */
    public void showError(final String error) {
        if (errorView == null || error == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setText(error);
            }
        });

    }


}
