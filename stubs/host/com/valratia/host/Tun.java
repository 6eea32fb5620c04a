// Host's part (Android's, which Robolectric lacks): the tun interface. A connected pair of
// loopback datagram sockets keeps packet boundaries as a tun does: the app reads and writes its
// end through the descriptor, the host injects and reads packets at the other.
package com.valratia.host;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public class Tun {
    private final DatagramChannel appSide;
    private final DatagramChannel hostSide;

    Tun() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        appSide = DatagramChannel.open().bind(loopback);
        hostSide = DatagramChannel.open().bind(loopback);
        appSide.connect(hostSide.getLocalAddress());
        hostSide.connect(appSide.getLocalAddress());
        hostSide.configureBlocking(false);
    }

    ParcelFileDescriptor descriptor() throws IOException {
        try {
            Field field = appSide.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) field.get(appSide);
            return new Descriptor(ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY), fd);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** A packet into the tun, as an app on the device sends it. */
    public void inject(byte[] packet) throws IOException {
        hostSide.write(ByteBuffer.wrap(packet));
    }

    /** The next packet that the VPN wrote to the tun, or null when none is waiting. */
    public byte[] poll() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try {
            int length = hostSide.read(buffer);
            return length <= 0 ? null : Arrays.copyOf(buffer.array(), length);
        } catch (IOException e) {
            return null;
        }
    }

    class Descriptor extends ParcelFileDescriptor {
        private final FileDescriptor fd;

        Descriptor(ParcelFileDescriptor placeholder, FileDescriptor fd) {
            super(placeholder);
            this.fd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() throws IOException {
            appSide.close();
            hostSide.close();
        }
    }
}
