/*
 * Gson-mapped holder for the list of split-tunneling app entries found under the
 * "split_tunneling_apps" JSON key; the list stays null when the key is absent.
 */
package com.valratia.main;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppModel {

    @SerializedName("split_tunneling_apps")
    @Expose
    private List<SplitTunnelingApp> splitTunnelingApps = null;

    public List<SplitTunnelingApp> getSplitTunnelingApps() {
        return splitTunnelingApps;
    }

    public void setSplitTunnelingApps(List<SplitTunnelingApp> splitTunnelingApps) {
        this.splitTunnelingApps = splitTunnelingApps;
    }

}
