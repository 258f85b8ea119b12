/*
 * A single callback that reports two unread message counts together.
 */
package com.dropbox.mfsdk.myinterface;

public interface OnReceiveMessageListener {

    /**
     * total unread messages, csCount of them from customer service.
     */
    void onReceiveMessage(int total, int csCount);
}
