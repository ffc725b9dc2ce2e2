/*
 * Keeps two separate lists of SMB hosts. The first holds hosts that a background thread finds by
 * browsing every workgroup once per interval. The second holds hosts the user added, stored as
 * newline-separated paths in SharedPreferences and read again on each call. After each round the
 * thread compares what it found with the current list and posts removals and then additions
 * through DeviceListeners. getDevices returns only the scanned hosts. The preference methods need
 * either the running application instance or a context already stored by start().
 */
package smb;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import com.velderex.receiver.app.VeldeRexAppImpl;

import dlna.DeviceListeners;
import dlna.DlnaDeviceManager;
import jcifs.UniAddress;
import jcifs.smb.SmbFile;

/**
 * The SMB hosts the browser offers: hosts found on the network (the workgroups' server lists,
 * read through jcifs) and hosts the user added, which are kept in the app's preferences.
 * Listeners are told on the main thread.
 */
public class DeviceRegistry {
    private static final String TAG = "DeviceRegistry";
    private static final String PREFS = "smb_devices";
    private static final String KEY_CUSTOM = "custom";
    private static final long SCAN_INTERVAL_MS = 60000;

    public interface DeviceRegistryListener extends DeviceListeners.Listener<SmbDevice> {
    }

    /**
     * This list has its own lock, not the class lock, because scan() runs on the scan thread
     * without holding the class lock.
     */
    private static final ArrayList<SmbDevice> devices = new ArrayList<SmbDevice>();
    private static final DeviceListeners<SmbDevice> listeners = new DeviceListeners<SmbDevice>();
    /**
     * Each call to start() replaces this context, even when a scan is already running, and prefs()
     * falls back to it.
     */
    private static Context context;
    private static Thread scanThread;

    /** Starts looking for hosts on the network, again every minute until stop(). */
    public static synchronized void start(Context ctx) {
        context = ctx.getApplicationContext();
        if (scanThread != null) {
            return;
        }
        // The broadcast address must be set before scan() makes its first jcifs name lookup.
        SmbFolder.configure();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while this thread is still the registered one. After stop(),
                // or after stop() and a new start(), an old thread exits instead of scanning
                // alongside the new one.
                while (scanThread == Thread.currentThread()) {
                    scan();
                    try {
                        Thread.sleep(SCAN_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "SmbScan");
        // As a daemon thread, the scanner does not keep the process alive.
        thread.setDaemon(true);
        scanThread = thread;
        thread.start();
    }

    public static synchronized void stop() {
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        // The snapshot is taken before clearing so that each dropped host can be reported as
        // removed, with the posting done outside the lock.
        final SmbDevice[] gone = getDevices();
        synchronized (devices) {
            devices.clear();
        }
        for (SmbDevice device : gone) {
            listeners.post(device, false);
        }
    }

    /** One round: every server of every workgroup the network's browse service lists. */
    private static void scan() {
        ArrayList<SmbDevice> found = new ArrayList<SmbDevice>();
        try {
            SmbFile[] domains = new SmbFile("smb://").listFiles();
            for (SmbFile domain : domains) {
                try {
                    for (SmbFile server : domain.listFiles()) {
                        String host = server.getServer();
                        if (host == null || host.length() == 0) {
                            continue;
                        }
                        String source = null;
                        try {
                            // If the lookup fails, source stays null and the host is still listed.
                            source = DlnaDeviceManager.findLocationForHost(
                                    UniAddress.getByName(host).getHostAddress());
                        } catch (Throwable e) {
                        }
                        // Scanned hosts are not removable. Because equals compares that flag, a
                        // scanned host never matches a user-added host with the same path.
                        SmbDevice device = new SmbDevice(host, source, false);
                        // The same host seen in two workgroups is kept once, with paths compared
                        // without case.
                        if (!found.contains(device)) {
                            found.add(device);
                        }
                    }
                } catch (Throwable e) {
                    // The hosts of this workgroup are missing from found, so any that were listed
                    // are reported as removed this round.
                    Log.d(TAG, "cannot list " + domain + ": " + e);
                }
            }
        } catch (Throwable e) {
            // No browse service answered; the hosts already known stay listed.
            Log.d(TAG, "scan: " + e);
            return;
        }
        // Example: with devices [a, b] and found [b, c], removed is [a], added is [c], and the
        // list becomes [b, c].
        ArrayList<SmbDevice> added = new ArrayList<SmbDevice>();
        ArrayList<SmbDevice> removed = new ArrayList<SmbDevice>();
        synchronized (devices) {
            for (SmbDevice device : devices) {
                if (!found.contains(device)) {
                    removed.add(device);
                }
            }
            for (SmbDevice device : found) {
                if (!devices.contains(device)) {
                    added.add(device);
                }
            }
            // Hosts still present keep their existing objects, because equals ignores source, so
            // their source is not refreshed while they stay listed.
            devices.removeAll(removed);
            devices.addAll(added);
        }
        // Removals are posted before additions, and both are posted outside the lock.
        for (SmbDevice device : removed) {
            listeners.post(device, false);
        }
        for (SmbDevice device : added) {
            listeners.post(device, true);
        }
    }

    public static SmbDevice[] getDevices() {
        synchronized (devices) {
            // The copy lets callers iterate without holding the lock.
            return devices.toArray(new SmbDevice[devices.size()]);
        }
    }

    public static synchronized SmbDevice[] getCustomDevices() {
        ArrayList<SmbDevice> custom = loadCustomDevices();
        return custom.toArray(new SmbDevice[custom.size()]);
    }

    /** Adds a host the user typed ("host" or "host/share/..."), or returns the one already added. */
    public static synchronized SmbDevice addCustomDevice(String path) {
        ArrayList<SmbDevice> custom = loadCustomDevices();
        // The lookup ignores case, so "NAS/Music" returns an entry stored as "nas/music" with its
        // stored spelling.
        SmbDevice device = new SmbDevice(path, null, true);
        int index = custom.indexOf(device);
        if (index >= 0) {
            return custom.get(index);
        }
        custom.add(device);
        saveCustomDevices(custom);
        return device;
    }

    public static synchronized void removeCustomDevice(String path) {
        ArrayList<SmbDevice> custom = loadCustomDevices();
        // The preferences are rewritten only when a case-insensitive match was actually removed.
        if (custom.remove(new SmbDevice(path, null, true))) {
            saveCustomDevices(custom);
        }
    }

    public static void addListener(DeviceRegistryListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DeviceRegistryListener listener) {
        listeners.remove(listener);
    }

    private static SharedPreferences prefs() {
        // The running application first: a context kept from an earlier start may be stale.
        Context ctx = VeldeRexAppImpl.getInstance() != null ? VeldeRexAppImpl.getInstance() : context;
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ArrayList<SmbDevice> loadCustomDevices() {
        ArrayList<SmbDevice> custom = new ArrayList<SmbDevice>();
        String stored = prefs().getString(KEY_CUSTOM, "");
        // An empty stored value splits into one empty path, which is skipped.
        for (String path : stored.split("\n")) {
            if (path.length() > 0) {
                custom.add(new SmbDevice(path, null, true));
            }
        }
        return custom;
    }

    private static void saveCustomDevices(ArrayList<SmbDevice> custom) {
        ArrayList<String> paths = new ArrayList<String>();
        for (SmbDevice device : custom) {
            paths.add(device.getPath());
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // loadCustomDevices() already sees the change.
        prefs().edit().putString(KEY_CUSTOM, TextUtils.join("\n", paths)).apply();
    }
}
