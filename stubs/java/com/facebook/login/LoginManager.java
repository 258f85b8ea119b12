// Stand-in for the social SDK's LoginManager. A login does not open anything: it queues its
// outcome on the registered CallbackManager, which delivers it when the host activity forwards
// onActivityResult. The outcome is onCancel unless a test first called setNextLogin (onSuccess)
// or setNextLoginError (onError); either setting is used by one login only.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class LoginManager {

    private static LoginManager instance;

    // Test hooks: outcome of the next login.
    private static AccessToken nextLogin;
    private static String nextLoginError;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private String messengerPageId;
    private AccessToken currentAccessToken;
    private List<String> lastPermissions = Collections.emptyList();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the next login succeeds as this account; Graph "me" answers only the id. */
    public static synchronized void setNextLogin(String userId, String token) {
        setNextLogin(userId, token, null, null);
    }

    /** Test hook: the next login succeeds as this account; Graph "me" answers id, name, email. */
    public static synchronized void setNextLogin(String userId, String token, String name, String email) {
        nextLogin = new AccessToken(token, userId, name, email);
        nextLoginError = null;
    }

    /** Test hook: the next login ends in onError with this message. */
    public static synchronized void setNextLoginError(String message) {
        nextLoginError = message;
        nextLogin = null;
    }

    /** Test hook: forgets hooks, callback, page id and the signed-in account. */
    public static synchronized void reset() {
        nextLogin = null;
        nextLoginError = null;
        instance = null;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public synchronized LoginManager setMessengerPageId(String pageId) {
        this.messengerPageId = pageId;
        return this;
    }

    public synchronized String getMessengerPageId() {
        return messengerPageId;
    }

    /**
     * Only clears this instance's account; the real logOut also clears the shared current access
     * token and profile.
     */
    public synchronized void logOut() {
        currentAccessToken = null;
    }

    /** The account of the last successful login, or null (also after logOut). */
    public synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** The permissions asked for by the last login. */
    public synchronized List<String> getLastPermissions() {
        return lastPermissions;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token;
        final String error;
        final CallbackManager manager;
        final FacebookCallback<LoginResult> target;
        synchronized (LoginManager.class) {
            token = nextLogin;
            error = nextLoginError;
            nextLogin = null;
            nextLoginError = null;
        }
        synchronized (this) {
            lastPermissions = permissions == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(permissions));
            manager = callbackManager;
            target = callback;
        }
        // Without a registered callback the login does nothing, yet the next-login setting is
        // already used up; the real manager opens the login screen either way.
        if (manager == null || target == null) {
            return;
        }
        final List<String> granted = lastPermissions;
        manager.addPendingResult(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    target.onError(new FacebookException(error));
                } else if (token != null) {
                    synchronized (LoginManager.this) {
                        currentAccessToken = token;
                    }
                    // Every requested permission is reported as granted, while the real result
                    // lists only what the user allowed.
                    target.onSuccess(new LoginResult(token, new HashSet<>(granted)));
                } else {
                    target.onCancel();
                }
            }
        });
    }
}
