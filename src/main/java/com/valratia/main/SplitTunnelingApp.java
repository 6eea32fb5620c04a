/*
 * Gson maps the JSON key app_name onto appName, which the single getter reads back.
 */
package com.valratia.main;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SplitTunnelingApp {

    @SerializedName("app_name")
    @Expose
    private String appName;

    public String getAppName() {
        return appName;
    }
}
