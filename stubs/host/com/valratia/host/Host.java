// Host's part of the start, what Android does and Robolectric lacks: WorkManager's start-up as
// its provider does it, the main screen started as the launcher starts it, the VPN service that
// the activity starts created, started and destroyed when it stops itself, the tun's packets,
// the Play Store (its billing service and purchase screen, its update screen) and the billing
// library's ProxyBillingActivity, the user's and the OS's acts; and the Dart side of
// channel.flutter.dev/juechen.
package com.valratia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.ActivityResult;
import com.valratia.main.MainActivity;
import com.valratia.main.SwooshVpnService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class Host {
    public static final String CHANNEL = "channel.flutter.dev/juechen";
    private static final int STEP_MILLIS = 50;
    /** The dialog that VpnService.prepare asks for on Android. */
    private static final ComponentName VPN_CONFIRM = ComponentName.unflattenFromString(
            "com.android.vpndialogs/.ConfirmDialog");
    /** MainActivity's request code for the update flow, that Android hands the result back with. */
    private static final int RC_APP_UPDATE = 999;

    private final Consumer<String> output;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The calls that Java made on the channel, each as "method argument". */
    public final List<String> fromJava = new CopyOnWriteArrayList<>();
    public ActivityController<MainActivity> mainScreen;
    public ServiceController<SwooshVpnService> service;
    public VpnNode node;
    public final PlayStore store;
    public final FakeAppUpdateManager updates;
    /** The user's answer on the Play Store's update screen: accept, cancel or fail. */
    public String updateAnswer = "cancel";
    private ActivityController<ProxyBillingActivity> billingProxy;
    private ShadowVpnBuilder shownTunnel;
    private int shownToasts, shownNodePackets, shownBindings;
    private boolean shownUpdateScreen;

    public Host(Consumer<String> output) {
        this.output = output;
        store = new PlayStore(app);
        updates = new FakeAppUpdateManager(app);
        ShadowAppUpdateManagerFactory.manager = updates;
        ShadowVpnBuilder.established = null;
        ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONFIRM));
        // Android's package manager names the default process after the package; Robolectric leaves it null
        app.getApplicationInfo().processName = app.getPackageName();
        WorkManagerImpl.setDelegate(null);
        new WorkManagerInitializer().create(app);
    }

    public MainActivity startMainScreen() {
        output.accept("Android starts MainActivity");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        dart().setDartSide((channel, method, arguments) -> {
            fromJava.add(method + " " + arguments);
            output.accept("Dart gets " + method + ": " + arguments);
        });
        return mainScreen.get();
    }

    private DartExecutor dart() {
        return mainScreen.get().getFlutterEngine().getDartExecutor();
    }

    /** A call from Dart; what it answers is printed when it comes and kept in the Reply. */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply(method);
        dart().callFromDart(CHANNEL, method, arguments, reply);
        return reply;
    }

    /** Pumps until the reply comes, for at most the given time; the reply's value or null. */
    public String await(Reply reply, int millis) {
        for (int i = 0; i < millis / STEP_MILLIS && reply.value == null; i++)
            step();
        return reply.value;
    }

    /** Lets the given time pass: the main looper runs what falls due, Android's part acts. */
    public void pump(int millis) {
        for (int i = 0; i < millis / STEP_MILLIS; i++)
            step();
    }

    /** Pumps until a call with this prefix has come from Java, for at most the given time. */
    public boolean awaitCall(String prefix, int millis) {
        for (int i = 0; i < millis / STEP_MILLIS; i++) {
            for (String call : fromJava)
                if (call.startsWith(prefix))
                    return true;
            step();
        }
        return false;
    }

    private void step() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        ShadowActivity.IntentForResult asked = mainScreen == null ? null
                : shadowOf(mainScreen.get()).getNextStartedActivityForResult();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (asked != null && VPN_CONFIRM.equals(asked.intent.getComponent())) {
            output.accept("the user allows the VPN");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(mainScreen.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        } else if (started != null && new ComponentName(app, ProxyBillingActivity.class).equals(started.getComponent())) {
            output.accept("Android starts the billing library's ProxyBillingActivity");
            billingProxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup();
        } else if (started != null && PlayStore.PURCHASE_SCREEN.equals(started.getAction()) && billingProxy != null) {
            output.accept("the Play Store shows its purchase screen: " + store.show(started));
            output.accept("the user leaves it unpaid");
            ShadowActivity proxy = shadowOf(billingProxy.get());
            proxy.callOnActivityResult(proxy.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, PlayStore.leftUnpaid());
            billingProxy = null;
        } else if (started != null) {
            output.accept("Android starts an activity for " + started.getAction());
        }
        if (shadowOf(app).getBoundServiceConnections().size() > shownBindings) {
            shownBindings++;
            output.accept("the billing library binds the Play Store's billing service");
        }
        if (updates.isImmediateFlowVisible() && !shownUpdateScreen) {
            output.accept("the Play Store shows its update screen; the user's answer: " + updateAnswer);
            int result = Activity.RESULT_CANCELED;
            if (updateAnswer.equals("cancel")) {
                updates.userRejectsUpdate();
            } else {
                updates.userAcceptsUpdate();
                result = Activity.RESULT_OK;
                if (updateAnswer.equals("fail")) {
                    updates.downloadFails();
                    result = ActivityResult.RESULT_IN_APP_UPDATE_FAILED;
                }
            }
            shadowOf(mainScreen.get()).callOnActivityResult(RC_APP_UPDATE, result, null);
        }
        shownUpdateScreen = updates.isImmediateFlowVisible();
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            output.accept("toast: " + ShadowToast.getTextOfLatestToast());
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SwooshVpnService.class.getName().equals(started.getComponent().getClassName())) {
                output.accept("Android starts SwooshVpnService");
                service = Robolectric.buildService(SwooshVpnService.class, started).create().startCommand(0, 1);
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            output.accept("Android destroys SwooshVpnService");
            ServiceController<SwooshVpnService> stopped = service;
            service = null;
            stopped.destroy();
        }
        while (node != null && shownNodePackets < node.received.size()) {
            String packet = node.received.get(shownNodePackets++);
            output.accept("node gets " + packet.length() / 2 + " bytes: " + packet);
        }
        ShadowVpnBuilder tunnel = ShadowVpnBuilder.established;
        if (tunnel != shownTunnel) {
            shownTunnel = tunnel;
            output.accept("tunnel established: " + tunnel);
        }
        byte[] packet;
        while (tunnel != null && (packet = tunnel.tun.poll()) != null)
            output.accept("tun gets " + packet.length + " bytes: " + hex(packet));
    }

    public void startNode(int port, String user, String password, String ip, String dns1, String dns2, int seconds) throws IOException {
        if (node != null)
            node.close();
        node = new VpnNode(port, user, password, ip, dns1, dns2, seconds);
        shownNodePackets = 0;
        output.accept("node listening on 127.0.0.1:" + node.getPort());
    }

    /** A packet that an app on the device sends into the tunnel. */
    public void injectPacket(byte[] packet) throws IOException {
        ShadowVpnBuilder.established.tun.inject(packet);
    }

    public void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The user presses the action button of the service's foreground notification. */
    public void pressNotificationDisconnect() throws PendingIntent.CanceledException {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
    }

    /** The user sets the clock: Android broadcasts TIME_SET. */
    public void setClock() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    }

    /** Android kills the process and restarts the sticky service, with no main screen. */
    public void restartService() {
        if (mainScreen != null)
            mainScreen.pause().stop().destroy();
        mainScreen = null;
        output.accept("Android restarts SwooshVpnService");
        service = Robolectric.buildService(SwooshVpnService.class).create().startCommand(0, 2);
    }

    public void stop() throws IOException {
        if (node != null)
            node.close();
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    public static byte[] unhex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    public class Reply implements MethodChannel.Result {
        private final String method;
        public volatile String value;

        Reply(String method) {
            this.method = method;
        }

        private void done(String value) {
            this.value = value;
            output.accept("result " + method + ": " + value);
        }

        @Override
        public void success(Object result) {
            done("success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            done("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            done("notImplemented");
        }
    }
}
