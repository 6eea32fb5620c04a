// Stand-in for the VPN node server that the native core (stubs/native) logs in to: a loopback
// server. It accepts the one user and password it was given, answers the login with the tunnel's
// address, DNS servers and seconds of service left, then answers IPv4 ICMP echo requests among
// the relayed packets and drops the rest. Frames: a 2-byte big-endian length and a payload.
package com.valratia.host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnNode implements Closeable {
    private final ServerSocket server;
    private final String user, password, answer;
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    /** The packets relayed to the node, each as hex. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public VpnNode(int port, String user, String password, String ip, String dns1, String dns2, int seconds) throws IOException {
        this.user = user;
        this.password = password;
        this.answer = "OK " + ip + " " + dns1 + " " + dns2 + " " + seconds;
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "vpn-node");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sessions.add(socket);
                Thread session = new Thread(() -> serve(socket), "vpn-node-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String[] login = new String[6];
            for (int i = 0; i < login.length; i++)
                login[i] = new String(readFrame(in), StandardCharsets.UTF_8);
            boolean accepted = user.equals(login[0]) && password.equals(login[1]);
            writeFrame(out, (accepted ? answer : "NO").getBytes(StandardCharsets.UTF_8));
            while (accepted) {
                byte[] packet = readFrame(in);
                received.add(Host.hex(packet));
                byte[] reply = echoReply(packet);
                if (reply != null)
                    writeFrame(out, reply);
            }
        } catch (IOException e) {
            // the session ended
        } finally {
            sessions.remove(socket);
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return frame;
    }

    private static synchronized void writeFrame(DataOutputStream out, byte[] frame) throws IOException {
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    static byte[] echoReply(byte[] packet) {
        int headerLength = packet.length > 0 ? (packet[0] & 0x0F) * 4 : 0;
        if (packet.length < 28 || (packet[0] & 0xF0) != 0x40 || packet[9] != 1 || packet.length < headerLength + 8
                || packet[headerLength] != 8)
            return null;
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[headerLength] = 0;
        setChecksum(reply, 10, 0, headerLength);
        setChecksum(reply, headerLength + 2, headerLength, reply.length);
        return reply;
    }

    private static void setChecksum(byte[] data, int at, int from, int to) {
        data[at] = 0;
        data[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2)
            sum += (data[i] & 0xFF) << 8 | (i + 1 < to ? data[i + 1] & 0xFF : 0);
        while (sum >> 16 != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sessions)
            socket.close();
    }
}
