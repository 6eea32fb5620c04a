// Host's part (Android's, which Robolectric lacks): VpnService.Builder as Android's would behave.
// Installed packages pass the app lists, others throw NameNotFoundException; once the user allowed
// the VPN, establish() hands out a Tun that the host can put packets into and read packets from.
package com.valratia.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder whose tunnel was established last. */
    public static volatile ShadowVpnBuilder established;

    @RealObject
    VpnService.Builder realBuilder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    public int mtu;
    public Tun tun;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        checkInstalled(packageName);
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        checkInstalled(packageName);
        disallowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android's answer when the app has not been prepared, or another VPN app revoked it
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        tun = new Tun();
        established = this;
        return tun.descriptor();
    }

    private static void checkInstalled(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    }

    @Override
    public String toString() {
        return "address " + addresses + " dns " + dnsServers + " routes " + routes + " mtu " + mtu
                + " allowed " + allowed + " disallowed " + disallowed;
    }
}
