/*
 * Forwards a NoHttp string response straight to a ResponseHandler. The raw body goes to onSuccess,
 * which parses and verifies it, and on failure the request code and body go to onFailed. Start and
 * finish events are ignored.
 */
package net.sydalor;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.permission.Logger;

public class SimpleResponseListener implements OnResponseListener<String> {

    private ResponseHandler callback;

    public SimpleResponseListener(ResponseHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onStart(int what) {

    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        Logger.log("response: ", response.get());
        callback.onSuccess(response.get());
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        this.callback.onFailed(what, response.get());
    }

    @Override
    public void onFinish(int what) {

    }
}
