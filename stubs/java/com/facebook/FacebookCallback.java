// Stand-in for the social SDK's FacebookCallback: the result listener used for login and share.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
