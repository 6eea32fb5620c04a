/*
 * Plays the Dart side of the method channel against a started MainActivity. Each test sends one
 * method through Host.call and checks one or more of these: the reply string, the calls Java makes
 * back, the activities started, the toasts, or the lines Host prints for the Play Store's screens.
 * Replies read as success, error or notImplemented followed by their values. The @Before clears
 * the billing singleton and the stored purchase, so one test's purchases never reach the next.
 */
package com.valratia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valratia.host.Host;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MethodChannelTest {
    private final List<String> printed = new ArrayList<>();
    private Host host;
    private MainActivity activity;

    @Before
    public void startApp() {
        // printed collects every line Host reports, so tests can assert on what the user or the
        // Play Store did.
        host = new Host(printed::add);
        activity = host.startMainScreen();
        GooglePayBillingClient.instance = null;
        SharedPreferenceUtil.getInstance(activity).remove(GooglePayBillingClient.PURCHASE_PRODUCT_DATA);
    }

    /**
     * Pumps for up to 8 seconds; a null result means the reply never came.
     */
    private String call(String method, Object arguments) {
        return host.await(host.call(method, arguments), 8000);
    }

    @Test
    public void getChannelIdGivesTheManifestsChannel() {
        assertEquals("success juechenjsq", call("GetChannelId", null));
    }

    @Test
    public void callMethodAnswersWithCallUIMethod() {
        // The JSON string is expected to come back to Dart unchanged, as the CallUIMethod
        // argument.
        host.call("CallMethod", "{\"cmd\":\"nodes\"}");
        assertTrue(host.awaitCall("CallUIMethod {\"cmd\":\"nodes\"}", 1000));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("noSuchMethod", null));
    }

    @Test
    public void openVpnSettingStartsTheSettingsInANewTask() {
        host.call("openVpnSetting", null);

        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.net.vpn.SETTINGS", started.getAction());
        // NEW_TASK is checked by masking, so any other flags on the intent don't affect the
        // result.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void onCheckConnectionTellsWhetherAPortListens() throws IOException {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("address", "127.0.0.1");
        // Port 0 lets the OS pick a free port. While this socket is open the check answers 1; once
        // try-with-resources closes it, the check answers 0.
        try (ServerSocket listening = new ServerSocket(0)) {
            arguments.put("port", listening.getLocalPort());
            assertEquals("success 1", call("onCheckConnection", arguments));
        }
        assertEquals("success 0", call("onCheckConnection", arguments));
    }

    @Test
    public void checkUpdateHandsTheUsersAnswerBackAndOnlyARefusedVpnTellsDartItDisconnected() {
        host.call("checkUpdate", null);
        // No update is available yet, so the Play Store's update screen must not show.
        host.pump(500);
        assertTrue(printed.stream().noneMatch(line -> line.startsWith("the Play Store shows its update screen")));

        // 31 is the version code the fake update manager now reports as available; the main screen
        // is started again before the answers are tried.
        host.updates.setUpdateAvailable(31);
        activity = host.startMainScreen();
        List<String> toasts = new ArrayList<>();
        // Host.step answers the update screen with updateAnswer. Each answer must produce its own
        // toast text, in this order, and none of them may call Dart.
        for (String answer : new String[] {"cancel", "fail", "accept"}) {
            host.updateAnswer = answer;
            host.call("checkUpdate", null);
            host.pump(300);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("download_cancel", "download_fail", "download_start"), toasts);
        assertTrue(host.fromJava.isEmpty());

        // A RESULT_CANCELED for request code 0 stands for a refused VPN, and it is the only case
        // here that tells Dart OnDisconnected -1.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        host.pump(100);
        assertEquals(Arrays.asList("OnDisconnected -1"), host.fromJava);
    }

    /**
     * order_id is passed as an integer while the other values are strings; user_id is expected to
     * end up in MainActivity.userID.
     */
    private Map<String, Object> order(String product) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("order_id", 12);
        arguments.put("id", product);
        arguments.put("user_id", "user-1");
        return arguments;
    }

    @Test
    public void startBillingShowsTheStoresPurchaseScreenWhichEndsUnpaid() throws JSONException {
        // The product must be on sale in the store; otherwise startBilling shows the
        // invalid-product toast, as the next test shows.
        host.store.sell("vip_month", "VIP month", "US$4.99");

        host.call("startBilling", order("vip_month"));
        host.pump(1000);

        assertEquals("user-1", MainActivity.userID);
        assertTrue(printed.containsAll(Arrays.asList("the Play Store shows its purchase screen: VIP month, US$4.99", "the user leaves it unpaid")));
        // Leaving the purchase unpaid must store nothing and notify Dart of nothing.
        assertNull(SharedPreferenceUtil.getInstance(activity).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA, null));
        assertTrue(host.fromJava.isEmpty());
    }

    @Test
    public void startBillingOnAnUnknownProductShowsTheInvalidProductText() {
        // vip_year was never put on sale, so no purchase screen may show, only the toast.
        host.call("startBilling", order("vip_year"));
        host.pump(1000);

        assertEquals("pay_invaild_product_id", ShadowToast.getTextOfLatestToast());
        assertTrue(printed.stream().noneMatch(line -> line.startsWith("the Play Store shows")));
    }

    @Test
    public void startBillingConsumesAHeldPurchaseOfTheProductFirst() throws JSONException {
        host.store.sell("vip_month", "VIP month", "US$4.99");
        // The store already holds a purchase of the same product, which must be consumed before
        // the purchase screen shows, leaving purchases empty.
        host.store.purchases.put("token-1", BillingTest.purchase("vip_month", "token-1", 0).getOriginalJson());

        host.call("startBilling", order("vip_month"));
        host.pump(1000);

        assertTrue(host.store.purchases.isEmpty());
        assertTrue(printed.contains("the Play Store shows its purchase screen: VIP month, US$4.99"));
    }

    @Test
    public void checkBillingNotifiesTheStoredPurchaseThatTheStoreHoldsAsPurchased() throws JSONException {
        // With nothing stored and nothing held, checkBilling is expected to stay silent.
        host.call("checkBilling", null);
        host.pump(500);
        assertTrue(host.fromJava.isEmpty());

        String purchase = BillingTest.purchase("vip_month", "token-1", 0).getOriginalJson();
        host.store.purchases.put("token-1", purchase);
        // The stored JSON is the store's purchase with order_id 77 added. checkBilling must find
        // the same token held as purchased and send the stored JSON, order_id included.
        SharedPreferenceUtil.getInstance(activity).putString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA,
                new JSONObject(purchase).put("order_id", "77").toString());
        host.call("checkBilling", null);

        assertTrue(host.awaitCall("notifyPurchase", 2000));
        assertEquals("77 token-1", new JSONObject(host.fromJava.get(0).substring("notifyPurchase ".length())).getString("order_id") + " "
                + new JSONObject(SharedPreferenceUtil.getInstance(activity).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA)).getString("purchaseToken"));
    }

    @Test
    public void aHandlerThatThrowsGetsAnErrorReplyAndTheNextCallIsAnswered() {
        // CallMethod with no argument makes the handler throw. The reply is an error with code
        // error, and the channel still answers the next call.
        assertTrue(call("CallMethod", null).startsWith("error error "));
        assertEquals("success juechenjsq", call("GetChannelId", null));
    }
}
