package net;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * One receiver's mDNS (jmDNS) announcement to the group of receiver.mdns.address (default
 * 224.0.0.251); a group that is no multicast address (127.0.0.1 in runs and tests) leaves it off.
 * The announcement is kept and closed under the owner's lock.
 */
public class MdnsAnnouncer {
    private final String tag;
    private final Object lock;
    private JmDNS jmdns;

    public MdnsAnnouncer(String tag, Object lock) {
        this.tag = tag;
        this.lock = lock;
    }

    /** Whether the group is a multicast one (then set as net.mdns.ipv4); logs it off otherwise. */
    public boolean enabled() throws IOException {
        // jmDNS reads the multicast group from net.mdns.ipv4 when its classes load
        String group = System.getProperty("receiver.mdns.address", "224.0.0.251");
        if (!InetAddress.getByName(group).isMulticastAddress()) {
            Log.i(tag, "mDNS announcement off: " + group + " is no multicast group");
            return false;
        }
        System.setProperty("net.mdns.ipv4", group);
        return true;
    }

    /** Registers the service on the address; kept only while keep (asked under the lock) says so. */
    public void register(InetAddress address, String hostName, ServiceInfo info, BooleanSupplier keep)
            throws IOException {
        JmDNS mdns = JmDNS.create(address, hostName.replaceAll("[^A-Za-z0-9-]", "-"));
        mdns.registerService(info);
        synchronized (lock) {
            if (keep.getAsBoolean()) {
                jmdns = mdns;
                mdns = null;
            }
        }
        if (mdns != null) {
            mdns.close();
        }
    }

    /** The kept announcement, or null. */
    public JmDNS get() {
        synchronized (lock) {
            return jmdns;
        }
    }

    /** Unregisters and closes the kept announcement on a thread of that name. */
    public void close(String threadName) {
        final JmDNS mdns;
        synchronized (lock) {
            mdns = jmdns;
            jmdns = null;
        }
        if (mdns != null) {
            new Thread(() -> {
                try {
                    mdns.unregisterAllServices();
                    mdns.close();
                } catch (Throwable e) {
                    Log.e(tag, "mDNS close", e);
                }
            }, threadName).start();
        }
    }
}
