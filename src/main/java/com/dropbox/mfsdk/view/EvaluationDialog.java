/*
 * Shows a fixed-width rating dialog whose layout, style and view ids are all looked up by name at
 * runtime in the host package. The public constructor resolves the "CustomDialog" style and hands
 * off to the private one, which only stores the texts and the listener. onCreate then builds the
 * views, puts in only the texts that are non-empty, and copies each rating change into the rating
 * field. onClick reads that field to choose between MF.evaluateByCore and MF.feedback, notifies
 * the listener and dismisses the dialog.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import app.permission.DisplayUtil;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.myinterface.OnEvaluationDialogClickListener;

public class EvaluationDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private int confirmButtonId;
    private int closeButtonId;

    private String title;
    private String subtitle;
    private String content;
    private String confirmText;
    /**
     * Starts at 5 to match the bar's setRating(5f) in onCreate, so confirming without touching the
     * stars takes the full-rating branch.
     */
    private float rating = 5;
    private int titleViewId;
    private int contentViewId;

    private OnEvaluationDialogClickListener listener;
    private int ratingBarId;

    public EvaluationDialog(Context context, String subtitle, String title, String content, String confirmText, OnEvaluationDialogClickListener listener) {
        // If the style is not found, getIdentifier returns 0, and Dialog then falls back to the
        // context's default dialog theme.
        this(context,
                context.getResources().getIdentifier("CustomDialog", "style", context.getPackageName()),
                subtitle, title, content, confirmText,
                listener);
    }

    @Override
    public void onClick(View v) {

        // These ids are only assigned in onCreate, so the comparison only matches once the dialog
        // has been shown.
        if (v.getId() == confirmButtonId) {

            // only a full rating goes to the store evaluation, anything lower opens feedback
            if (rating == 5) {
                MF.evaluateByCore(context);
            }else{
                MF.feedback(context);
            }

            // The listener gets the same rating that chose the branch above, before the dialog is
            // dismissed.
            if (this.listener != null)
                listener.onEvaluat(rating);

            dismiss();

        } else if (v.getId() == closeButtonId) {

            // Close dismisses first and notifies afterwards, the opposite order to confirm.
            dismiss();
            if (this.listener != null)
                listener.onCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        String pkgName = getContext().getPackageName();
        View v = LayoutInflater.from(getContext()).inflate(resources.getIdentifier("dialog_evaluation", "layout", pkgName), null);
        setContentView(v);

        // Back and outside touches no longer dismiss the dialog, so onCancel is only reached
        // through the close button.
        setCancelable(false);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // The width is fixed at 280dp, converted to pixels for the current screen density.
        layoutParams.width = DisplayUtil.dpToPx(getContext(), 280f);
        dialogWindow.setAttributes(layoutParams);

        confirmButtonId = resources.getIdentifier("btn_evaluat", "id", pkgName);
        closeButtonId = resources.getIdentifier("btn_close", "id", pkgName);
        titleViewId = resources.getIdentifier("tv_title", "id", pkgName);
        contentViewId = resources.getIdentifier("tv_content", "id", pkgName);
        ratingBarId = resources.getIdentifier("rating_bar", "id", pkgName);

        TextView titleView = (TextView) findViewById(titleViewId);
        // When the title is null or empty, the layout's own text stays.
        if (title != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        TextView contentView = (TextView) findViewById(contentViewId);
        if (content != null && !TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }

        Button confirmButton = (Button) findViewById(confirmButtonId);
        if (confirmText != null && !TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }

        Button closeButton = (Button) findViewById(closeButtonId);

        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        RatingBar ratingBar = (RatingBar) findViewById(ratingBarId);
        // The change listener is attached after this call, so the initial value of 5 does not pass
        // through it.
        ratingBar.setRating(5f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Writes the dialog's field, which onClick reads when confirm is pressed.
                EvaluationDialog.this.rating = rating;
                Log.d("RATING", "" + rating);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only stores the arguments; all view work waits until onCreate.
     */
    private EvaluationDialog(Context context, int themeResId, String subtitle, String title, String content, String confirmText, OnEvaluationDialogClickListener listener) {
        super(context, themeResId);
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.listener = listener;
        this.confirmText = confirmText;
    }
}
