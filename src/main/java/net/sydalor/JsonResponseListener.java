/*
 * Unwraps a JSON envelope with status, messageCode, message and data fields before handing results
 * to a ResponseHandler. A "success" status passes data to onSuccess for typed parsing and
 * signature checking. Any other status goes to onFailure with the request code. A body that fails
 * to parse goes to onFailed with code -99, and transport failures pass the raw body to onFailed.
 */
package net.sydalor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.permission.Logger;

public class JsonResponseListener implements OnResponseListener<String> {

    private ResponseHandler callback;

    public JsonResponseListener(ResponseHandler callback) {
        this.callback = callback;
    }

    public JsonResponseListener() {
    }

    @Override
    public void onStart(int what) {

    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        Logger.log("response: ", response.get());
        ApiResponse apiResponse;
        try {
            apiResponse = JSON.parseObject(response.get(), new TypeReference<ApiResponse<String>>() {
            });
        } catch (Exception e) {
            callback.onFailed(-99, e.getMessage());
            return;
        }

        // A null status or any other value, such as "error", goes to onFailure. That method treats
        // request code 6 with messageCode 20200 as a special case.
        if (apiResponse.status != null && apiResponse.status.equals("success")) {
            callback.onSuccess((String) apiResponse.data);
        } else {
            callback.onFailure(what, apiResponse.messageCode, (String) apiResponse.data, apiResponse.message);
        }
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        Logger.log("onFailed:", what + "--------" + response.get());
        this.callback.onFailed(what, response.get());
    }

    @Override
    public void onFinish(int what) {
    }
}
