/*
 * Runs a VPN service that routes all IPv4 traffic of chosen apps, or of every app but this one,
 * through a tun interface. onCreate runs setVPNFlow, on a background thread when MainActivity is
 * not running. setVPNFlow builds the interface from static address and DNS settings, which come
 * from getVpnServiceIntent, else from stored preferences, else from defaults. It then starts a
 * ReadWriteVpnThread with the descriptor and the network-to-device queue, shows a foreground
 * notification and calls into NativeCall. Static helpers reach the live instance through
 * vpnService. disconnectVPN and onDestroy both tear down through cleanup.
 */
package com.valratia.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valratia.main.VPNController.NetworkThreads.ReadWriteVpnThread;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SwooshVpnService extends VpnService {
    static Thread ReadThread;
    /**
     * Static so getVpnServiceIntent can set it before any service instance exists; setupVPN reads
     * it and persists it.
     */
    public static String VPN_ADDRESS;

    /**
     * When non-empty, only these packages go through the tunnel; when null or empty, every app
     * except this one does.
     */
    public static ArrayList<String> appList;
    public static String VPN_DNS1;
    public static String VPN_DNS2;
    private static final String TAG = "My vpn";
    private static final int NOTIFICATION_ID = 1;
    private static final String VPN_ROUTE = "0.0.0.0"; // Intercept everything
    /**
     * In this class only setVPNFlow sets eConnected and only cleanup sets eDisconnected.
     */
    public static Status vpnStatus = Status.eIdeal;
    public static ConnectionType vpnConnectionType;
    /**
     * Stays null until establish succeeds. setupVPN builds only while it is null, and setVPNFlow
     * reads null as missing permission.
     */
    private ParcelFileDescriptor vpnInterface = null;
    private PendingIntent pendingIntent;
    private BlockingQueue<ByteBuffer> deviceToNetworkQueue;
    private BlockingQueue<ByteBuffer> networkToDeviceQueue;
    private ExecutorService executorService;
    /**
     * The latest created instance. writeTun, protectFD and disconnectVPN go through it, so
     * writeTun and protectFD must not run before onCreate.
     */
    public static SwooshVpnService vpnService;
    ScheduledExecutorService executor;

    public static MainActivity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        vpnService = this;
        Log.e(TAG, "Service");
        // Without the activity, the preference singleton is first opened from the application
        // context, and the flow runs on its own thread with exceptions only logged. With the
        // activity, the flow runs on the calling thread.
        if (!MainActivity.isMainScreenRunning) {
            SharedPreferenceUtil.getInstance(getApplicationContext());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Service");
                    try {
                        setVPNFlow();
                    } catch (Exception e) {
                        Log.e("error", "error", e);
                    }
                }
            }).start();

        } else {
            setVPNFlow();
        }
    }


    void setVPNFlow() {
        Log.e(TAG, "Started flow");
        setupVPN();
        // Without the VPN permission there is no interface: the service enters the foreground, as
        // startForegroundService requires, and stops at once.
        if (vpnInterface == null) {
            displayNotification();
            disconnectVPN();
            return;
        }
        // Bounded at 1000 buffers. writeTun uses offer, so a packet arriving while the queue is
        // full is dropped instead of blocking the native caller.
        networkToDeviceQueue = new ArrayBlockingQueue<>(1000);
        // A single worker, so one ReadWriteVpnThread runs per flow; shutdownNow in cleanup and
        // onDestroy interrupts it.
        executorService = Executors.newFixedThreadPool(1);
        deviceToNetworkQueue = new ArrayBlockingQueue<>(1000);
        executorService.submit(new ReadWriteVpnThread( vpnInterface.getFileDescriptor(), networkToDeviceQueue));
        Log.e(TAG, "Started");
        vpnStatus = Status.eConnected;
        displayNotification();
        // Runs last, after the queue and the worker exist, so a writeTun from here on finds a
        // queue.
        NativeCall.JNIReadPacket(null, 0, 4, 0L);
    }


    private void displayNotification() {
        // Below Android O nothing is shown and startForeground is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("com.valratia.main.VpnService", "my.service", NotificationManager.IMPORTANCE_HIGH);
            String NOTIFICATION_CHANNEL_ID = "com.valratia.main";
            String channelName = "JueChenChannel";
            NotificationChannel appChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(appChannel);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, appChannel.getId());
            Intent disconnectIntent = new Intent(this, NotificationClickReceiver.class);
            disconnectIntent.setAction("key_notification_click");
            // The action button fires a broadcast to NotificationClickReceiver. Request code 0
            // with the same intent returns the same PendingIntent on a repeated call.
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, disconnectIntent, PendingIntent.FLAG_MUTABLE);
            Notification notification = notificationBuilder
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(NativeCall.JNIGetLangText("notify_content"))
                    .setPriority(4)
                    .addAction(R.drawable.launch_background, NativeCall.JNIGetLangText("notify_btn_name_disconenct"), broadcast).build();
            // Repeated calls with id 2 update one notification instead of adding another.
            startForeground(2, notification);

        }


    }

    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }


    public void setupVPN() {
        try {
            if (vpnInterface == null) {
                // The activity is preferred as context; when it is null, as after Android
                // recreates the service, the application context is used.
                Context context = activity;
                if (activity == null) {
                    context = getApplicationContext();
                }
                // Values set through getVpnServiceIntent take precedence; the stored ones, else these
                // defaults, apply only when a field is still null (a service restarted by Android).
                VPN_DNS1 = VPN_DNS1 == null ? SharedPreferenceUtil.getInstance(context).getString(SharedPreferenceUtil.VPN_DNS_1, "8.8.4.4") : VPN_DNS1;
                VPN_DNS2 = VPN_DNS2 == null ? SharedPreferenceUtil.getInstance(context).getString(SharedPreferenceUtil.VPN_DNS_2, "8.8.8.8") : VPN_DNS2;
                VPN_ADDRESS = VPN_ADDRESS == null ? SharedPreferenceUtil.getInstance(context).getString(SharedPreferenceUtil.ADDRESS, "10.98.0.12") : VPN_ADDRESS;

                Intent intent = new Intent(context, MainActivity.class);
                // Set below as the configure intent, so opening the VPN entry in system settings
                // launches MainActivity.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                Builder builder = new Builder();
                // A prefix of 32 gives the interface exactly this one address.
                builder.addAddress(VPN_ADDRESS, 32);

                // Each server is added in its own try, so an invalid value, which makes
                // addDnsServer throw, skips only that server.
                try {
                    builder.addDnsServer(VPN_DNS1);
                } catch (Exception ex) {
                    Log.d(TAG, "error", ex);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Blocking mode makes reads on the descriptor wait for packets instead of
                    // returning at once.
                    builder.setBlocking(true);
                }
                try {
                    builder.addDnsServer(VPN_DNS2);
                } catch (Exception ex) {
                    Log.d(TAG, "error", ex);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Allowed and disallowed apps cannot be mixed on one builder, hence the
                    // either-or. Excluding this app keeps its own sockets off the tunnel.
                    if (appList != null && appList.size() > 0) {
                        for (String packageName : appList) {
                            builder.addAllowedApplication(packageName);
                            Log.e(TAG, "allowed apps:  " + packageName);
                        }
                    } else {
                        builder.addDisallowedApplication(App.mAppContext.getPackageName());
                    }
                }
                // Persisting the values used here lets a later start without getVpnServiceIntent
                // rebuild the same interface.
                SharedPreferenceUtil.getInstance(context).putString(SharedPreferenceUtil.VPN_DNS_1, VPN_DNS1);
                SharedPreferenceUtil.getInstance(context).putString(SharedPreferenceUtil.VPN_DNS_2, VPN_DNS2);
                SharedPreferenceUtil.getInstance(context).putString(SharedPreferenceUtil.ADDRESS, VPN_ADDRESS);

                // A zero-length prefix matches every IPv4 destination.
                builder.addRoute(VPN_ROUTE, 0);
                builder.setMtu(1499);
                // establish() returns null when VPN permission has not been granted. The interface
                // then stays null, and setVPNFlow stops the service.
                vpnInterface = builder.setSession("JueChenVPN").setConfigureIntent(pendingIntent).establish();
            }
        } catch (Exception ex) {
            Log.e(TAG, "error", ex);
            // Any failure while building, such as a rejected address, ends the whole process
            // instead of leaving a half-built service.
            System.exit(0);
        }
    }


    /**
     * START_STICKY asks Android to recreate the service after it is killed. The work starts in
     * onCreate, not here, so a recreation reruns setVPNFlow from the static fields or stored
     * values.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Started start command ");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Stopped");
        try {
            // Failures here are swallowed, such as a null activity after a restart.
            if (executorService != null)
                executorService.shutdownNow();
            // cleanup calls shutdownNow again; a second call on an executor already shut down has
            // no further effect.
            cleanup();
            activity.updateFlutterVPNDisconnect(0);
        } catch (Exception e) {

        }

    }

    enum ConnectionType {
        UDP,
        TCP
    }

    enum Status {
        eIdeal,
        eConnecting,
        eConnected,
        eDisconnecting,
        eDisconnected
    }

    public static boolean isVPNConnected() {
        // True only from a completed setVPNFlow until the next cleanup.
        return vpnStatus == Status.eConnected;
    }

    public BlockingQueue<ByteBuffer> getNetworkToDeviceQueue() {
        return networkToDeviceQueue;
    }

    public BlockingQueue<ByteBuffer> getDeviceToNetworkQueue() {
        return deviceToNetworkQueue;
    }

    /**
     * Reached from disconnectVPN and from onDestroy; the status ends as eDisconnected either way.
     */
    public void cleanup() {
        networkToDeviceQueue = null;
        deviceToNetworkQueue = null;
        if (executorService != null)
            executorService.shutdownNow();
        closeResources(vpnInterface);
        vpnStatus = Status.eDisconnected;
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Null entries are skipped and only IOException is ignored.
     */
    public static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                if (resource != null)
                    resource.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Must run before the service starts. The returned intent carries no extras, so these static
     * fields are the only way the settings reach setupVPN.
     */
    public static Intent getVpnServiceIntent(String address, String dns1, String dns2, MainActivity mainActivity) {
        VPN_ADDRESS = address;
        VPN_DNS1 = dns1;
        VPN_DNS2 = dns2;
        activity = mainActivity;
        return new Intent(mainActivity, SwooshVpnService.class);
    }

    public boolean isKillEnable() {
        return false;
    }

    public static void writeTun(byte[] rcv_buffer, int len) {
        // wrap does not copy, so rcv_buffer must not be reused until the packet is consumed. Only
        // the first len bytes form the packet, for example 60 bytes of a 1500-byte buffer.
        vpnService.getNetworkToDeviceQueue().offer(ByteBuffer.wrap(rcv_buffer, 0, len));
    }

    public static void protectFD(int fd) {
        // Exempts the socket from the tunnel, so its traffic leaves over the real network instead
        // of looping back into the VPN.
        vpnService.protect(fd);
    }

    public static boolean isUPDWorking = false;

    /**
     * Static, so callers without an instance, such as TimeChangeBroadcastReceiver, can stop the
     * service. stopForeground(true) also removes the notification.
     */
    public static void disconnectVPN() {
        Log.d("SwooshVpnService", "disconnectVPN");
        if (vpnService != null) {
            vpnService.cleanup();
            vpnService.stopForeground(true);
            vpnService.stopSelf();
        }
        else {
            Log.e(TAG,"vpnService null");
        }
    }
}
