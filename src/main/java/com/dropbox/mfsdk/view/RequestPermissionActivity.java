/*
 * Runs one permission request on PermissionUtil's behalf. onCreate reads the two extras and asks
 * the system once. onRequestPermissionsResult forwards the outcome and closes the screen, and
 * finish drops the exit animation.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.permission.PermissionUtil;

/**
 * Screen with no content of its own that asks for the permissions in the extra "permissions"
 * under the extra "requestCode", both put there by PermissionUtil.startPermissionActivity. The
 * answer goes to PermissionUtil.handlePermissionResult and the activity finishes.
 */
public class RequestPermissionActivity extends Activity {

    private String[] permissions;
    /**
     * -1 matches the getIntExtra default, so an intent without the extra passes -1 on to the
     * request and to the handler.
     */
    private int requestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra("permissions");
        requestCode = getIntent().getIntExtra("requestCode", -1);
        // Nothing to ask, so nothing is handed over and the pending callback stays as it is.
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        // A recreated activity (rotation, for example) still receives the answer to the request
        // its first instance made, so it does not ask again.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request comes back with empty arrays. The current grant state of the
        // asked permissions is handed over instead, so it is not read as "all granted".
        if (grantResults.length == 0 && this.permissions != null) {
            permissions = this.permissions;
            grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // checkSelfPermission gives PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), the
                // same values a normal answer holds; two asked permissions with only the first
                // already granted give {0, -1}.
                grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            }
        }
        // The requestCode handed over is the callback's own parameter, which the system returns as
        // it was sent in onCreate.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
        // The screen closes right after handing over the answer, so the game's activity comes back
        // into view.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // No animation, so the game underneath does not seem to leave and come back.
        overridePendingTransition(0, 0);
    }
}
