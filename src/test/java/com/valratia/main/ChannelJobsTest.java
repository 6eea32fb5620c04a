package com.valratia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.install.model.ActivityResult;
import com.valratia.host.Host;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private final List<String> printed = new ArrayList<>();
    private Host host;
    private MainActivity activity;

    @Before
    public void startApp() {
        host = new Host(printed::add);
        activity = host.startMainScreen();
        GooglePayBillingClient.instance = null;
        SharedPreferenceUtil.getInstance(activity).remove(GooglePayBillingClient.PURCHASE_PRODUCT_DATA);
    }

    private String call(String method, Object arguments) {
        return host.await(host.call(method, arguments), 8000);
    }

    @Test
    public void getChannelIdGivesTheManifestsChannel() {
        assertEquals("success juechenjsq", call("GetChannelId", null));
    }

    @Test
    public void callMethodAnswersWithCallUIMethod() {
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
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void onCheckConnectionTellsWhetherAPortListens() throws IOException {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("address", "127.0.0.1");
        try (ServerSocket listening = new ServerSocket(0)) {
            arguments.put("port", listening.getLocalPort());
            assertEquals("success 1", call("onCheckConnection", arguments));
        }
        assertEquals("success 0", call("onCheckConnection", arguments));
    }

    @Test
    public void checkUpdateOffersNothingWithoutPlayAndUpdateResultsShowTheirTexts() {
        host.call("checkUpdate", null);
        host.pump(1000);
        assertTrue(printed.stream().noneMatch(line -> line.startsWith("Android starts an activity")));

        activity.onActivityResult(999, Activity.RESULT_OK, null);
        assertEquals("download_start", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(999, Activity.RESULT_CANCELED, null);
        assertEquals("download_cancel", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(999, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null);
        assertEquals("download_fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startBillingWithoutPlayBuysNothing() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("order_id", 12);
        arguments.put("id", "vip_month");
        arguments.put("user_id", "user-1");

        host.call("startBilling", arguments);
        host.pump(1000);

        assertEquals("user-1", MainActivity.userID);
        assertEquals("12 vip_month", GooglePayBillingClient.instance.getOrderID() + " " + GooglePayBillingClient.instance.getProductID());
        assertFalse(GooglePayBillingClient.instance.isBillingConnected());
        assertNull(SharedPreferenceUtil.getInstance(activity).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA, null));
        assertTrue(host.fromJava.isEmpty());
    }

    @Test
    public void checkBillingUpdatesTheStoredPurchase() {
        host.call("checkBilling", null);
        host.pump(500);
        assertTrue(host.fromJava.isEmpty());

        GooglePayBillingClient.newInstance("{\"order_id\":\"12\",\"product_id\":\"vip_month\"}", activity).connectAndStartBilling();
        SharedPreferenceUtil.getInstance(activity).putString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA,
                "{\"order_id\":\"77\",\"purchaseToken\":\"token-1\"}");
        host.call("checkBilling", null);

        assertEquals("77", GooglePayBillingClient.instance.getOrderID());
    }
}
