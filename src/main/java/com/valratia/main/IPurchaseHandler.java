/*
 * Callback contract for billing results: one overload takes a Play Purchase, the other takes
 * stored purchase data and flags.
 */
package com.valratia.main;

import com.android.billingclient.api.Purchase;

public interface IPurchaseHandler{

     void handlePurchase(Purchase purchase);

     void handlePurchase(boolean isUpdatePurchase, String purchaseData, boolean getIAPAndStartBilling);
}
