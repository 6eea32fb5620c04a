/*
 * Relays packets between the VPN interface's file descriptor and the rest of the program. run
 * opens read and write channels on that descriptor and starts a WriteVpnThread that drains
 * networkToDeviceQueue into the write channel. It then reads packets and passes the ones
 * checkProtoValid accepts to NativeCall.JNIReadPacket. The static counters are shared across
 * instances: the reader adds to one and the writer to the other. When the read loop ends, both
 * channels are closed and the writer is interrupted.
 */
package com.valratia.main.VPNController.NetworkThreads;

import android.util.Log;

import com.valratia.main.NativeCall;
import com.valratia.main.SwooshVpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;

public class ReadWriteVpnThread implements Runnable
{
    private final String TAG = "ReadWriteVpnThread";

    // Total bytes written to the vpn
    public static int bytesWrittenToVpn = 0;
    // Total bytes read from the vpn
    public static int bytesReadFromVpn = 0;
    private FileDescriptor vpnFileDescriptor;
    private BlockingQueue<ByteBuffer> networkToDeviceQueue;

    public ReadWriteVpnThread(FileDescriptor vpnFileDescriptor, BlockingQueue<ByteBuffer> networkToDeviceQueue)
    {
        this.vpnFileDescriptor = vpnFileDescriptor;
        this.networkToDeviceQueue = networkToDeviceQueue;
    }

    //ipv4, 4 byte, big endian(network endian is big endian)
    private long readInt(byte[] bytes, int offset) {
        // Widening the first byte to long before the shift keeps values above 0x7FFFFFFF positive,
        // so bytes C0 A8 00 01 give 3232235521 rather than a negative int.
        return ((long) (bytes[offset] &0xFF)) << 24
            | (bytes[offset + 1] &0xFF) << 16
            | (bytes[offset + 2] &0xFF) << 8
            | (bytes[offset + 3] &0xFF);
    }

    //ipv4, 2 byte, big endian(network endian is big endian)
    private long readShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8
            | (bytes[offset + 1] & 0xFF);
    }
    //8 byte, the 4 bytes at offset + 4 form the high half
    private long readLong(byte[] bytes, int offset) {
        return readInt(bytes, offset + 4) << 32
            | readInt(bytes, offset);
    }

    //The higher 4 bits of the first byte represent the version number
    private byte readHi4Bit(byte[] bytes, int offset)  {
        return (byte) ((bytes[offset] &0xF0) >> 4);
    }


    /**
     * Dispatches on width, and unsupported counts such as 3 return 0; a count of 1 returns the raw
     * signed byte, so 0xFF gives -1.
     */
    private long readNumber(byte[] bytes, int offset, int count)   {
        long result = 0;
        switch (count) {
            case 1:
                result = bytes[offset];
                break;
            case 2:
                result = readShort(bytes, offset);
                break;
            case 4:
                result = readInt(bytes, offset);
                break;
            case 8:
                result = readLong(bytes, offset);
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Accepts only IPv4 packets whose byte 9 names ICMP (1), TCP (6) or UDP (17) and whose source
     * (bytes 12-15) and destination (16-19) addresses are nonzero and differ; null, empty and IPv6
     * input all return false.
     */
    private boolean checkProtoValid(byte[] fullPacketBuffer) {
        if (fullPacketBuffer==null||fullPacketBuffer.length==0) {

            return false;

        }

        byte version = readHi4Bit(fullPacketBuffer, 0);
        if (version==4) {
            byte proto = fullPacketBuffer[9];

            if (proto==1 || proto==6 || proto==17) {
                long src = readNumber(fullPacketBuffer, 12, 4);
                long dst = readNumber(fullPacketBuffer, 16, 4);
                return src!=0 && dst!=0 && src!=dst;
            }

        }
        else if (version==6) {

            // Offsets 8 and 24 are where the IPv6 source and destination addresses start, each
            // read as two 8-byte halves.
            long src0 = readNumber(fullPacketBuffer, 8, 8);
            long src1 = readNumber(fullPacketBuffer, 16, 8);
            long dst0 = readNumber(fullPacketBuffer, 24, 8);
            long dst1 = readNumber(fullPacketBuffer, 32, 8);

            // IPv6 packets are never accepted; the comparison result is unused
            if ( (src0!=0||src1!=0) && (dst0!=0&& dst1!=0)) {
                int order = src0 < dst0 ? -1 : src0 == dst0 ? 0 : 1;
            }
        }

        return false;
    }
    @Override public void run()
    {
        FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
        FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();

        // Start a new thread to write packets to the vpn
        // fileChannel
        Thread writeThread = new Thread(new WriteVpnThread(vpnOutput, this.networkToDeviceQueue));
        writeThread.start();

        //Read data from vpn

        try
        {
            // The buffer is reused for every read; clear resets position and limit so each read
            // starts at index 0, which the header offsets in checkProtoValid rely on.
            ByteBuffer bufferToReceive = ByteBuffer.allocate(2048);
            // Thread.interrupted also clears the interrupt flag; interrupting this thread ends the
            // loop before the next read.
            while(!Thread.interrupted())
            {
                ((Buffer) bufferToReceive).clear();
                int readBytes = vpnInput.read(bufferToReceive);
                if (readBytes > 0) {
                    bytesReadFromVpn += readBytes;
                    try {
                        // Exceptions from filtering or the native call are logged here so one bad
                        // packet does not end the loop.
                        if (checkProtoValid(bufferToReceive.array())) {
                            NativeCall.JNIReadPacket(bufferToReceive.array(), readBytes, 2, 0L);
                        }
                    } catch (Exception e) {
                        Log.e("Error", "error", e);
                    }
                }


            }
        }
        catch (IOException e)
        {
            Log.e(TAG,e.toString(),e);
        }
        finally
        {
            // Runs however the loop exits, so both channels are closed on the IOException path as
            // well as after an interrupt.
            SwooshVpnService.closeResources(vpnInput,vpnOutput);
            // ends the writer too
            writeThread.interrupt();
        }
    }


    //Writes the buffers taken from the queue to the vpn
    class WriteVpnThread implements Runnable
    {

        FileChannel vpnOutput;
        private BlockingQueue<ByteBuffer> networkToDeviceQueue;

        WriteVpnThread(FileChannel vpnOutput, BlockingQueue<ByteBuffer> networkToDeviceQueue)
        {
            this.vpnOutput = vpnOutput;
            this.networkToDeviceQueue = networkToDeviceQueue;
        }

        @Override public void run()
        {
            ByteBuffer bufferFromNetwork;

            // The loop ends when the reader interrupts this thread; any other exception is logged
            // and the next buffer is taken.
            while (true)
            {
                try
                {
                    // Blocks until a buffer is queued; an interrupt while waiting lands in the
                    // InterruptedException handler and ends the thread.
                    bufferFromNetwork = networkToDeviceQueue.take();
                    // A single write may take only part of the buffer, so it repeats until nothing
                    // remains.
                    while (bufferFromNetwork.hasRemaining())
                    {
                        int bytesWritten = vpnOutput.write(bufferFromNetwork);
                        if (bytesWritten>0) {
                            bytesWrittenToVpn += bytesWritten;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    return;
                }
                catch (Exception e)
                {
                    // Remaining bytes of the failed buffer are dropped when the loop takes the
                    // next one.
                    Log.e(TAG, "WriteVpnThread fail", e);
                }
            }
        }
    }
}
