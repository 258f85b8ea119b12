// Stand-in for Play services' GoogleSignIn: reading a sign-in result reports a cancel
// (ApiException 12501) unless a test set the account to sign in with setNextAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * The real GoogleSignIn has no SIGN_IN_CANCELLED; there the 12501 code is
 * GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
 */
public class GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount nextAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The result comes from the stand-in's state, not from the intent; the account is used once. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.class) {
            account = nextAccount;
            nextAccount = null;
        }
        if (account == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        return Task.forResult(account);
    }

    // ---- Test hooks ----

    /** The account the next sign-in result reports; null makes it report a cancel. */
    public static synchronized void setNextAccount(GoogleSignInAccount account) {
        nextAccount = account;
    }

    public static synchronized void reset() {
        nextAccount = null;
    }
}
