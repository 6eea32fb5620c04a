// Stand-in for the Play Store's billing service (the store can't be had here): a Binder that
// Robolectric's package manager resolves and binds where billing 5.1.0 binds (action
// com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). It answers
// the IInAppBillingService calls that the library makes: billing supported, the purchases the
// store holds, the details of the products that a start line names, a buy intent for its purchase
// screen, and consume. The purchase screen answers unpaid: the user leaves it. Nothing here makes
// a purchase; only test code puts one into `purchases`.
package com.valratia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends Binder {
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final String PACKAGE = "com.android.vending";
    /** The action of the store's own purchase screen, that its buy intents start. */
    static final String PURCHASE_SCREEN = PlayStore.class.getName() + ".PURCHASE";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Application app;
    /** The products on sale, by id: their details as the store sends them. */
    private final Map<String, JSONObject> products = new ConcurrentHashMap<>();
    /** The purchases the store holds, by purchase token: Play's purchase JSON. Only test code adds. */
    public final Map<String, String> purchases = new ConcurrentHashMap<>();

    public PlayStore(Application app) {
        this.app = app;
        ComponentName service = new ComponentName(PACKAGE, PlayStore.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, this);
    }

    public void sell(String id, String title, String price) throws JSONException {
        products.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("title", title)
                .put("name", title).put("description", title).put("skuDetailsToken", "details-" + id)
                .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price)));
    }

    /** What the purchase screen that a buy intent started shows. */
    String show(Intent screen) {
        JSONObject product = products.get(screen.getStringExtra("productId"));
        return product.optString("title") + ", " + product.optJSONObject("oneTimePurchaseOfferDetails").optString("formattedPrice");
    }

    /** The purchase screen's answer when the user leaves it: nothing bought. */
    static Intent leftUnpaid() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED).putExtra("DEBUG_MESSAGE", "The user left the purchase screen.");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 && code != 10 && code != 901 && code != 8 && code != 11 && code != 12)
            return false;
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // the library's API version
        data.readString(); // the app's package
        reply.writeNoException();
        if (code == 1 || code == 10) { // isBillingSupported, with or without extra parameters
            reply.writeInt(OK);
            return true;
        }
        Bundle answer = new Bundle();
        if (code == 901) { // getSkuDetailsExtraParams: type, the product ids, extra parameters
            data.readString();
            ArrayList<String> details = new ArrayList<>();
            for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST"))
                if (products.containsKey(id))
                    details.add(products.get(id).toString());
            answer.putStringArrayList("DETAILS_LIST", details);
            answer.putInt("RESPONSE_CODE", OK);
        } else if (code == 8) { // getBuyIntentExtraParams: product id, type, payload, extra parameters
            String id = data.readString();
            Intent screen = new Intent(PURCHASE_SCREEN).setPackage(PACKAGE).putExtra("productId", id);
            answer.putInt("RESPONSE_CODE", products.containsKey(id) ? OK : ITEM_UNAVAILABLE);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (code == 11) { // getPurchasesExtraParams: type, continuation token, extra parameters
            ArrayList<String> ids = new ArrayList<>(), json = new ArrayList<>(), signatures = new ArrayList<>();
            for (String purchase : purchases.values()) {
                ids.add(productOf(purchase));
                json.add(purchase);
                signatures.add("");
            }
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", json);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            answer.putInt("RESPONSE_CODE", OK);
        } else { // consumePurchaseExtraParams: purchase token, extra parameters
            answer.putInt("RESPONSE_CODE", purchases.remove(data.readString()) != null ? OK : ITEM_NOT_OWNED);
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static String productOf(String purchase) {
        try {
            return new JSONObject(purchase).getString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }
}
