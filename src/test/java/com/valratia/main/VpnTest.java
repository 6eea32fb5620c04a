/*
 * Runs whole VPN sessions against a local node that Host starts. Dart's ConnectEvent leads to the
 * VPN consent, the service, the login to the node and a tun built through ShadowVpnBuilder;
 * packets injected into the tun are then checked at the node and on the way back. Sessions end
 * through DisconnectEvent, the notification button, a clock change, the node's session time or a
 * refused login. Tests read the state Dart sees through checkVpnState and the calls Java makes
 * back. @After interrupts the network thread and stops the native side, the service and the node,
 * so each test starts with no session.
 */
package com.valratia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valratia.host.Host;
import com.valratia.host.ShadowVpnBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private static final String NO_APPS = "{\"split_tunneling_apps\":[]}";
    // 10.8.0.2 -> 8.8.8.8, ICMP echo request, and the reply the node sends back
    private static final String ECHO = "450000241234000040014e8c0a0800020808080808003a560001000170696e67706f6e67";
    private static final String ECHO_REPLY = "450000241234000040014e8c080808080a080002000042560001000170696e67706f6e67";

    private final List<String> printed = new CopyOnWriteArrayList<>();
    private Host host;

    @Before
    public void startApp() throws IOException {
        host = new Host(printed::add);
        host.startMainScreen();
        // Port 0 lets the OS choose the node's port; the last argument is the session length in
        // seconds, which the expiry tests set to 600 and 1.
        host.startNode(0, "alice", "secret", "10.8.0.2", "1.1.1.1", "9.9.9.9", 0);
    }

    @After
    public void stopApp() throws IOException {
        // Pumping first lets pending main-looper work finish before the threads and the service
        // are stopped.
        host.pump(300);
        if (MainActivity.networkThread != null)
            MainActivity.networkThread.interrupt();
        NativeCall.JNIStop();
        SwooshVpnService.disconnectVPN();
        host.stop();
    }

    /**
     * Every argument ConnectEvent reads is set; only the password and the port vary, so a refused
     * login and an unreachable node can both be tried.
     */
    private Host.Reply connect(String apps, String password, int port) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("apps", apps);
        arguments.put("node_ip", "127.0.0.1");
        arguments.put("node_port", port);
        arguments.put("username", "alice");
        arguments.put("password", password);
        arguments.put("pMid", "mid-1");
        arguments.put("connect_data", "data-1");
        arguments.put("debug_info", "info");
        arguments.put("disable_udp", 0);
        arguments.put("disable_tcp", 0);
        return host.call("ConnectEvent", arguments);
    }

    private void connected(String apps) {
        // The reply comes back before the session is up, so OnConnected is awaited separately
        // afterwards.
        assertEquals("success 85", host.await(connect(apps, "secret", host.node.getPort()), 3000));
        assertTrue(host.awaitCall("OnConnected", 5000));
        host.pump(200);
    }

    private String vpnState() {
        return host.await(host.call("checkVpnState", null), 1000);
    }

    private boolean disconnected() {
        boolean told = host.awaitCall("OnDisconnected 0", 5000);
        host.pump(500);
        // All three must hold: Dart was told OnDisconnected 0, Host destroyed the service after it
        // stopped itself, and checkVpnState answers 0.
        return told && host.service == null && vpnState().equals("success 0");
    }

    @Test
    public void connectEventBuildsTheTunnelWithTheNodesSettings() {
        connected(NO_APPS);

        SharedPreferenceUtil settings = SharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("127.0.0.1 alice secret mid-1 data-1 " + host.node.getPort(), settings.getString(SharedPreferenceUtil.SERVER) + " "
                + settings.getString(SharedPreferenceUtil.USER) + " " + settings.getString(SharedPreferenceUtil.PASSWORD) + " "
                + settings.getString(SharedPreferenceUtil.MID) + " " + settings.getString(SharedPreferenceUtil.DATA) + " "
                + settings.getInt(SharedPreferenceUtil.PORT));
        // ShadowVpnBuilder renders what the service passed to the builder. With no split apps, the
        // app's own package is disallowed, so its traffic stays outside the tunnel.
        assertEquals("address [10.8.0.2/32] dns [1.1.1.1, 9.9.9.9] routes [0.0.0.0/0] mtu 1499 allowed [] disallowed [com.valratia.main]",
                ShadowVpnBuilder.established.toString());
        assertEquals("success 1", vpnState());
        // The first speed report is expected before anything is sent, with both directions at
        // zero.
        assertTrue(host.awaitCall("networkSpeed {\"traffic_down\":\"0.00 KB\\/s\",\"traffic_up\":\"0.00 KB\\/s\"}", 2000));
    }

    @Test
    public void splitTunnellingAllowsOnlyTheListedApps() {
        host.installApp("com.example.browser");
        connected("{\"split_tunneling_apps\":[{\"app_name\":\"com.example.browser\"}]}");

        // Listing an app switches the tunnel to allow-only: that app is allowed and nothing, not
        // even this package, is disallowed. installApp comes first because Android's builder
        // rejects packages that aren't installed.
        assertEquals(Arrays.asList("com.example.browser"), ShadowVpnBuilder.established.allowed);
        assertEquals(Arrays.asList(), ShadowVpnBuilder.established.disallowed);
    }

    @Test
    public void tunnelTrafficGoesThroughTheNodeAndIsCounted() throws IOException {
        connected(NO_APPS);

        // The 36-byte echo request goes through the node. The node's reply is written back to the
        // tun, and Host prints it as it polls.
        host.injectPacket(Host.unhex(ECHO));

        host.pump(2500);
        assertTrue(printed.contains("tun gets 36 bytes: " + ECHO_REPLY));
        // One 36-byte packet each way is expected to show as 0.04 KB/s in both directions of the
        // speed report.
        assertTrue(host.fromJava.stream().anyMatch(call -> call.startsWith("networkSpeed {\"traffic_down\":\"0.04 KB\\/s\"")));
        assertTrue(host.fromJava.stream().anyMatch(call -> call.endsWith("\"traffic_up\":\"0.04 KB\\/s\"}")));
    }

    @Test
    public void onlyIpv4IcmpTcpUdpWithDistinctNonzeroAddressesReachTheNode() throws IOException {
        connected(NO_APPS);
        // Each variant edits the hex text. Characters 18–19 are the IPv4 protocol byte (06 TCP, 11
        // UDP, 02 IGMP), 24–31 the source address and 32–39 the destination address.
        String tcp = ECHO.substring(0, 18) + "06" + ECHO.substring(20);
        String udp = ECHO.substring(0, 18) + "11" + ECHO.substring(20);
        String igmp = ECHO.substring(0, 18) + "02" + ECHO.substring(20);
        String zeroSource = ECHO.substring(0, 24) + "00000000" + ECHO.substring(32);
        String zeroDestination = ECHO.substring(0, 32) + "00000000" + ECHO.substring(40);
        // sameAddresses copies the source address into the destination field; ipv6 sets the
        // version nibble to 6 and appends eight zero bytes.
        String sameAddresses = ECHO.substring(0, 32) + "0a080002" + ECHO.substring(40);
        String ipv6 = "6" + ECHO.substring(1) + "0000000000000000";

        // The rejected packets go first, so the expected list shows both that they were dropped
        // and that the accepted ones kept their order.
        for (String packet : new String[]{igmp, zeroSource, zeroDestination, sameAddresses, ipv6, tcp, udp, ECHO})
            host.injectPacket(Host.unhex(packet));
        host.pump(1000);

        assertEquals(Arrays.asList(tcp, udp, ECHO), host.node.received);
    }

    @Test
    public void missingArgumentIsUnavailable() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("apps", NO_APPS);
        arguments.put("node_ip", "127.0.0.1");

        // Only apps and node_ip are given, and the reply is an UNAVAILABLE error instead of a
        // connection attempt.
        assertEquals("error UNAVAILABLE invalid parameter.", host.await(host.call("ConnectEvent", arguments), 2000));
    }

    @Test
    public void refusedLoginOrUnreachableNodeDisconnectsWithACode() throws IOException {
        // A wrong password must end in some OnDisconnected code, just not 0.
        connect(NO_APPS, "wrong", host.node.getPort());
        assertTrue(host.awaitCall("OnDisconnected ", 3000));
        assertNotEquals("OnDisconnected 0", host.fromJava.get(host.fromJava.size() - 1));

        int closedPort;
        // Binding port 0 and then closing the socket yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Cleared so that the last call checked belongs to the second attempt.
        host.fromJava.clear();
        connect(NO_APPS, "secret", closedPort);
        assertTrue(host.awaitCall("OnDisconnected ", 3000));
        assertNotEquals("OnDisconnected 0", host.fromJava.get(host.fromJava.size() - 1));
        assertEquals("success 0", vpnState());
    }

    /** The threads alive now that write packets to a tun. */
    private static long tunWriters() {
        // Matches any stack frame from ReadWriteVpnThread's WriteVpnThread inner class and counts
        // threads, not frames.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().endsWith("ReadWriteVpnThread$WriteVpnThread"))).count();
    }

    @Test
    public void disconnectEventStopsEverythingAndCancelsTheExpiry() throws Exception {
        // A 600-second session schedules an expiry far beyond the test's length, so only a
        // disconnect can cancel it.
        host.startNode(0, "alice", "secret", "10.8.0.2", "1.1.1.1", "9.9.9.9", 600);
        // Counted before connecting, so that writer threads left over from earlier tests don't
        // count against this one.
        long writersBefore = tunWriters();
        connected(NO_APPS);

        host.call("DisconnectEvent", null);

        assertTrue(disconnected());
        assertTrue(tunWriters() <= writersBefore);
        List<WorkInfo> expiry = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(DisconnectVPNWorker.WORKER_REQUEST_TAG).get();
        // At least one expiry work must be CANCELLED, and none may still be enqueued or running.
        assertTrue(expiry.stream().anyMatch(work -> work.getState() == WorkInfo.State.CANCELLED));
        assertTrue(expiry.stream().allMatch(work -> work.getState().isFinished()));
        host.fromJava.clear();
        // After clearing, 1.5 seconds of pumping must bring no further call to Dart.
        host.pump(1500);
        assertTrue(host.fromJava.isEmpty());
    }

    @Test
    public void sessionExpiresAfterTheSecondsTheNodeReports() throws IOException {
        host.startNode(0, "alice", "secret", "10.8.0.2", "1.1.1.1", "9.9.9.9", 1);
        connected(NO_APPS);

        // remainingTime takes the node's 1 second; disconnected then waits up to 5 seconds for the
        // expiry to end the session.
        assertEquals(1, DisconnectVPNWorker.remainingTime);
        assertTrue(disconnected());
    }

    @Test
    public void notificationButtonDisconnectsButNotFromTheReceiverItself() throws Exception {
        connected(NO_APPS);
        Intent fromReceiver = new Intent("key_notification_click").putExtra(NotifyUtil.isFromReceiverKey, true);
        // An intent flagged as coming from the receiver itself is ignored, so the VPN stays up.
        new NotificationClickReceiver().onReceive(RuntimeEnvironment.getApplication(), fromReceiver);
        host.pump(300);
        assertEquals("success 1", vpnState());

        // This sends the PendingIntent of the first action on the service's last foreground
        // notification.
        host.pressNotificationDisconnect();

        assertTrue(disconnected());
    }

    @Test
    public void serviceWithoutTheVpnPermissionStopsItself() {
        // the main screen runs, and the user never allowed the VPN or another VPN app revoked it
        ServiceController<SwooshVpnService> service = Robolectric.buildService(SwooshVpnService.class).create();

        // Host's constructor made prepare return a consent dialog, so the service finds no
        // permission and stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("success 0", vpnState());
    }

    @Test
    public void clockChangeDisconnects() {
        connected(NO_APPS);

        // ACTION_TIME_CHANGED is broadcast; within half a second the state must read 0 and Host
        // must have destroyed the service.
        host.setClock();

        host.pump(500);
        assertEquals("success 0", vpnState());
        assertTrue(host.service == null);
    }

    @Test
    public void restartedServiceBuildsTheTunnelWithoutTheMainScreen() {
        connected(NO_APPS);
        // The established builder and the static address and DNS values are wiped, so the rebuilt
        // tunnel can only come from settings the service reads on its own.
        ShadowVpnBuilder.established = null;
        SwooshVpnService.VPN_ADDRESS = SwooshVpnService.VPN_DNS1 = SwooshVpnService.VPN_DNS2 = null;

        // The main screen is destroyed first, then the service is created and started with start
        // id 2 and a null intent.
        host.restartService();

        host.pump(1000);
        assertEquals("address [10.8.0.2/32] dns [1.1.1.1, 9.9.9.9] routes [0.0.0.0/0] mtu 1499 allowed [] disallowed [com.valratia.main]",
                ShadowVpnBuilder.established.toString());
        assertTrue(SwooshVpnService.isVPNConnected());
    }
}
