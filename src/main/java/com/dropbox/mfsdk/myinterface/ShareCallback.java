/*
 * Three share outcomes: success, cancellation, or failure with a message.
 */
package com.dropbox.mfsdk.myinterface;

public interface ShareCallback {

    void onSuccess();

    void onCancel();

    void onFailure(String message);
}
