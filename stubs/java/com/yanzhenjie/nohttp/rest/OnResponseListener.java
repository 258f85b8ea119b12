// Stand-in for the HTTP client library's OnResponseListener: request callbacks, all called on
// the main looper; "what" is the id the request was queued with.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
