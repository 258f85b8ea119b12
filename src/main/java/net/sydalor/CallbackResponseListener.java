/*
 * Adapts a NoHttp string response to a ResponseHandler. The raw body goes to onSuccess, which
 * parses it and checks its signature. On failure, the request code and body go to onFailed.
 */
package net.sydalor;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.permission.Logger;

public class CallbackResponseListener implements OnResponseListener<String> {

    private ResponseHandler callback;

    public CallbackResponseListener(ResponseHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onStart(int what) {

    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        Logger.log("response: ", response.get());
        callback.onSuccess(response.get());
        afterResponse();
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        Logger.log("onFailed:", what + "--------" + response.get());
        this.callback.onFailed(what, response.get());
        afterResponse();
    }

    @Override
    public void onFinish(int what) {
        afterResponse();
    }

    /**
     * Empty hook for subclasses. It is invoked from onSucceed, onFailed and onFinish alike, so an
     * override can run more than once per request.
     */
    public void afterResponse() {
    }
}
