/*
 * A blank screen for a permission prompt. It reads the list that BaseActivity holds in a static
 * field, asks for all of it at once, and finishes on any reply, grant or denial.
 */
package com.veltevio.h5;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import org.egret.launcher.h5.BaseActivity;

/**
 * Asks for BaseActivity.mRequestPermissions and closes once the user has answered. The answer
 * itself is not acted on here.
 */
public class AuthorizeActivity extends Activity {
    /**
     * Any value would do: the result handler finishes without checking the request code.
     */
    private static final int REQUEST_CODE = 9990;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = BaseActivity.mRequestPermissions;
        // Nothing to ask means no result would ever arrive.
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
