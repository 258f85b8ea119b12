package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

/**
 * Loading dialog that cannot be cancelled, shared through a static instance.
 */
public class LoadingDialog extends Dialog {

    private static LoadingDialog instance;

    public int state = 0;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCancelable(false);
    }

    /**
     * The first caller's context and style are kept for the life of the process; later calls
     * ignore their context.
     */
    public static LoadingDialog getInstance(Context context) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        if (instance == null) {  // singleton pattern
            int dialogStyleId = res.getIdentifier("CustomDialog", "style", packageName);
            instance = new LoadingDialog(context, dialogStyleId);
        }

        return instance;
    }

    /**
     * A dialog of the caller's own, for screens that must not share the process-wide instance.
     */
    public static LoadingDialog create(Context context) {
        int dialogStyleId = context.getResources().getIdentifier("CustomDialog", "style", context.getPackageName());
        return new LoadingDialog(context, dialogStyleId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Any exception from setContentView or show is swallowed, so the dialog may simply not appear.
     */
    public void showContentView(View aView) {
        try {
            setContentView(aView);
            show();
        } catch (Exception e) {
            // ignore the exception
        }
    }
}
