/*
 * Switches the app's network services (receivers, browsers, device announcement and service
 * discovery) on and off, doing each one's open and close work on a single HandlerThread that
 * start() creates lazily. The public start and stop methods flip a per-service flag in the running
 * map under that map's lock, and they post an open or close to the worker only when the flag
 * really changes. The refresh methods post a close-then-open or a settings re-apply, and only for
 * services whose flag is set. Because every hook runs on that one looper in post order, the server
 * fields and the bound map are touched by one thread only. The current local address is kept in
 * lastInetAddress; a keep-alive compares it with the live address and, when they differ, restarts
 * every running service so it reopens on the new one.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumMap;
import java.util.Map;

import logging.Logger2;
import util.NetworkUtils;

/**
 * Runs the receivers (AirPlay, AirTunes, Google Cast, DLNA renderer, DIAL), the browsers (DLNA
 * media servers, SMB) and the device announcement / service discovery on one worker thread. Each
 * one has a running flag; start and stop set it and call that receiver's open/close hook on the
 * worker thread. Refreshes restart (announcement changes) or re-apply settings to running ones.
 */
public class CastService {
    private static final String TAG = "CastService";

    /**
     * One constant per managed service; open and close switch over all of them, and restart,
     * refresh and onInetAddressChanged walk them in declaration order.
     */
    enum Receiver {
        AIRPLAY, AIRTUNES, CHROMECAST, DLNA_RENDERER, DIAL, DMP, SMB_CLIENT,
        DEVICE_ANNOUNCEMENT, SERVICE_DISCOVERY
    }

    private final Context context;
    /**
     * Single background looper: every open, close and settings task runs here one at a time, in
     * the order it was posted.
     */
    private final HandlerThread worker = new HandlerThread("CastService");
    /**
     * Null until start(); it is assigned under the instance lock, which handler() also takes, so
     * the worker thread is started at most once.
     */
    private Handler handler;
    /**
     * Guarded by its own monitor rather than the instance lock; the constructor fills it with
     * false for every constant, so get() never returns null when it is unboxed.
     */
    private final Map<Receiver, Boolean> running = new EnumMap<>(Receiver.class);
    /** Address each open receiver was bound to (worker thread only). */
    private final Map<Receiver, InetAddress> bound = new EnumMap<>(Receiver.class);
    /**
     * Volatile because other threads write it in onInetAddressChanged while worker tasks read it
     * when they run, not when they were posted.
     */
    private volatile InetAddress lastInetAddress;
    /**
     * Wall-clock milliseconds of the latest sendKeepAlive call; 0 until the first one.
     */
    private volatile long lastKeepAlive;
    // servers (worker thread only)
    private cast.CastChannel castChannel;
    private renderer.MediaRenderer mediaRenderer;
    private dial.DialServer dialServer;

