/*
 * Hosts the Flutter UI and connects it to a native VPN library, an Android VpnService and Play
 * Core in-app updates, all through one static method channel. Dart calls arrive in the handler
 * installed by configureFlutterEngine. ConnectEvent stores the node credentials, starts the native
 * side through JNIStart and answers with 85. startVpn keeps the tunnel address and DNS servers in
 * fields and asks for VPN consent. Once consent is given, onActivityResult with request code 0
 * starts the service, the speed-reporting thread and the timed-disconnect worker. Every message
 * pushed to Dart is posted to the UI thread first, and disconnects from Dart, from the
 * notification broadcast or from onDisconnect all end in onVpnDisConnect.
 */
package com.valratia.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.valratia.main.VPNController.NetworkThreads.ReadWriteVpnThread;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity {

    /**
     * The Dart side must open a MethodChannel with exactly this name, or its calls never reach the
     * handler below.
     */
    private static String CHANNEL = "channel.flutter.dev/juechen";
    /**
     * Id of the notification that updateFlutterVPNDisconnect cancels.
     */
    private static int NOTIFICATION_ID = 1010;


    /**
     * This class sets it in onResume and clears it only in onDestroy, so it stays true while the
     * activity is paused.
     */
    public static boolean isMainScreenRunning = false;
    /**
     * Static so that callbacks and helper threads can reach Dart. It is created in
     * configureFlutterEngine, so every invokeMethod below depends on that having run.
     */
    public static MethodChannel callingMethodChannel;
    /**
     * Taken from the startBilling call's user_id argument.
     */
    public static String userID;
    String address, dns1, dns2;

    private AppUpdateManager mAppUpdateManager;
    /**
     * Created once in CheckForAppUpdate. Adding listeners later reuses that first lookup instead
     * of asking again.
     */
    private Task<AppUpdateInfo> appUpdateInfoTask;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Holds the int default until checkUpdate sets IMMEDIATE. registerUpdateListener also builds
     * its options from it.
     */
    private int inAppUpdateType;
    /**
     * Lets onActivityResult tell update-flow results apart from VPN consent, which uses request
     * code 0.
     */
    private int RC_APP_UPDATE = 999;

    /**
     * Becomes true in onVpnCreate, and false when a ConnectEvent begins or a disconnect arrives.
     */
    boolean isConnected = false;
    /**
     * A fresh speed thread is built for each ConnectEvent, started after consent in
     * onActivityResult, and stopped by interrupt in onDisconnect.
     */
    static Thread networkThread;
    DisconnectReceiver disconnectReceiver = new DisconnectReceiver();
    /**
     * Totals from TrafficStats, captured when a ConnectEvent begins.
     */
    long mStartRX = 0;
    long mStartTX = 0;


    /**
     * Forwards native text to Dart as CallUIMethod; the byte array is not passed on. The call is
     * posted to the UI thread because Flutter channels must be invoked from the platform main
     * thread.
     */
    public void onCppRespone(String responseContent, byte[] bytes) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callingMethodChannel.invokeMethod("CallUIMethod", responseContent);
            }
        });
    }

    /**
     * Expects JSON with string fields ip, dns1 and dns2. getString throws when a field is missing,
     * and that exception is only logged, so no consent is requested.
     */
    public void startVpn(String content) {
        Log.d("onstartVpn", content);
        try {
            JSONObject object = new JSONObject(content);
            address = object.getString("ip");
            dns1 = object.getString("dns1");
            dns2 = object.getString("dns2");

            // prepare returns null when this app already holds VPN consent. In that case the
            // approval path is run directly, with the same request code and RESULT_OK.
            Intent prepareIntent = VpnService.prepare(this);
            if (prepareIntent != null) {
                // Request code 0 is what onActivityResult checks to recognise the VPN consent
                // result.
                startActivityForResult(prepareIntent, 0, null);
            } else {
                onActivityResult(0, RESULT_OK, null);
            }
        } catch (Exception e) {
            Log.e("error", "error", e);
        }

    }

    /**
     * Interrupting networkThread ends the speed loop, so a ConnectEvent must have assigned that
     * thread beforehand.
     */
    public void onDisconnect(int errorCode) {
        Log.d("onDisconnected", "android");
        isConnected = false;
        networkThread.interrupt();
        onVpnDisConnect(errorCode);
    }

    /**
     * Hands a packet to the VPN service's tunnel. Failures are printed and dropped, so the caller
     * gets no signal that the packet was lost.
     */
    public void writeTun(byte[] data, int length) {
        try {
            SwooshVpnService.writeTun(data, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void protectFD(int fd) {
        Log.d("protectFD", "android " + fd);
    }

    /**
     * Removes the status notification and reports the error code to Dart as a string. For example,
     * a denied consent sends "-1" and a user disconnect sends "0".
     */
    public void updateFlutterVPNDisconnect(int error_code) {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        notificationManager.cancel(NOTIFICATION_ID);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callingMethodChannel.invokeMethod("OnDisconnected",String.valueOf(error_code));
            }
        });


    }


    public void onVpnDisConnect(int error_code) {
        Log.e("error", "dis");

        // Stopping the native side and the service runs off the calling thread, so the UI thread
        // is never blocked by it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NativeCall.JNIStop();
                    SwooshVpnService.disconnectVPN();
                } catch (Exception e) {
                    Log.e("error", "dis", e);
                }
            }
        }).start();
        // Cancels any pending timed disconnect scheduled in onVpnCreate, so it cannot fire after a
        // manual disconnect.
        WorkManager.getInstance(this).cancelAllWorkByTag(DisconnectVPNWorker.WORKER_REQUEST_TAG);
        // Dart is told at once, without waiting for the stop thread to finish.
        updateFlutterVPNDisconnect(error_code);
    }


    @Override
    protected void onResume() {
        super.onResume();

        isMainScreenRunning = true;

        // Uses mAppUpdateManager, which CheckForAppUpdate created in configureFlutterEngine.
        registerUpdateListener();

    }


    /**
     * Returns a new, unstarted thread on each call, because a Java Thread can only be started
     * once. The loop runs until interrupted: the interrupt makes sleep throw, the outer catch
     * swallows it, and the thread ends.
     */
    Thread getNetworkThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // getNumberInstance follows the default locale, so the decimal separator may
                    // be a comma. Exactly two fraction digits are shown.
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    numberFormat.setMinimumFractionDigits(2);
                    numberFormat.setMaximumFractionDigits(2);

                    while (true) {

                        // reset the byte counters and report what was counted during one second
                        ReadWriteVpnThread.bytesWrittenToVpn = 0;
                        ReadWriteVpnThread.bytesReadFromVpn = 0;
                        Thread.sleep(1000);

                        // Bytes counted during the one-second window are divided by 1024. For
                        // example, 51200 bytes read from the VPN give 50.00 KB/s up, and 0 bytes
                        // give 0.00 KB/s.
                        float up_rate = (float) ReadWriteVpnThread.bytesReadFromVpn / 1024;
                        float down_rate = (float) ReadWriteVpnThread.bytesWrittenToVpn / 1024;


                        JSONObject speedObject = new JSONObject();

                        // The JSON keys are text strings fetched from the native library, not
                        // fixed identifiers.
                        speedObject.put(NativeCall.JNIGetLangText("traffic_down"), numberFormat.format(down_rate) + " KB/s");
                        speedObject.put(NativeCall.JNIGetLangText("traffic_up"), numberFormat.format(up_rate) + " KB/s");

                        updateNetworkSpeed(speedObject.toString());

                    }
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Receives the in-process broadcast that NotificationClickReceiver sends and disconnects with
     * code 0.
     */
    class DisconnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("error", "gggg");
            onDisconnect(0);
        }
    }


    /**
     * If remainingTime is non-zero, schedules one DisconnectVPNWorker run after that many seconds.
     * For example, 3600 fires one hour after connecting. The tag lets onVpnDisConnect cancel it.
     */
    public void onVpnCreate() {
        isConnected = true;
        Log.e("error", "remainingTime " + DisconnectVPNWorker.remainingTime);
        if (DisconnectVPNWorker.remainingTime != 0) {
            OneTimeWorkRequest myWork =
                    new OneTimeWorkRequest.Builder(DisconnectVPNWorker.class)
                            .setInitialDelay(DisconnectVPNWorker.remainingTime, TimeUnit.SECONDS)
                            .addTag(DisconnectVPNWorker.WORKER_REQUEST_TAG)

                            .build();
            WorkManager.getInstance(this).enqueue(myWork);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callingMethodChannel.invokeMethod("OnConnected", null);
            }
        });


    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The native side is initialised with this activity before the channel exists or any Dart
        // call can arrive.
        NativeCall.initNative(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        callingMethodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);

        callingMethodChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

                        // connection arguments carry credentials and are not logged
                        if (call.arguments == null || call.method.equals("ConnectEvent"))
                            Log.i(this.getClass().getName(), "[onMethodCall]: method:" + call.method);
                        else
                            Log.i(this.getClass().getName(), "[onMethodCall]: method:" + call.method + "   arguments:" + call.arguments.toString());

                        if (call.method.equals("CallMethod")) {

                            // Arguments reach the native side only in their toString form.
                            NativeCall.onUIRequest(call.arguments().toString());
                        } else if (call.method.equals("GetChannelId")) {
                            Log.i(this.getClass().getName(), "[GetChannelId]:  mChannel:" + App.mChannel);
                            result.success(App.mChannel);
                        } else if (call.method.equals("checkUpdate")) {


                            // Forces an immediate, blocking update flow if Play Core reports that
                            // one is available.
                            inAppUpdateType = AppUpdateType.IMMEDIATE;
                            inAppUpdate();
                        } else if (call.method.equals("checkVpnState")) {
                            // Answers 1 when the service reports a connection, otherwise 0.
                            result.success(SwooshVpnService.isVPNConnected() ? 1 : 0);
                        } else if (call.method.equals("checkBilling")) {
                            GooglePayBillingClient.newInstance(SharedPreferenceUtil.getInstance(getApplicationContext()).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA, null), true);
                        } else if (call.method.equals("startBilling")) {
                            // order_id must arrive as a Dart int. It is turned into a string in
                            // the payload, giving for example {"order_id":"42","product_id":"p1"}.
                            int order_id = call.argument("order_id");
                            String product_id = call.argument("id");
                            userID = call.argument("user_id");

                            try {
                                JSONObject payloadObject = new JSONObject();
                                payloadObject.put("order_id", String.valueOf(order_id));
                                payloadObject.put("product_id", product_id);

                                startBilling(payloadObject.toString());

                            } catch (Exception e) {

                            }

                        } else if (call.method.equals("openVpnSetting")) {

                            Log.e("error", "  kk ");
                            // Opens the system VPN settings through this action string. NEW_TASK
                            // starts the settings screen in its own task.
                            Intent settingsIntent = new Intent("android.net.vpn.SETTINGS");
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settingsIntent);


                        } else if (call.method.equals("DisconnectEvent")) {
                            onDisconnect(0);
                        } else if (call.method.equals("onCheckConnection")) {
                            // Runs on a new thread because connect can block for up to 6000 ms. It
                            // replies 1 when a TCP connection to address:port succeeds, and 0 on
                            // any failure, including name lookup or a missing argument.
                            new Thread(new Runnable() {
                                public void run() {
                                    try (Socket socket = new Socket()) {
                                        Integer port = call.argument("port");
                                        String address = call.argument("address");
                                        Log.e("error", "************************************************************" + port + "  " + address);

                                        // Port 0 binds the socket to any free local port.
                                        socket.bind(new InetSocketAddress(0));


                                        socket.connect(new InetSocketAddress(InetAddress.getByName(address), port), 6000);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                result.success(1);
                                            }
                                        });
                                        socket.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                result.success(0);
                                            }
                                        });

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                result.success(0);
                                            }
                                        });
                                    }
                                }

                            }).start();

                        } else if (call.method.equals("ConnectEvent")) {
                            // The speed thread is created here but only started after VPN consent,
                            // in onActivityResult.
                            networkThread = getNetworkThread();
                            new Thread(new Runnable() {
                                public void run() {
                                    mStartRX = TrafficStats.getTotalRxBytes();
                                    mStartTX = TrafficStats.getTotalTxBytes();


                                    // apps must be JSON of the form
                                    // {"split_tunneling_apps":[{"app_name":...}]}. Parse errors
                                    // are swallowed. If parsing fails before the list is replaced,
                                    // the previous connection's list stays in use.
                                    String apps = call.argument("apps");

                                    int port;
                                    String node_ip, user, password, mid, connect_data, debug_info;
                                    int disableUDP;
                                    int disableTCP;

                                    try {
                                        JSONObject jsonObject = new JSONObject(apps);
                                        JSONArray list_of_apps = jsonObject.getJSONArray("split_tunneling_apps");

                                        SwooshVpnService.appList = new ArrayList<>();
                                        for (int i = 0; i < list_of_apps.length(); i++) {
                                            JSONObject entry = list_of_apps.getJSONObject(i);
                                            String app_name = entry.getString("app_name");
                                            SwooshVpnService.appList.add(app_name);
                                            Log.e("rrrrrrrr", "  " + app_name);

                                        }
                                    } catch (Exception ee) {

                                    }
                                    try {


                                        // A missing or wrongly typed argument, such as a null
                                        // node_port unboxed to int, throws here. Dart then gets
                                        // the "invalid parameter" error, and nothing is stored or
                                        // started.
                                        node_ip = call.argument("node_ip");
                                        port = call.argument("node_port");
                                        user = call.argument("username");
                                        password = call.argument("password");
                                        mid = call.argument("pMid");
                                        connect_data = call.argument("connect_data");
                                        debug_info = call.argument("debug_info");
                                        disableUDP = call.argument("disable_udp");
                                        disableTCP = call.argument("disable_tcp");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                result.error("UNAVAILABLE", "invalid parameter.", null);
                                            }
                                        });
                                        return;
                                    }




                                    isConnected = false;

                                    Log.e("begin_create_udp", "ip: " + node_ip + "  port:" + port);


                                    // Saves the last connection parameters, including the
                                    // password, in shared preferences.
                                    SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.SERVER, node_ip);
                                    SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.USER, user);
                                    SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.PASSWORD, password);
                                    SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.MID, mid);
                                    SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.DATA, connect_data);
                                    SharedPreferenceUtil.getInstance(getApplicationContext()).putInt(SharedPreferenceUtil.PORT, port);


                                    // 85 is sent as soon as JNIStart returns. OnConnected is sent
                                    // separately by onVpnCreate.
                                    NativeCall.JNIStart(user, password, mid, connect_data, node_ip, port, disableUDP, disableTCP, debug_info);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            result.success(85);
                                        }
                                    });

                                }
                            }).start();

                        } else {
                            result.notImplemented();
                        }
                    }
                }
        );
        // Creates mAppUpdateManager, which onResume, checkUpdate and onDestroy all use.
        // initBroadcastActions then starts listening for notification disconnects.
        CheckForAppUpdate();
        initBroadcastActions();
    }


    /**
     * Starts a single update-info lookup and caches its task. It also registers an install-state
     * listener, which onDestroy unregisters.
     */
    void CheckForAppUpdate() {

        mAppUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();

        installStateUpdatedListener = installState -> {
            int installStatus = installState.installStatus();
        };

        mAppUpdateManager.registerListener(installStateUpdatedListener);
    }


    /**
     * Starts the update flow only when an update is available and inAppUpdateType is allowed. The
     * outcome returns to onActivityResult under RC_APP_UPDATE.
     */
    private void inAppUpdate() {

        try {
            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(inAppUpdateType)) {
                        try {
                            mAppUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    MainActivity.this,
                                    AppUpdateOptions.newBuilder(inAppUpdateType).build(),
                                    RC_APP_UPDATE
                            );
                        } catch (IntentSender.SendIntentException e) {

                        }

                    }
                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    /**
     * On every resume, fetches fresh update info. If an update flow is already in progress, it is
     * started again so the immediate update screen comes back after the user returns.
     */
    void registerUpdateListener() {
        try {
            mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                    appUpdateInfo -> {
                        if (appUpdateInfo.updateAvailability()
                                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                            try {
                                mAppUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        this,
                                        AppUpdateOptions.newBuilder(inAppUpdateType).build(),
                                        RC_APP_UPDATE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                    appUpdateInfo -> appUpdateInfo.installStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Called from the speed thread, so the channel call is moved to the UI thread.
     */
    void updateNetworkSpeed(String speeds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callingMethodChannel.invokeMethod("networkSpeed", speeds);
            }
        });

    }

    /**
     * Any exception from the channel call is swallowed.
     */
    public void notifyPurchase(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callingMethodChannel.invokeMethod("notifyPurchase", data);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns without doing anything when the payload or the created client is null. Otherwise it
     * takes one of two start paths, chosen by isBillingConnected.
     */
    void startBilling(String payload) {

        if (payload == null)
            return;

        GooglePayBillingClient googlePayBillingClient = GooglePayBillingClient.newInstance(payload, this);

        if (googlePayBillingClient == null)
            return;

        if (googlePayBillingClient.isBillingConnected())
            googlePayBillingClient.createAndConnectBillingClient(true);
        else
            googlePayBillingClient.connectAndStartBilling();
    }


    void sendListOfInstallApp(List<AppModel> item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callingMethodChannel.invokeMethod("installAppList", item);
            }
        });
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the package's application flags.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * The two request codes are checked separately. 999 only shows a toast for OK, cancelled or
     * failed. 0 is the VPN consent result: OK starts the tunnel, and any other result reports -1
     * to Dart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("error", "error " + resultCode + " request " + requestCode);
        if (requestCode == RC_APP_UPDATE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, NativeCall.JNIGetLangText("download_start"), Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, NativeCall.JNIGetLangText("download_cancel"), Toast.LENGTH_LONG).show();

            } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                Toast.makeText(this, NativeCall.JNIGetLangText("download_fail"), Toast.LENGTH_LONG).show();
            }
        }
        if (resultCode == RESULT_OK) {

            if (requestCode == 0) {
                // Requires startVpn to have set address, dns1 and dns2 first.
                Intent serviceIntent = SwooshVpnService.getVpnServiceIntent(address.split(":")[0], dns1, dns2, this);

                // From Android O, a background-capable start has to go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                // Starts the thread built by the latest ConnectEvent; a second start of the same
                // Thread would throw IllegalThreadStateException.
                networkThread.start();
                onVpnCreate();
            }

        } else if (requestCode == 0) {
            updateFlutterVPNDisconnect(-1);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isMainScreenRunning = false;

        // Any exception here is ignored, for example when the update manager was never created.
        try {
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        } catch (Exception e) {

        }
    }

    private void initBroadcastActions() {
        IntentFilter actionFilter = new IntentFilter();

        actionFilter.addAction(NotificationClickReceiver.KEY_NOTIFICATION_DISCONNECT);
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(disconnectReceiver, actionFilter);
    }
}
