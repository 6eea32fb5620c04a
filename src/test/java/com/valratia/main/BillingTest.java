/*
 * Drives the purchase callbacks directly with purchases built from JSON and records every
 * IPurchaseHandler call as a string, so one assertEquals checks both the calls and their order.
 * PurchaseAlready and PurchaseUpdate are fed query results by hand. GooglePayBillingClient runs on
 * a Host main screen, so its stored JSON and the notifyPurchase call that Dart receives can be
 * read back.
 */
package com.valratia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.valratia.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases here are made by the tests alone: the Play Store's stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    private static final BillingResult ERROR = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();

    private final List<String> handled = new ArrayList<>();
    /**
     * Each overload leaves a distinct shape in handled: a token alone for the Purchase form, or
     * three space-separated values for the boolean form.
     */
    private final IPurchaseHandler handler = new IPurchaseHandler() {
        @Override
        public void handlePurchase(Purchase purchase) {
            handled.add(purchase.getPurchaseToken());
        }

        @Override
        public void handlePurchase(boolean isUpdatePurchase, String purchaseData, boolean getIAPAndStartBilling) {
            handled.add(isUpdatePurchase + " " + purchaseData + " " + getIAPAndStartBilling);
        }
    };

    /** purchaseState in Play's JSON: 0 purchased, 4 pending. */
    static Purchase purchase(String product, String token, int state) throws JSONException {
        // Only orderId, productId, purchaseToken and purchaseState are set, and the token is the
        // value the assertions look for.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + product + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + "}", "signature");
    }

    @Test
    public void purchaseAlreadyConsumesAnOwnedProductElseStartsBilling() throws JSONException {
        Purchase owned = purchase("VIP_MONTH", "token-1", 0);

        // The product id asked for is lowercase while the purchase's is VIP_MONTH, yet a match is
        // expected, so the comparison ignores case. The owned purchase is listed twice, but only
        // one call is expected.
        new PurchaseAlready("vip_month", handler).onQueryPurchasesResponse(OK, Arrays.asList(purchase("other", "token-2", 0), owned, owned));
        // When no purchase matches, or when the response is ERROR as in the next call, billing
        // starts with the product id and isUpdatePurchase true.
        new PurchaseAlready("vip_month", handler).onQueryPurchasesResponse(OK, Arrays.asList(purchase("other", "token-2", 0)));
        new PurchaseAlready("vip_month", handler).onQueryPurchasesResponse(ERROR, Arrays.asList(owned));

        assertEquals(Arrays.asList("false " + owned.getOriginalJson() + " true", "true vip_month false", "true vip_month false"), handled);
    }

    @Test
    public void purchaseUpdateCallsBackForEachPurchaseWithTheToken() throws JSONException {
        // The third token differs from the first only in case and both are expected back, so token
        // matching ignores case too; the ERROR response yields no calls at all.
        List<Purchase> purchases = Arrays.asList(purchase("vip", "token-1", 0), purchase("vip", "token-2", 0), purchase("vip", "TOKEN-1", 0));

        new PurchaseUpdate("token-1", handler).onQueryPurchasesResponse(OK, purchases);
        new PurchaseUpdate("token-1", handler).onQueryPurchasesResponse(ERROR, purchases);

        assertEquals(Arrays.asList("token-1", "TOKEN-1"), handled);
    }

    @Test
    public void handlePurchaseStoresWithTheOrderAndNotifiesOnlyWhenPurchased() throws JSONException {
        // The host's printed lines are dropped; only fromJava and the stored preference are
        // checked.
        Host host = new Host(line -> { });
        GooglePayBillingClient client = new GooglePayBillingClient();
        client.setContext(host.startMainScreen());
        client.setOrderID("12");

        // State 4 is pending: the JSON is stored with order_id 12 added, but nothing reaches Dart,
        // as the final fromJava assertion shows.
        client.handlePurchase(purchase("vip", "token-1", 4));
        String pending = SharedPreferenceUtil.getInstance(client.getContext()).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA);
        assertEquals("12 token-1", new JSONObject(pending).getString("order_id") + " " + new JSONObject(pending).getString("purchaseToken"));

        client.handlePurchase(purchase("vip", "token-2", 0));
        // Pumping lets posted main-looper work run before fromJava is read.
        host.pump(100);
        String bought = SharedPreferenceUtil.getInstance(client.getContext()).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA);
        assertEquals("token-2", new JSONObject(bought).getString("purchaseToken"));
        assertEquals(Arrays.asList("notifyPurchase " + bought), host.fromJava);
    }

    @Test
    public void newInstanceWithoutProductIdGivesNull() {
        // The singleton is cleared first so newInstance can't hand back one left over from an
        // earlier test.
        GooglePayBillingClient.instance = null;
        assertNull(GooglePayBillingClient.newInstance("{\"order_id\":\"12\"}", null));
    }
}
