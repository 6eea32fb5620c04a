/*
 * Stops the native side and then the VPN each time this receiver fires. An exception from either
 * step is logged, not rethrown.
 */
package com.valratia.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeChangeBroadcastReceiver extends BroadcastReceiver {

    public static final String KEY_NOTIFICATION_DISCONNECT = "KEY_NOTIFICATION_DISCONNECT";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Runs before disconnectVPN, so the native side is stopped before the interface is
            // closed.
            NativeCall.JNIStop();
            SwooshVpnService.disconnectVPN();
        }
        catch (Exception e) {
            Log.e("error","dis",e);
        }
        Log.e("eror","eee time set");
    }
}
