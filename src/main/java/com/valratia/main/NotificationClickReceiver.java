/*
 * Relays a received broadcast as the in-process KEY_NOTIFICATION_DISCONNECT action, which
 * MainActivity's DisconnectReceiver handles by disconnecting.
 */
package com.valratia.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationClickReceiver extends BroadcastReceiver {

    public static final String KEY_NOTIFICATION_DISCONNECT = "KEY_NOTIFICATION_DISCONNECT";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents carrying a true isFromReceiver extra are ignored. Without the extra the value
        // defaults to false, so the intent is relayed.
        if (intent.getBooleanExtra(NotifyUtil.isFromReceiverKey, false))
            return;
        Log.e("eror", "eee");
        Intent it = new Intent();
        it.setAction(KEY_NOTIFICATION_DISCONNECT);

        //app 内通信的话 可以使用一下类型的noti 有更高的安全性不会被别的app接收到
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }
}
