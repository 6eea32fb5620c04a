package com.valratia.main.Util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class UtilSystem {

    /**
     * The distribution channel, read from the application's CHANNEL meta-data in the manifest.
     * Null when it can't be read.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UtilSystem", "getChannel", e);
            return null;
        }
    }
}
