/*
 * Scans a purchase query result for purchases whose token equals a stored token and passes each
 * match to the handler. Unlike a single-product check, it calls nothing when there is no match or
 * the query fails.
 */
package com.valratia.main;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class PurchaseUpdate implements PurchasesResponseListener {
    String token;
    IPurchaseHandler handler;

    public PurchaseUpdate(String accessToken, IPurchaseHandler handler) {
        this.token = accessToken;
        this.handler = handler;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                Log.d("error"," query  "+purchase.getOriginalJson());
                // The comparison ignores case and the loop does not stop at a hit, so two
                // purchases with equal tokens each reach the handler.
                if (purchase.getPurchaseToken().equalsIgnoreCase(this.token)) {
                    this.handler.handlePurchase(purchase);
                }
            }
        } else {
            Log.e("GooglePayBillingClient","[PurchaseUpdate] onQueryPurchasesResponse! code:"+result.getResponseCode()+"  msg:"+result.getDebugMessage());
        }
    }
}
