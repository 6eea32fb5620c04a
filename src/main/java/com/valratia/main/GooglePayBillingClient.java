/*
 * Runs one-time in-app purchases through Play Billing. On the Activity path, newInstance(payload,
 * activity) is followed by connectAndStartBilling, which connects, queries owned in-app purchases
 * through a PurchaseAlready built with productID and this handler, then queries the product and
 * launches the purchase flow. Results reach purchasesUpdatedListener, which passes each purchase
 * to handlePurchase; that stores the purchase JSON, tagged with orderID, under
 * PURCHASE_PRODUCT_DATA and sends purchased ones to MainActivity's method channel. The
 * purchaseData path later consumes a stored token or re-queries purchases through PurchaseUpdate.
 * The callbacks share orderID, productID, context and billingClient, so the setters must run
 * before billing starts.
 */
package com.valratia.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayBillingClient implements IPurchaseHandler {

    /**
     * Shared instance, set only by newInstance(String, Activity). The purchaseData overload never
     * stores one.
     */
    static GooglePayBillingClient instance;
    /**
     * Used to launch the billing flow, show toasts and reach SharedPreferenceUtil; nothing sets it
     * on a client made by the purchaseData overload.
     */
    Activity context;
    String orderID, productID;
    public BillingClient billingClient;
    /**
     * True only after setup reports OK and false again after a disconnect; in this class only the
     * getter reads it.
     */
    boolean isBillingConnected = false;
    public static final String PURCHASE_PRODUCT_DATA = "PURCHASE_PRODUCT_DATA";
    /**
     * Shared by consumeProductAlreadyBought and updatePurchase; it queries only INAPP purchases,
     * never subscriptions.
     */
    static QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();


    /**
     * purchaseData is a JSON string. The update path reads order_id and purchaseToken; the consume
     * path reads only purchaseToken. A null purchaseData does nothing.
     */
    public static GooglePayBillingClient newInstance(String purchaseData, boolean isUpdatePurchase) {
        // Without a shared instance, the work waits for a new connection. With one, it runs at
        // once on the instance's billingClient, which connectAndStartBilling must already have
        // created.
        if (instance == null) {
            // A temporary client, not kept as the shared instance
            GooglePayBillingClient client = new GooglePayBillingClient();
            // The connection is asynchronous, so this returns before the consume or update has
            // run, and the client is never stored in instance.
            client.createConnectionAndConsumeProduct(purchaseData, isUpdatePurchase);
            return client;
        } else {
            if (isUpdatePurchase)
                instance.updatePurchase(purchaseData);
            else
                instance.consumeProduct(purchaseData, false);
        }
        return instance;
    }

    public void createConnectionAndConsumeProduct(String purchaseData, boolean isUpdatePurchase) {
        Log.d(getClass().getName(), "[onBillingSetupFinished]  isUpdateProduct" + isUpdatePurchase);
        // App.mAppContext must already be set by App.onCreate, because this path has no Activity.
        billingClient = BillingClient.newBuilder(App.mAppContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(getClass().getName(), "[onBillingSetupFinished] setup finished");
                // Any other setup code leaves the client unconnected, and purchaseData is never
                // processed.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(getClass().getName(), "[onBillingSetupFinished]  setup ok! ");
                    isBillingConnected = true;
                    if (isUpdatePurchase) {
                        Log.d(getClass().getName(), "[onBillingSetupFinished]  updatePurchase! ");

                        updatePurchase(purchaseData);
                    } else {
                        Log.d(getClass().getName(), "[onBillingSetupFinished]  consumeProduct! ");
                        consumeProduct(purchaseData, false);
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(getClass().getName(), "[onBillingServiceDisconnected] connection not connected");

                isBillingConnected = false;
            }
        });
    }

    public void startConnectionAndConsumeProduct(String purchaseData) {
    }

    /**
     * Receives results of flows started by launchBillingFlow; a non-OK code, such as a user
     * cancel, or a null list is ignored.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        Log.d(getClass().getName(), "[onPurchasesUpdated] object ");
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases
            ) {

                handlePurchase(purchase);
            }

        }
    };

    /**
     * payload is a JSON string that must hold both order_id and product_id.
     */
    public static GooglePayBillingClient newInstance(String payload, Activity activity) {

        Log.d("GooglePayBillingClient", "data:" + payload);

        if (instance == null) {
            try {
                // instance is assigned before parsing, so a failed parse still leaves it set, with
                // no IDs, while this call returns null.
                instance = new GooglePayBillingClient();
                JSONObject payment = new JSONObject(payload);
                String order_id = payment.getString("order_id");
                String product_id = payment.getString("product_id");
                instance.setOrderID(order_id);
                instance.setProductID(product_id);
                instance.setContext(activity);
            } catch (Exception e) {
                Log.e("GooglePayBillingClient", "newInstance() error");
                return null;
            }
        } else {
            try {
                // Both keys are read before any setter runs. A missing key therefore keeps the
                // previous orderID, productID and context, and the stale instance is returned.
                JSONObject payment = new JSONObject(payload);
                String order_id = payment.getString("order_id");
                String product_id = payment.getString("product_id");
                instance.setOrderID(order_id);
                instance.setProductID(product_id);
                instance.setContext(activity);
            } catch (Exception e) {

            }
        }
        return instance;
    }

    public GooglePayBillingClient() {
    }

    /**
     * Requires setContext and setProductID first, because the new client is built from context and
     * the owned-purchase check uses productID.
     */
    public void connectAndStartBilling() {
        createAndConnectBillingClient(true);
    }

    public void consumeProductAlreadyBought(String productID) {
        try {

            // An exception here, including a null billingClient, is only logged, and the flow
            // stops.
            billingClient.queryPurchasesAsync(params, new PurchaseAlready(productID, this));

        } catch (Exception e) {
            Log.e(getClass().getName(), "[consumeProductAlreadyBought] error");
        }
    }


    public void getIAPAndStartBilling() {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        // Exactly one INAPP product is queried, and only the first ProductDetails returned is used
        // for the flow.
        list.add(QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP).setProductId(productID).build());


        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {

                Log.d(getClass().getName(), "list:" + productID + "    size:" + list.size());
                // An empty list means no details came back for productID; the toast text comes
                // from NativeCall and is shown through runOnUiThread.
                if (list.size() > 0) {
                    ProductDetails productDetails = list.get(0);

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                    // Needs the Activity in context; the outcome arrives later in
                    // purchasesUpdatedListener, not here.
                    billingClient.launchBillingFlow(context, flowParams);

                } else {
                    context.runOnUiThread(() -> Toast.makeText(context, NativeCall.JNIGetLangText("pay_invaild_product_id"), Toast.LENGTH_SHORT).show());

                }
            }
        });


    }

    public void updatePurchase(String purchaseData) {
        Log.d(getClass().getName(), "[updatePurchase] 1");
        // A null purchaseData returns silently without querying.
        if (purchaseData == null)
            return;
        Log.d(getClass().getName(), " " + purchaseData);
        try {
            JSONObject jsonObject = new JSONObject(purchaseData);
            // Overwrites the current order, so later purchases are tagged with it. For example,
            // {"order_id":"A1","purchaseToken":"t"} sets orderID to A1 and queries with a
            // PurchaseUpdate holding "t". A missing key throws before the query and is only
            // logged.
            setOrderID(jsonObject.getString("order_id"));

            billingClient.queryPurchasesAsync(params, new PurchaseUpdate(jsonObject.getString("purchaseToken"), this));

            Log.d(getClass().getName(), "[updatePurchase] 2");

        } catch (JSONException e) {
            Log.e(getClass().getName(), "[updatePurchase] error");
        }


    }

    public void consumeProduct(String purchaseData, boolean getIAPAndStartBilling) {
        Log.d(getClass().getName(), "[consumeProduct] 1  data:" + purchaseData);
        if (purchaseData == null)
            return;
        Log.d(getClass().getName(), "con " + purchaseData);
        try {
            JSONObject jsonObject = new JSONObject(purchaseData);

            // Only purchaseToken is read; a missing token logs an error and skips both the consume
            // and any follow-on billing.
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(jsonObject.getString("purchaseToken")).build();
            Log.d(getClass().getName(), "[consumeProduct] 2");
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // Both branches start billing when the flag is set, so a failed consume still
                    // goes on to the purchase flow; only success clears the stored data.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(getClass().getName(), "[onConsumeResponse] conok");
                        // Clearing the stored purchase means a later launch finds nothing left to
                        // consume.
                        SharedPreferenceUtil.getInstance(context).putString(PURCHASE_PRODUCT_DATA, null);
                        if (getIAPAndStartBilling)
                            getIAPAndStartBilling();

                        Log.d(getClass().getName(), "[consumeProduct] 3");
                    } else {
                        Log.d(getClass().getName(), "[onConsumeResponse] conno");
                        if (getIAPAndStartBilling)
                            getIAPAndStartBilling();
                    }
                }
            };
            billingClient.consumeAsync(params, listener);

        } catch (JSONException e) {
            Log.e(getClass().getName(), "[consumeProduct] error");
        }


    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public boolean isBillingConnected() {
        return isBillingConnected;
    }

    public void setBillingConnected(boolean billingConnected) {
        isBillingConnected = billingConnected;
    }

    public void createAndConnectBillingClient(boolean getIAPAndStartBilling) {

        // Uses the Activity context, unlike the purchaseData connection, so setContext must have
        // been called first.
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(getClass().getName(), "[onBillingSetupFinished] setup finished! code:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(getClass().getName(), "[onBillingSetupFinished] setup ok! startIAP:" + getIAPAndStartBilling);
                    isBillingConnected = true;
                    // With the flag false, this only connects; with it true, owned purchases are
                    // checked before any new flow.
                    if (getIAPAndStartBilling)
                        consumeProductAlreadyBought(productID);

                } else {
                    billingResult.getResponseCode();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(getClass().getName(), "[onBillingServiceDisconnected] connection not connected");

                isBillingConnected = false;

            }
        });
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        Log.d(getClass().getName(), "[handlePurchase] transcation status " + purchase.getPurchaseState());
        JSONObject purchaseJson = null;
        try {
            // Play's original purchase JSON gets an added order_id. For example,
            // {"purchaseToken":"t",...} with orderID A1 becomes
            // {"purchaseToken":"t",...,"order_id":"A1"}.
            purchaseJson = new JSONObject(purchase.getOriginalJson());
            purchaseJson.put("order_id", orderID);
            Log.d(getClass().getName(), "[handlePurchase] about to send " + orderID + "  /// " + purchaseJson.toString());
            // Saved for every purchase state, pending included, while only PURCHASED is sent on to
            // the channel.
            SharedPreferenceUtil.getInstance(context).putString(PURCHASE_PRODUCT_DATA, purchaseJson.toString());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String data = purchaseJson.toString();
                // Posted to the main looper so the channel is invoked on the main thread whichever
                // thread delivered the purchase; exceptions anywhere in this method are dropped.
                new Handler(Looper.getMainLooper()).post(() -> MainActivity.callingMethodChannel.invokeMethod("notifyPurchase", data));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The update path skips consuming and starts billing directly. Otherwise the token in
     * purchaseData is consumed first. The third argument is not read here.
     */
    @Override
    public void handlePurchase(boolean isUpdatePurchase, String purchaseData, boolean getIAPAndStartBilling) {
        if (isUpdatePurchase) {
            getIAPAndStartBilling();
        } else {
            consumeProduct(purchaseData, true);
        }
    }
}
