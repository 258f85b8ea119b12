/*
 * Builds the password-reset screen shown inside MFActivity, with an email field, a clear button, a
 * back button and a next button. The constructor casts its context to MFActivity, so it must be
 * created with that activity. initView inflates the layout into this view, resolves the ids by
 * name, wires the clicks to onClick, and swaps the header image by brand theme and orientation.
 * Next shows the loading indicator and sends the email through ServerApi.ForgotPW. On failure, the
 * server response appears in the error text; on success, a toast is shown and a new LoginView
 * replaces this screen.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ServerApi;

import app.model.GlobalConfig;

import com.dropbox.mfsdk.enums.Brand;

import net.sydalor.ResponseHandler;

public class ForgotPasswordView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private int nextId;
    private int backId;
    private int clearId;
    private MFActivity activity;
    private Resources resources;
    private String packageName;
    private EditText emailInput;
    private View contentView;
    private TextView errorText;

    public ForgotPasswordView(Context context) {
        super(context);
        this.context = context;
        // Throws ClassCastException when the context is not an MFActivity.
        activity = (MFActivity) context;
        initView();
    }

    @Override
    public void onClick(View v) {
        // Every click first wipes the previous error message.
        if (errorText != null)
            errorText.setText("");

        if (v.getId() == backId) {
            activity.onBackPressed();

        } else if (v.getId() == nextId) {
            // The email is passed on exactly as typed.
            String email = emailInput.getText().toString();

            // Loading is shown before the request, and each of the two callbacks hides it again.
            activity.showLoading();

            ServerApi.ForgotPW(email, new ResponseHandler<String>() {
                @Override
                public void onFailed(int errorCode, String response) {
                    // showError posts to the UI thread. A null response leaves the error text
                    // empty, since it was cleared on this click.
                    showError(response);
                    activity.hideLoading();
                }

                @Override
                public void onSuccess(String response) {
                    // getIdentifier yields a string resource id, so this uses the resource-id
                    // overload of makeText.
                    Toast.makeText(getContext(), resources.getIdentifier("mf_send_email_success", "string", packageName),
                            Toast.LENGTH_LONG).show();
                    // Replaces this screen in the activity with a fresh login view.
                    activity.showView(new LoginView(activity));
                    activity.hideLoading();
                }
            });

        } else if (v.getId() == clearId) {
            // Only clears the field; the error text was already cleared at the top of this method.
            emailInput.setText("");
        }
    }

    public void initView() {
        resources = context.getResources();
        packageName = context.getPackageName();
        nextId = resources.getIdentifier("mf_next", "id", packageName);
        backId = resources.getIdentifier("mf_back", "id", packageName);
        clearId = resources.getIdentifier("clear_email", "id", packageName);
        // Used only by the brand branches below to find the header image.
        int mftop = resources.getIdentifier("mf_top", "id", packageName);
        // Inflating with this view as the root attaches the layout to it and returns this view, so
        // contentView and this are the same object.
        contentView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_forgot_password_layout", "layout", packageName), this);

        emailInput = (EditText) contentView.findViewById(resources.getIdentifier("email", "id", packageName));
        errorText = (TextView) contentView.findViewById(resources.getIdentifier("mf_error", "id", packageName));

        contentView.findViewById(backId).setOnClickListener(this);
        contentView.findViewById(nextId).setOnClickListener(this);
        contentView.findViewById(clearId).setOnClickListener(this);
        // Each brand picks its landscape drawable in landscape and its vertical one otherwise; for
        // example, portrait with the lky theme uses login_top_billion_vertical. When no brand
        // matches, the layout's default image stays.
        if(GlobalConfig.theme.equals(Brand.lky.string())){
            int o = resources.getConfiguration().orientation;
            int res = Configuration.ORIENTATION_LANDSCAPE == o ? resources.getIdentifier("login_top_billion", "drawable", packageName): resources.getIdentifier("login_top_billion_vertical","drawable",packageName);
            ((ImageView)contentView.findViewById(mftop)).setImageDrawable(resources.getDrawable(res));
        }
        if(GlobalConfig.theme.equals(Brand.hms.string())){
            int o = resources.getConfiguration().orientation;
            int res = Configuration.ORIENTATION_LANDSCAPE == o ? resources.getIdentifier("login_top_hmz", "drawable", packageName): resources.getIdentifier("login_top_vertical_hmz","drawable",packageName);
            ((ImageView)contentView.findViewById(mftop)).setImageDrawable(resources.getDrawable(res));
        }
        if(GlobalConfig.theme.equals(Brand.emt.string())){
            int o = resources.getConfiguration().orientation;
            int res = Configuration.ORIENTATION_LANDSCAPE == o ? resources.getIdentifier("login_top_emt", "drawable", packageName): resources.getIdentifier("login_top_vertical_emt","drawable",packageName);
            ((ImageView)contentView.findViewById(mftop)).setImageDrawable(resources.getDrawable(res));
        }
    }

    /**
     * Does nothing when the message is null or the error view was not found.
     */
    private void showError(final String message) {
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
