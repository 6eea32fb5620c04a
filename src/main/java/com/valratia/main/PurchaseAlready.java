/*
 * Checks a purchase query result for one product id and reports the outcome to a handler exactly
 * once. The constructor stores the id. The billing client then calls onQueryPurchasesResponse,
 * which scans every product of every purchase. It passes the matching purchase's JSON on the first
 * hit, and the stored id when nothing matches or the query fails.
 */
package com.valratia.main;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class PurchaseAlready implements PurchasesResponseListener {
    String sku;
    IPurchaseHandler handler;

    public PurchaseAlready(String startProductId, IPurchaseHandler handler) {
        Log.d("GooglePayBillingClient","PurchaseAlready sku:"+startProductId);
        this.sku = startProductId;
        this.handler = handler;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
            for (Purchase purchase : list) {
                for (String str :purchase.getProducts()) {
                    Log.d("GooglePayBillingClient","[PurchaseAlready] onQueryPurchasesResponse! str:"+str);
                    // Matching ignores case, so a product listed as "Gold" matches a stored id
                    // "gold". Returning here keeps the fallback call below from also firing.
                    if (str.equalsIgnoreCase(this.sku)) {
                        handler.handlePurchase(false,purchase.getOriginalJson(),true);
                        return;
                    }
                }
            }
        }else{
            Log.e("GooglePayBillingClient","[PurchaseAlready] onQueryPurchasesResponse! code:"+result.getResponseCode()+"  msg:"+result.getDebugMessage());
        }
        // Reached by an empty list, an unmatched list and a failed query alike, so each of these
        // cases gets the same handler call.
        handler.handlePurchase(true,this.sku,false);
    }

}
