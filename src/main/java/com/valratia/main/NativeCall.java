/*
 * Declares the static JNI entry points of the native library that the static block loads when the
 * class first initialises. If that library is missing, the first use throws UnsatisfiedLinkError.
 */
package com.valratia.main;

public class NativeCall {
    public static native void initNative(Object main);

    public static native void JNIStart(String user, String password, String mid, String data, String ip, int port, int disableUDP, int disableTCP, String clientInfo);

    public static native void onUIRequest(String requestContent);

    public static native void JNIReadPacket(byte[] packet, int length, int kind, long value);

    public static native int JNIOnTimer(long value);

    public static native void JNIStop();

    public static native String JNIGetLangText(String key);

    static {
        System.loadLibrary("juechen_vpn");
    }
}