    public CastService(Context context) {
        // Keeps the application context when there is one, so this long-lived service does not
        // hold on to the caller's context; it falls back to the given context when
        // getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Receiver r : Receiver.values()) {
            running.put(r, false);
        }
    }

    public synchronized void start() {
        // A second call returns here; without this check worker.start() would throw
        // IllegalThreadStateException, because a thread cannot be started twice.
        if (handler != null) {
            return;
        }
        worker.start();
        handler = new Handler(worker.getLooper());
        // Seeds the address that the first posted open tasks bind to.
        lastInetAddress = NetworkUtils.getLocalInetAddress();
    }

    /**
     * Starts the worker lazily, so any start, stop or refresh call works even if start() was never
     * called.
     */
    private synchronized Handler handler() {
        if (handler == null) {
            start();
        }
        return handler;
    }

    private void post(Runnable task) {
        // Wraps each task so that an exception from one service's hook is logged and does not
        // propagate out of the looper's dispatch, which would stop later tasks from running.
        handler().post(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                Logger2.error(TAG, "task failed", e);
            }
        });
    }

    /**
     * The flag is checked and set under the map's lock, so when two threads race to start or stop
     * the same service, only one task is posted.
     */
    private void setRunning(Receiver receiver, boolean on) {
        synchronized (running) {
            // Only a real change posts work. For example, calling startAirPlay() twice sets
            // AIRPLAY to true once and posts one open; the second call returns here.
            if (running.get(receiver) == on) {
                return;
            }
            running.put(receiver, on);
        }
        // Posted outside the lock so callers never block on the handler. The address is read when
        // the task runs, so it follows any change made in between.
        post(() -> {
            if (on) {
                open(receiver, lastInetAddress);
            } else {
                close(receiver);
            }
        });
    }

    /**
     * Reports the requested state, not whether the open succeeded: the flag flips before the
     * posted open has run.
     */
    private boolean isRunning(Receiver receiver) {
        synchronized (running) {
            return running.get(receiver);
        }
    }

    /** Closes and reopens a running receiver (its announcement or address changed). */
    private void restart(Receiver receiver) {
        // Stopped services are skipped. This check happens now, on the caller's thread, while the
        // close and open run later on the worker.
        if (!isRunning(receiver)) {
            return;
        }
        post(() -> {
            // Close comes before open so the service is never open twice at the same time.
            close(receiver);
            open(receiver, lastInetAddress);
        });
    }

    /**
     * Only AIRPLAY, AIRTUNES and DLNA_RENDERER have a settings hook; for every other constant the
     * posted task does nothing.
     */
    private void applySettings(Receiver receiver) {
        if (!isRunning(receiver)) {
            return;
        }
        post(() -> {
            switch (receiver) {
                case AIRPLAY: applyAirPlaySettings(); break;
                case AIRTUNES: applyAirTunesSettings(); break;
                case DLNA_RENDERER: applyDlnaRendererSettings(); break;
                default: break;
            }
        });
    }

    // ---- receivers ----

    public void startAirPlay() { setRunning(Receiver.AIRPLAY, true); }
    public void stopAirPlay() { setRunning(Receiver.AIRPLAY, false); }
    public boolean isAirPlayRunning() { return isRunning(Receiver.AIRPLAY); }

    public void startAirTunes() { setRunning(Receiver.AIRTUNES, true); }
    public void stopAirTunes() { setRunning(Receiver.AIRTUNES, false); }
    public boolean isAirTunesRunning() { return isRunning(Receiver.AIRTUNES); }

    public void startChromecast() { setRunning(Receiver.CHROMECAST, true); }
    public void stopChromecast() { setRunning(Receiver.CHROMECAST, false); }
    public boolean isChromecastRunning() { return isRunning(Receiver.CHROMECAST); }

    public void startDlnaRenderer() { setRunning(Receiver.DLNA_RENDERER, true); }
    public void stopDlnaRenderer() { setRunning(Receiver.DLNA_RENDERER, false); }
    public boolean isDlnaRendererRunning() { return isRunning(Receiver.DLNA_RENDERER); }

    public void startDial() { setRunning(Receiver.DIAL, true); }
    public void stopDial() { setRunning(Receiver.DIAL, false); }
    public boolean isDialRunning() { return isRunning(Receiver.DIAL); }

    public void startDmp() { setRunning(Receiver.DMP, true); }
    public void stopDmp() { setRunning(Receiver.DMP, false); }
    public boolean isDmpRunning() { return isRunning(Receiver.DMP); }

    public void startSmbClient() { setRunning(Receiver.SMB_CLIENT, true); }
    public void stopSmbClient() { setRunning(Receiver.SMB_CLIENT, false); }
    public boolean isSmbClientRunning() { return isRunning(Receiver.SMB_CLIENT); }

    public void startDeviceAnnouncement() { setRunning(Receiver.DEVICE_ANNOUNCEMENT, true); }
    public void stopDeviceAnnouncement() { setRunning(Receiver.DEVICE_ANNOUNCEMENT, false); }
    public boolean isDeviceAnnouncementRunning() { return isRunning(Receiver.DEVICE_ANNOUNCEMENT); }

    public void startServiceDiscovery() { setRunning(Receiver.SERVICE_DISCOVERY, true); }
    public void stopServiceDiscovery() { setRunning(Receiver.SERVICE_DISCOVERY, false); }
    public boolean isServiceDiscoveryRunning() { return isRunning(Receiver.SERVICE_DISCOVERY); }

    // ---- refreshes (AdvancedSettingActivity) ----

    /** Announcement changes: running receivers are restarted; settings changes are re-applied. */
    public void refreshMirrorCast() { restart(Receiver.AIRPLAY); }
    public void refreshAirplayCast() { restart(Receiver.AIRPLAY); }
    public void refreshAirtunesCast() { restart(Receiver.AIRTUNES); }
    public void refreshDlnaCast() { restart(Receiver.DLNA_RENDERER); }

    /**
     * Restarts five constants only; DMP, SMB_CLIENT, DEVICE_ANNOUNCEMENT and SERVICE_DISCOVERY are
     * left as they are.
     */
    public void refreshSuffixCast() {
        restart(Receiver.AIRPLAY);
        restart(Receiver.AIRTUNES);
        restart(Receiver.CHROMECAST);
        restart(Receiver.DLNA_RENDERER);
        restart(Receiver.DIAL);
    }

    public void refreshMirrorSettings() { applySettings(Receiver.AIRPLAY); }
    public void refreshAirplaySettings() { applySettings(Receiver.AIRPLAY); }
    public void refreshAirtunesSettings() { applySettings(Receiver.AIRTUNES); }
    public void refreshDlnaSettings() { applySettings(Receiver.DLNA_RENDERER); }

    public void refreshSuffixSettings() {
        applySettings(Receiver.AIRPLAY);
        applySettings(Receiver.AIRTUNES);
        applySettings(Receiver.DLNA_RENDERER);
    }

    /** Mirror stream format (resolution, rotation) changed. */
    public void refreshStream() { restart(Receiver.AIRPLAY); }
    public void refreshStreamSettings() { applySettings(Receiver.AIRPLAY); }
    public void refreshAudioLatency() { applySettings(Receiver.AIRTUNES); }
    public void refreshRecord() { applySettings(Receiver.AIRPLAY); }
    public void refreshBlockConnection() { applySettings(Receiver.AIRPLAY); applySettings(Receiver.AIRTUNES); }
    public void refreshMediaCodec() { applySettings(Receiver.AIRPLAY); }
    public void refreshForce30Fps() { applySettings(Receiver.AIRPLAY); }

    /** Re-applies the settings to every running receiver. */
    public void refresh() {
        // Of all the constants, only the running ones among AIRPLAY, AIRTUNES and DLNA_RENDERER
        // change, as the switch in applySettings shows.
        for (Receiver r : Receiver.values()) {
            applySettings(r);
        }
    }

    /** The AirPlay password setting changed. */
    public void applyAirplayPassword() {
        applySettings(Receiver.AIRPLAY);
        applySettings(Receiver.AIRTUNES);
    }

    // ---- keep-alive and network ----

    /** Sent periodically by the home screens; checks that the receivers still use the current address. */
    public void sendKeepAlive() {
        // Stamped on the caller's thread before posting, so getLastKeepAlive advances even while
        // the worker is busy.
        lastKeepAlive = System.currentTimeMillis();
        post(() -> {
            InetAddress current = NetworkUtils.getLocalInetAddress();
            // A null lookup keeps the old address, and an equal one does nothing. When they
            // differ, onInetAddressChanged runs on the worker, and the restarts it posts queue
            // behind this task.
            if (current != null && !current.equals(lastInetAddress)) {
                onInetAddressChanged(current);
            }
        });
    }

    public long getLastKeepAlive() {
        return lastKeepAlive;
    }

    public InetAddress getLastInetAddress() {
        return lastInetAddress;
    }

    /** Rebinds every running receiver to the new local address. */
    public void onInetAddressChanged(InetAddress address) {
        Logger2.info(TAG, "address changed: " + lastInetAddress + " -> " + address);
        // Set before the restarts are posted, so each reopen binds to the new address.
        lastInetAddress = address;
        for (Receiver r : Receiver.values()) {
            // restart skips services whose flag is off, so only the running ones are rebound.
            restart(r);
        }
    }

    /** An id of this receiver install, derived from the device's ANDROID_ID. */
    public int getAndroidAirReceiverID() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                // Masking the sign bit keeps the id in 0..2147483647. For example, a hashCode of
                // -5 (0xFFFFFFFB) becomes 0x7FFFFFFB, which is 2147483643.
                return androidId.hashCode() & 0x7fffffff;
            }
        } catch (Throwable e) {
            Logger2.warn(TAG, "ANDROID_ID", e);
        }
        // Returned when ANDROID_ID is null or reading it threw.
        return 0;
    }

    // ---- per-receiver hooks (worker thread) ----

    private void open(Receiver receiver, InetAddress address) {
        // Runs on the worker only; each case hands the address to that service's own open hook.
        switch (receiver) {
            case AIRPLAY: openAirPlay(address); break;
            case AIRTUNES: openAirTunes(address); break;
            case CHROMECAST: openChromecast(address); break;
            case DLNA_RENDERER: openDlnaRenderer(address); break;
            case DIAL: openDial(address); break;
            case DMP: openDmp(address); break;
            case SMB_CLIENT: openSmbClient(address); break;
            case DEVICE_ANNOUNCEMENT: openDeviceAnnouncement(address); break;
            case SERVICE_DISCOVERY: openServiceDiscovery(address); break;
        }
    }

    private void close(Receiver receiver) {
        switch (receiver) {
            case AIRPLAY: closeAirPlay(); break;
            case AIRTUNES: closeAirTunes(); break;
            case CHROMECAST: closeChromecast(); break;
            case DLNA_RENDERER: closeDlnaRenderer(); break;
            case DIAL: closeDial(); break;
            case DMP: closeDmp(); break;
            case SMB_CLIENT: closeSmbClient(); break;
            case DEVICE_ANNOUNCEMENT: closeDeviceAnnouncement(); break;
            case SERVICE_DISCOVERY: closeServiceDiscovery(); break;
        }
    }

    /**
     * Keeps the bound map in step with the hooks: a non-null address adds or replaces the entry,
     * and null removes it. Every open and close hook calls it, on the worker thread only.
     */
    private void record(Receiver receiver, InetAddress address) {
        if (address != null) {
            bound.put(receiver, address);
        } else {
            bound.remove(receiver);
        }
        Logger2.debug(TAG, receiver + (address != null ? " open on " + address : " closed"));
    }

    /** AirPlay video/photo/mirroring server (airplay.MirrorSession). */
    private void openAirPlay(InetAddress address) {
        // airPlayHandler() reuses the session's current callback when one exists.
        airplay.MirrorSession.startAirPlay(airPlayHandler(), address);
        record(Receiver.AIRPLAY, address);
    }

    private void closeAirPlay() {
        airplay.MirrorSession.stopAirPlay();
        record(Receiver.AIRPLAY, null);
    }
    /** MirrorSession reads its settings when it starts, so a change means stop + start. */
    private void applyAirPlaySettings() {
        // Reopens on lastInetAddress as it is at run time, which may differ from the address the
        // closed instance was bound to.
        closeAirPlay();
        openAirPlay(lastInetAddress);
    }

    /** AirTunes (RAOP audio) server. */
    private void openAirTunes(InetAddress address) {
        airplay.MirrorSession.startAirTunes(airPlayHandler(), address);
        record(Receiver.AIRTUNES, address);
    }

    private void closeAirTunes() {
        airplay.MirrorSession.stopAirTunes();
        record(Receiver.AIRTUNES, null);
    }

    /** The one handler AirPlay and AirTunes share. */
    private airplay.MirrorSession.Callback airPlayHandler() {
        // Returns the existing current callback so AIRPLAY and AIRTUNES share one; a new handler
        // built on the stored context is made only when current is null.
        airplay.MirrorSession.Callback current = airplay.MirrorSession.current;
        return current != null ? current : new com.velderex.receiver.app.AirPlayInvokeHandler(context);
    }
    private void applyAirTunesSettings() {
        closeAirTunes();
        openAirTunes(lastInetAddress);
    }

    /** Google Cast receiver (player.ActivePlayerHolder). */
    private void openChromecast(InetAddress address) {
        try {
            // A fresh instance is made on each open and dropped by closeChromecast, so a restart
            // never reuses a stopped channel.
            castChannel = new cast.CastChannel(context);
            castChannel.start(address);
            record(Receiver.CHROMECAST, address);
        } catch (IOException e) {
            Logger2.error(TAG, "Cast receiver did not start", e);
            castChannel = null;
        }
    }

    private void closeChromecast() {
        // Null-checked because the open may have failed, or this close may run before any open.
        if (castChannel != null) {
            castChannel.stop();
            castChannel = null;
        }
        record(Receiver.CHROMECAST, null);
    }

    /** DLNA/UPnP media renderer. */
    private void openDlnaRenderer(InetAddress address) {
        try {
            // Follows the same pattern as openChromecast: a new instance on each open, cleared on
            // IOException so that close skips stop().
            mediaRenderer = new renderer.MediaRenderer(context);
            mediaRenderer.start(address);
            record(Receiver.DLNA_RENDERER, address);
        } catch (IOException e) {
            Logger2.error(TAG, "DLNA renderer did not start", e);
            mediaRenderer = null;
        }
    }

    private void closeDlnaRenderer() {
        if (mediaRenderer != null) {
            mediaRenderer.stop();
            mediaRenderer = null;
        }
        record(Receiver.DLNA_RENDERER, null);
    }
    private void applyDlnaRendererSettings() { Logger2.debug(TAG, "DLNA renderer settings applied"); }

    /** DIAL server (dial.DialServer with new DialServerHandler(context)). */
    private void openDial(InetAddress address) {
        try {
            // Each open builds a new DialServer with its own DialServerHandler.
            dialServer = new dial.DialServer(context, new DialServerHandler(context));
            dialServer.start(address);
            record(Receiver.DIAL, address);
        } catch (IOException e) {
            Logger2.error(TAG, "DIAL server did not start", e);
            dialServer = null;
        }
    }

    private void closeDial() {
        if (dialServer != null) {
            dialServer.stop();
            dialServer = null;
        }
        record(Receiver.DIAL, null);
    }

    /** DLNA media server browsing (dlna.DlnaDeviceManager). */
    private void openDmp(InetAddress address) {
        // The address is only recorded here, because start takes just the context.
        dlna.DlnaDeviceManager.start(context);
        record(Receiver.DMP, address);
    }

    private void closeDmp() {
        dlna.DlnaDeviceManager.stop();
        record(Receiver.DMP, null);
    }

    /** SMB host browsing (smb.DeviceRegistry). */
    private void openSmbClient(InetAddress address) {
        // As in openDmp, start gets only the context and the address is only recorded.
        smb.DeviceRegistry.start(context);
        record(Receiver.SMB_CLIENT, address);
    }

    private void closeSmbClient() {
        smb.DeviceRegistry.stop();
        record(Receiver.SMB_CLIENT, null);
    }

    /** Announcement of this device on the network. */
    private void openDeviceAnnouncement(InetAddress address) {
        // Passes the address and the id from getAndroidAirReceiverID, which reads ANDROID_ID here
        // on the worker thread.
        BleAdvertiserUtils.startAdvertising(context, address, getAndroidAirReceiverID());
        record(Receiver.DEVICE_ANNOUNCEMENT, address);
    }
    private void closeDeviceAnnouncement() {
        BleAdvertiserUtils.stopAdvertising(context);
        record(Receiver.DEVICE_ANNOUNCEMENT, null);
    }

    /** Discovery of other devices' services. */
    private void openServiceDiscovery(InetAddress address) { record(Receiver.SERVICE_DISCOVERY, address); }
    private void closeServiceDiscovery() { record(Receiver.SERVICE_DISCOVERY, null); }
}
