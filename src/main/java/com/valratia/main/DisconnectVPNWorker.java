/*
 * WorkManager job that stops the native side first and then disconnects the VPN service. It logs
 * any exception and returns success in every case, so WorkManager does not retry it.
 */
package com.valratia.main;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DisconnectVPNWorker extends Worker {

    public static String WORKER_REQUEST_TAG = "WORKER_REQUEST_TAG";

    public static int remainingTime;

    public DisconnectVPNWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @Override
    public Result doWork() {
        try {
            NativeCall.JNIStop();
            SwooshVpnService.disconnectVPN();
        } catch (Exception e) {
            Log.e("error", "dis", e);
        }
        return Result.success();
    }
}
