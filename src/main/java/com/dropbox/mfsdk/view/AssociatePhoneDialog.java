/*
 * Dialog that links a phone number in two server steps. requestCode sends a verification code to
 * the chosen country code and number, and submitCode sends the typed code to bind it. The spinner
 * sets countryCode. The send button stays disabled while a send request or the 60-second resend
 * countdown is running. Editing either field clears the error line. The outcome of the bind step
 * goes to OnAssociatePhoneListener, and apart from the close icon, only a successful bind closes
 * the dialog.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.yanzhenjie.nohttp.rest.Response;

import app.api.ServerApi;
import app.permission.Logger;
import app.permission.ResourceHelper;
import net.sydalor.ApiResponse;
import net.sydalor.JsonResponseListener;

import java.util.ArrayList;
import java.util.List;

public class AssociatePhoneDialog extends Dialog {
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView confirmButton;
    private TextView errorText;
    private CountDownTimer countDownTimer;
    private String phoneNumber;
    /**
     * Matches the first spinner entry, +886, without the plus. The spinner's selection callback
     * overwrites it.
     */
    private String countryCode = "886";
    private Spinner countrySpinner;
    /**
     * Optional. Every use is null-checked, so the dialog works without one.
     */
    private OnAssociatePhoneListener listener;

    public AssociatePhoneDialog(Context context) {
        super(context);
    }

    public AssociatePhoneDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AssociatePhoneDialog(Context context, int themeResId, OnAssociatePhoneListener listener) {
        super(context, themeResId);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        // The layout and view ids are looked up by resource name at run time, so these names must
        // match resources in the app's own package.
        View view = LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_dialog_bind_phone", "layout", packageName), null);
        setContentView(view);
        // Back presses do not dismiss the dialog. Only the close icon and a successful bind do.
        setCancelable(false);
        ImageView closeImage = (ImageView) view.findViewById(ResourceHelper.getResId(getContext(), "mf_dialog_close"));
        phoneInput = (EditText) view.findViewById(ResourceHelper.getResId(getContext(), "mf_et_phone"));
        codeInput = (EditText) view.findViewById(ResourceHelper.getResId(getContext(), "mf_et_verification"));
        ImageView clearPhoneImage = (ImageView) view.findViewById(ResourceHelper.getResId(getContext(), "mf_clear_phone"));
        sendCodeButton = (TextView) view.findViewById(ResourceHelper.getResId(getContext(), "mf_send_code"));
        confirmButton = (TextView) view.findViewById(ResourceHelper.getResId(getContext(), "tv_confirm"));
        errorText = (TextView) view.findViewById(ResourceHelper.getResId(getContext(), "mf_error"));
        countrySpinner = (Spinner) view.findViewById(ResourceHelper.getResId(getContext(), "spinner"));
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        clearPhoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneInput.setText("");
                phoneInput.requestFocus();
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCode();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });
        // Any edit to either field clears a stale error message.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The countdown runs 60,000 ms in 1,000 ms ticks. onTick floors to whole seconds, so
        // 59,999 ms left shows "59s". It starts only after a successful send. The button, disabled
        // in requestCode, is enabled again here, or earlier if the send fails.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(ResourceHelper.getString(getContext(), "mf_send_code"));
            }
        };

        // Order matters. onItemSelected treats index 5, the localized "other" label, as having no
        // country code.
        final List<String> countryCodes = new ArrayList<>();
        countryCodes.add("+886");
        countryCodes.add("+852");
        countryCodes.add("+853");
        countryCodes.add("+65");
        countryCodes.add("+60");
        countryCodes.add(ResourceHelper.getString(getContext(), "mf_other"));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                ResourceHelper.getLayoutId(getContext(), "mf_item_spinner"),
                countryCodes);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the last item sends an empty country code to sendPhoneCode.
                if (position == 5) {
                    countryCode = "";
                } else {
                    // Strips the plus, so "+852" becomes "852".
                    countryCode = countryCodes.get(position)
                            .replace("+", "");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }



    private void requestCode() {
        // Stores the trimmed number. Only an empty value is rejected here, and any other format
        // goes to the server.
        phoneNumber = phoneInput.getText().toString().trim();
        if (phoneNumber.isEmpty()) {
            errorText.setText(ResourceHelper.getString(getContext(), "mf_phone_empty_toast"));
            return;
        }
        errorText.setText("");
        // Disabled before the call, so another tap cannot send a second code while this request is
        // pending.
        sendCodeButton.setEnabled(false);
        ServerApi.sendPhoneCode(getContext(), countryCode, phoneNumber, new JsonResponseListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                Logger.log("response: ", response.get());
                ApiResponse<String> apiResponse = null;
                try {
                    apiResponse = JSON.parseObject(response.get(), new TypeReference<ApiResponse<String>>() {
                    });
                } catch (Exception e) {
                    // On a parse failure the button is enabled again. apiResponse stays null, so
                    // the block below does nothing more.
                    e.printStackTrace();
                    errorText.setText("ParseError");
                    sendCodeButton.setEnabled(true);
                }
                if (apiResponse != null) {
                    // 10000 is the success code here and in submitCode. Only on success does the
                    // countdown start, which keeps the button disabled for 60 seconds.
                    if (apiResponse.messageCode == 10000) {
                        countDownTimer.start();
                        Toast.makeText(getContext(), apiResponse.message, Toast.LENGTH_SHORT).show();
                    } else {
                        errorText.setText(apiResponse.message);
                        sendCodeButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                sendCodeButton.setEnabled(true);
                // A failed response with a body shows that body as the error. Without one, a
                // generic network message is shown.
                if (response.get() != null) {
                    errorText.setText(response.get());
                } else {
                    errorText.setText("Network error!");
                }
            }
        });
    }

    /** The countdown ends with the dialog. */
    @Override
    protected void onStop() {
        super.onStop();
        countDownTimer.cancel();
    }

    /**
     * Sends only the typed code. The number from requestCode is not passed again.
     */
    private void submitCode() {
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            errorText.setText(ResourceHelper.getString(getContext(), "mf_code_empty_toast"));
            return;
        }
        errorText.setText("");
        // Disabled for the whole request and enabled again in onFinish, whatever the outcome.
        confirmButton.setEnabled(false);
        ServerApi.bindPhone(getContext(), codeInput.getText().toString().trim(), new JsonResponseListener() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                Logger.log("response: ", response.get());
                ApiResponse<String> apiResponse = null;
                try {
                    apiResponse = JSON.parseObject(response.get(), new TypeReference<ApiResponse<String>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    errorText.setText("ParseError");
                }
                // A parse failure also ends up here. "ParseError" is replaced at once by "Error",
                // and the listener receives "Result null".
                if (apiResponse == null) {
                    if (listener != null) {
                        listener.onFailed("Result null");
                    }
                    errorText.setText("Error");
                } else {
                    if (apiResponse.messageCode == 10000) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        Toast.makeText(getContext(), apiResponse.message, Toast.LENGTH_SHORT).show();
                        // The listener is notified before dismiss, so it runs while the dialog is
                        // still showing.
                        dismiss();
                    } else {
                        if (listener != null) {
                            listener.onFailed(apiResponse.message);
                        }
                        errorText.setText(apiResponse.message);
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                if (response.get() != null) {
                    errorText.setText(response.get());
                    if (listener != null) {
                        listener.onFailed(response.get());
                    }
                } else {
                    errorText.setText("Network error!");
                    if (listener != null) {
                        listener.onFailed("Network error.");
                    }
                }
            }

            @Override
            public void onFinish(int what) {
                super.onFinish(what);
                confirmButton.setEnabled(true);
            }
        });
    }


    /**
     * onFailed receives one of these: the server message, the raw failure body, "Result null" or
     * "Network error."
     */
    public interface OnAssociatePhoneListener {
        void onSuccess();

        void onFailed(String err);
    }
}
