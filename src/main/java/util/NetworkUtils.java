/*
 * Finds an IPv4 address at which this device can be reached by walking the interfaces that are up
 * and not loopback, and returns the first site-local address at once. Otherwise it keeps the first
 * other IPv4 address seen. The loopback address is the last resort, and it is also used when
 * enumeration throws.
 */
package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import logging.Logger2;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The IPv4 address of the first interface that is up and not loopback, preferring a site-local
     * address; the loopback address when there is none.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress fallback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) {
                        continue;
                    }
                    if (addr.isSiteLocalAddress()) {
                        return addr;
                    }
                    if (fallback == null) {
                        fallback = addr;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.warn("NetworkUtils", "getLocalInetAddress", e);
        }
        // Errors are only logged, so the caller always gets an address, never null.
        return fallback != null ? fallback : InetAddress.getLoopbackAddress();
    }
}
