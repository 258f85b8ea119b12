// Stand-in for Play Billing's ConsumeResponseListener: receives the consumed purchase token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
