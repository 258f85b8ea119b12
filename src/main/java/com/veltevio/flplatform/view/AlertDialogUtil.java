/*
 * Builds and shows AlertDialogs in one call. popTipsDialog sets a message, two buttons and a
 * cancel listener. popExitGame fills popTipsDialog with the exit strings from the app's resources.
 * Both return the dialog already shown, so a caller only keeps it to dismiss or check it later.
 */
package com.veltevio.flplatform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.veltevio.h5.R;

/**
 * The shell's dialogs. Back or a touch outside cancels them, which reaches the cancel listener.
 */
public class AlertDialogUtil {

    /**
     * An empty title shows the dialog without a title bar.
     */
    public static AlertDialog popTipsDialog(Context context,
                                            String title,
                                            String message,
                                            String positiveText,
                                            String negativeText,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnCancelListener cancelListener,
                                            DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The negative button reaches negativeListener and never cancelListener, so a caller that
        // treats "No" and back alike passes both. A button with a null listener still closes the
        // dialog.
        builder.setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setOnCancelListener(cancelListener)
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        // show() must run on the UI thread, with a context that can host a window, such as an
        // activity.
        dialog.show();
        return dialog;
    }

    // 退出游戏确认框
    public static AlertDialog popExitGame(Context context,
                                          DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnCancelListener cancelListener,
                                          DialogInterface.OnClickListener negativeListener) {
        // Title, message and both button labels are resolved through the given context, so they
        // follow its resource configuration.
        return popTipsDialog(context, context.getString(R.string.shell_exit_title),
                context.getString(R.string.shell_exit_message), context.getString(R.string.shell_exit_ok),
                context.getString(R.string.shell_exit_cancel), positiveListener, cancelListener, negativeListener);
    }
}
