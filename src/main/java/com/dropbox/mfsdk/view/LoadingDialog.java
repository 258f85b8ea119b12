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
    /** The context the shared instance was made with. */
    private static Context instanceContext;

    public int state = 0;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCancelable(false);
    }

    /**
     * One dialog is shared while callers pass the same context; another context gets a new one,
     * since a dialog shows only in the window of the activity that made it.
     */
    public static LoadingDialog getInstance(Context context) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        if (instance == null || instanceContext != context) {  // singleton pattern
            int dialogStyleId = res.getIdentifier("CustomDialog", "style", packageName);
            instance = new LoadingDialog(context, dialogStyleId);
            instanceContext = context;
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
        // A dismissed shared dialog is let go, with the activity it holds.
        if (instance == this) {
            instance = null;
            instanceContext = null;
        }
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
