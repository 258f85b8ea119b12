/*
 * Receives the broadcast sent after the user picks a target in the system share chooser and passes
 * the chosen component to the listener held in MF.shareSheetListener. A broadcast with no chosen
 * component, or arriving when no listener is set, is ignored.
 */
package app.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.myinterface.NativeShareListener;

public class ShareResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (componentName != null) {
            NativeShareListener shareListener = MF.shareSheetListener;
            if (shareListener != null) {
                shareListener.onShared(componentName);
            }
        }
    }
}
