/*
 * Gives response handlers a default failure path that writes the code and message to the log.
 * Subclasses that do not care about failures can leave onFailed alone.
 */
package net.sydalor;

import app.permission.Logger;

/**
 * A ResponseHandler for the requests whose answer is not an envelope (fetchCsMessage,
 * fetchLocalCountry). Subclasses extend it directly with the result type, as ResponseHandler
 * reads T from the direct superclass. Failures are logged unless overridden.
 */
public abstract class ResultCallback<T> extends ResponseHandler<T> {

    @Override
    public void onFailed(int code, String message) {
        Logger.error("ResultCallback", code + ":" + message);
    }
}
