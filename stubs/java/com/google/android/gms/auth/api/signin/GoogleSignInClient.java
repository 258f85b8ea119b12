// Stand-in for Play services' GoogleSignInClient: hands out the intent that starts a sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    /** Action of the sign-in intent; no component handles it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public GoogleSignInOptions getOptions() {
        return options;
    }

    /**
     * The real client's intent opens the account chooser.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(context.getPackageName());
        intent.putExtra("emailRequested", options.isEmailRequested());
        intent.putExtra("serverClientId", options.getServerClientId());
        return intent;
    }
}
