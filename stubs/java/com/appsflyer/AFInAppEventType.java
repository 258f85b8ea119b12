// Stand-in for the attribution SDK's AFInAppEventType: event name constants used by the app.
package com.appsflyer;

public final class AFInAppEventType {

    public static final String PURCHASE = "af_purchase";

    private AFInAppEventType() {
    }
}
