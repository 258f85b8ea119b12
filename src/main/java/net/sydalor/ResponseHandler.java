/*
 * Base callback that parses a response body into the subclass's type argument and checks a
 * signature before delivering it. onSuccess parses the body twice, once as T and once as a map. It
 * then removes "signature" from the map and compares it with Crypto.sign over the remaining
 * entries. Errors reach onFailed, except request code 6 with message code 20200, which parses the
 * data and calls onVpnDisable.
 */
package net.sydalor;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dropbox.mfsdk.utils.Crypto;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

import app.permission.Logger;

public abstract class ResponseHandler<T> {

    /**
     * Removes the signature entry from the passed map before signing. Any exception, including a
     * non-string signature value, yields false.
     */
    private boolean verifySignature(Map responseObj) {
        boolean isValidSignature = false;
        try {
            String responseSignature = (String)responseObj.get("signature");
            responseObj.remove("signature");
            String compareSignature = Crypto.sign(responseObj);
            isValidSignature = responseSignature != null && responseSignature.equals(compareSignature);
        } catch (Exception e) {
            Logger.log("IResponse", e.getMessage());
        }

        return isValidSignature;
    }

    public void onFailure(int code, int messageCode, String jsonObject, String message) {
        Logger.log("onFailure:", code + "--------" + message);
        if (code == 6 && messageCode == 20200) {
            // The reflection needs a subclass that names T directly, such as new
            // ResponseHandler<User>(){}. A raw subclass makes this cast throw ClassCastException.
            ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();
            Class<T> entityClass = (Class<T>) superClass.getActualTypeArguments()[0];
            T data = JSON.parseObject(jsonObject, entityClass);
            onVpnDisable(messageCode, data, message);
        } else {
            onFailed(messageCode, message);
        }
    }

    public void onSuccess(String response) {
        ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();
        Class<T> entityClass = (Class<T>) superClass.getActualTypeArguments()[0];
        T data = JSON.parseObject(response, entityClass);

        // The map is parsed separately from data, so removing the signature leaves the delivered
        // entity untouched.
        Map responseObj = (Map)JSON.parse(response);
        boolean isValid = verifySignature(responseObj);

        if (isValid) {
            onSuccess(data);
        } else {
            // Code -11 marks a signature mismatch, distinct from the -99 that JsonResponseListener
            // uses for parse errors.
            onFailed(-11, "signature error");
            Log.e("IResponse onFailed", "signature error");
        }
    }

    public abstract void onSuccess(T data);

    public void onFailed(int code, String message) {
    }

    public void onVpnDisable(int messageCode, T data, String message) {
    }

}
