/*
 * Holds a local address, a remote address and a datagram channel together.
 */
package com.valratia.main.VPNController.NetworkThreads;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class TunnelDetail {
    InetSocketAddress local;
    InetSocketAddress remote;
    DatagramChannel channel;
}
