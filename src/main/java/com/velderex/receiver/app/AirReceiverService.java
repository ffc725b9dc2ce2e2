/*
 * Runs as an Android service that keeps the app's receivers alive. onCreate shows a foreground
 * notification, takes Wi-Fi and multicast locks, listens for connectivity changes and starts each
 * receiver or browser whose AppSettings flag is set; onDestroy undoes all of it. Bound clients
 * reach it through the binder field: getters read AppSettings, and setters store a value there and
 * then ask the CastService taken from the application object to refresh or restart whatever that
 * value affects. settings and playbackController are assigned in onCreate, which Android runs
 * before onBind or onStartCommand, and the binder methods that use them depend on that.
 */
package com.velderex.receiver.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;

import com.velderex.receiver.lite.R;

import java.util.logging.Logger;

import airplay.MirrorSession;
import compat.NotificationChannelFactory;
import app.core.AirPlayPlayerState;
import app.core.AppSettings;
import app.core.CastService;
import app.core.Noop;
import player.ActivePlayerHolder;

@SuppressWarnings("PMD")
public class AirReceiverService extends Service {
    /**
     * Logs only lifecycle events; onStart logs at FINEST, so it shows only when that level is
     * enabled.
     */
    private static final Logger LOG = Logger.getLogger(AirReceiverService.class.getName());
    /**
     * Holds the stored preferences from the application object; binder getters read it directly
     * and setters write it before any refresh.
     */
    private AppSettings settings;
    private VeldeRexAppImpl appImpl;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Created on first use and kept for the life of the service, so acquireLocks and releaseLocks
     * work on the same lock objects.
     */
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Starts, stops and refreshes the receivers; shared by onCreate, onDestroy and every binder
     * setter that needs a running receiver to react.
     */
    private CastService playbackController;

    /**
     * Android filters incoming multicast packets unless a MulticastLock is held, and the
     * high-performance WifiLock keeps the radio fully on. Any failure, such as a missing Wi-Fi
     * service, is swallowed and the service runs without the locks.
     */
    private void acquireLocks() {
        try {
            WifiManager wm = (WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            // Both locks are reference-counted by default, so each acquire here must be matched by
            // one release in releaseLocks; onCreate is the only caller, which keeps them balanced.
            if (multicastLock == null) {
                multicastLock = wm.createMulticastLock("AirReceiver");
            }

            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AirReceiver");
            }

            multicastLock.acquire();
            wifiLock.acquire();
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Passing true also removes the notification posted by startForegroundNotification.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Registers one low-importance channel, so the notification makes no sound, and binds the
     * builder to it. Registering an existing channel id again does not create a second channel. If
     * anything throws, the builder is left without a channel id.
     */
    private void createNotificationChannel(Notification.Builder nb) {
        try {
            Noop.noop();
            String id = "AirReceiver";
            // The same string serves as both the channel id and its user-visible name.
            NotificationChannel nc = NotificationChannelFactory.create(id, id, NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(nc);
            nb.setChannelId(id);
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Connectivity broadcasts are only registered from Android 7 on, where manifest-declared
     * receivers no longer get CONNECTIVITY_ACTION. On older versions networkStateReceiver stays
     * null and unregisterNetworkReceiver does nothing.
     */
    private void registerNetworkReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkStateReceiver = new NetworkStateReceiver();
            registerReceiver(networkStateReceiver, filter);
        }
    }

    /**
     * The null checks cover the case where acquireLocks failed before creating a lock. Releasing a
     * reference-counted lock that is not held throws, and that exception is swallowed here.
     */
    private void releaseLocks() {
        try {
            if (multicastLock != null) {
                multicastLock.release();
            }

            if (wifiLock != null) {
                wifiLock.release();
            }
        } catch (Throwable e) {
            // IGNORE
        }
    }

    /**
     * Clearing the field after unregistering makes a second call a no-op instead of an
     * IllegalArgumentException from unregisterReceiver.
     */
    private void unregisterNetworkReceiver() {
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    /**
     * Builds a notification that opens the settings screen and makes the service foreground with
     * notification id 1. Errors are swallowed, so the service then simply runs in the background.
     */
    private void startForegroundNotification() {
        try {
            // On Android 8 and later the notification is always shown. On older versions it is
            // shown only while settings are not ready, so a ready, pre-Oreo device gets no
            // foreground notification.
            if (!settings.isReady() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // create intent for pending intent
                Intent notificationIntent = new Intent("com.velderex.receiver.SETTING");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE only exists from API 23, so older versions pass no flags. The
                // intent is implicit and reaches whichever activity handles that action.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder nb = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getResources().getString(R.string.notificationbar_description))
                        .setContentIntent(pendingIntent);

                // Channels exist only from Android 8, so older builders fall back to a priority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(nb);
                } else {
                    // Low priority keeps the notification quiet before channels exist.
                    nb.setPriority(Notification.PRIORITY_LOW);
                }

                Notification notification = nb.build();
                // From Android 10 the media-playback foreground type is declared alongside the
                // notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(1, notification);
                }
            }
        } catch (Throwable e) {
            // IGNORE
        }
    }

    /**
     * Every client gets the same binder instance, which works on the service's shared fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The order matters: settings must be read before startForegroundNotification checks isReady,
     * and the locks and network receiver are in place before any receiver starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("onCreate");

        // The application object must be a VeldeRexAppImpl. Any other type throws here and ends
        // onCreate.
        appImpl = (VeldeRexAppImpl) getApplicationContext();
        settings = appImpl.getPrefs();

        startForegroundNotification();
        acquireLocks();
        registerNetworkReceiver();

        // The server instance comes from the application object, so it is shared with anything
        // else in the app that uses getServer.
        playbackController = appImpl.getServer();

        // Each receiver starts from its own flag: the DLNA renderer, Google Cast, AirTunes, AirPlay
        // and DIAL settings that SettingActivity switches.
        // onStartCommand and the binder setters use the same mapping, so keep them in step.
        if (settings.isDlnaRendererEnabled()) {
            playbackController.startDlnaRenderer();
        }
        if (settings.isChromecastEnabled()) {
            playbackController.startChromecast();
        }
        if (settings.isAirTunesEnabled()) {
            playbackController.startAirTunes();
        }
        if (settings.isAirPlayEnabled()) {
            playbackController.startAirPlay();
        }
        if (settings.isDialEnabled()) {
            playbackController.startDial();
        }
        // The browsers (DLNA media servers, SMB hosts) run by their SettingActivity switches too.
        if (settings.isDmpEnabled()) {
            playbackController.startDmp();
        }
        if (settings.isSmbClientEnabled()) {
            playbackController.startSmbClient();
        }
    }

    /**
     * Stops receivers first, then frees the locks, notification and broadcast receiver that
     * onCreate set up, and calls super last.
     */
    @Override
    public void onDestroy() {
        LOG.info("onDestroy");

        // All receivers and browsers are stopped whatever their flags say. Each stop call therefore
        // has to accept a receiver that never started.
        playbackController.stopDlnaRenderer();
        playbackController.stopChromecast();
        playbackController.stopAirTunes();
        playbackController.stopAirPlay();
        playbackController.stopDial();
        playbackController.stopDmp();
        playbackController.stopSmbClient();

        releaseLocks();
        stopForegroundNotification();
        unregisterNetworkReceiver();

        super.onDestroy();
    }

    /**
     * Only logs; onStartCommand calls it directly, so it runs once per start request.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        LOG.finest("onStart");
    }

    /**
     * If none of the five receiver flags is set, the system is not asked to recreate the service
     * after killing it. Otherwise START_STICKY brings it back, and onCreate restarts the flagged
     * receivers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // settings is read below, so this relies on onCreate having already run, which Android
        // guarantees before the first onStartCommand.
        onStart(intent, startId);

        if (!settings.isDlnaRendererEnabled() && !settings.isChromecastEnabled() && !settings.isAirTunesEnabled() && !settings.isAirPlayEnabled() && !settings.isDialEnabled()) {
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Each setter stores its value in AppSettings first, so the refresh or restart that follows
     * reads the new value from there.
     */
    private final AirReceiverAPI.AirReceiverStub binder = new AirReceiverAPI.AirReceiverStub() {
        @Override
        public void setCallback(AirReceiverCallback cb) {
        }

        // Rotation and video mode both go through refreshStreamSettings, which reads the stored
        // values.
        @Override
        public void setRotation(int degrees) {
            settings.setRotation(degrees);
            playbackController.refreshStreamSettings();
        }

        @Override
        public String getDeviceName() {
            return settings.getDeviceName();
        }

        @Override
        public String getUrl() {
            return settings.getUrl();
        }

        @Override
        public void setVideoMode(int videoMode) {
            settings.setVideoMode(videoMode);
            playbackController.refreshStreamSettings();
        }

        // Mirroring is a part of the AirPlay receiver: the running one picks up the stored flag.
        @Override
        public void setMirrorEnabled(boolean enabled) {
            settings.setMirroringEnabled(enabled);

            playbackController.refreshMirrorSettings();
        }

        // Reports true when any one of three sources asks for it: the stored keep-awake setting, a
        // current mirror session holding media, or an active player. The checks run in that order
        // and stop at the first true.
        @Override
        public boolean isKeepAwake() {
            if (settings.isKeepAwake()) {
                return true;
            }
            // MirrorSession.current is cast to AirPlayInvokeHandler; a null current session skips
            // this check.
            var mediaSession = (AirPlayInvokeHandler) MirrorSession.current;
            if (mediaSession != null && mediaSession.hasAnyMedia()) {
                return true;
            }
            // A null holder or an inactive player gives false.
            AirPlayPlayerState videoSession = ActivePlayerHolder.current;
            return videoSession != null && videoSession.isActive();
        }

        @Override
        public void setKeepAwake(boolean enabled) {
            settings.setKeepAwake(enabled);
        }

        @Override
        public boolean isAudioMuted() {
            return settings.isAudioMuted();
        }

        @Override
        public void setAudioMuted(boolean muted) {
            settings.setAudioMuted(muted);
        }

        @Override
        public void setRepeat(boolean isRepeat) {
            settings.setRepeat(isRepeat);
        }

        @Override
        public boolean isRepeat() {
            return settings.isRepeat();
        }

        // Volume, speed, mute, repeat and keep-awake are only stored; no controller method is
        // called for them.
        @Override
        public void setVolume(int volume) {
            settings.setVolume(volume);
        }

        @Override
        public int getVolume() {
            return settings.getVolume();
        }

        @Override
        public void setCaptureEnabled(boolean isCaptureEnabled) {
            settings.setRecordEnabled(isCaptureEnabled);
            playbackController.refreshRecord();
        }

        @Override
        public boolean isCaptureEnabled() {
            return settings.isRecordEnabled();
        }

        @Override
        public void setAutoplay(boolean auto) {
            settings.setAutoplay(auto);
            playbackController.refreshAirplaySettings();
        }

        @Override
        public boolean isAutoplay() {
            return settings.isAutoplay();
        }

        @Override
        public boolean isSecure() {
            return settings.isSecure();
        }

        @Override
        public int getRotation() {
            return settings.getRotation();
        }

        @Override
        public boolean isMirrorEnabled() {
            return settings.isMirroringEnabled();
        }

        @Override
        public String getLanguage() {
            return settings.getLanguage();
        }

        // Asks the current mirror session; with no session the answer is false.
        @Override
        public boolean isPlayingNow() {
            var mediaSession = (AirPlayInvokeHandler) MirrorSession.current;
            if (mediaSession != null) {
                return mediaSession.isPlaying();
            }

            return false;
        }

        @Override
        public void setSpeed(int speed) {
            settings.setSpeed(speed);
        }

        @Override
        public int getSpeed() {
            return settings.getSpeed();
        }

        @Override
        public String getPassword() {
            return settings.getAirPlayPassword();
        }

        // Only the DLNA renderer and Google Cast receivers are restarted for a new URL; the others
        // keep running unchanged.
        @Override
        public void setUrl(String url) {
            settings.setUrl(url);

            // A receiver is stopped and started again only when its flag shows it running, so the
            // new URL takes effect. A stopped receiver is not started.
            if (settings.isDlnaRendererEnabled()) {
                playbackController.stopDlnaRenderer();
                playbackController.startDlnaRenderer();
            }

            if (settings.isChromecastEnabled()) {
                playbackController.stopChromecast();
                playbackController.startChromecast();
            }
        }

        @Override
        public void setPasscode(String passcode) {
            settings.setPasscode(passcode);

            // The AirPlay security is applied again only while secure mode is set, so the new
            // passcode applies.
            if (settings.isSecure()) {
                playbackController.applyAirplayPassword();
            }
        }

        @Override
        public boolean isReady() {
            return settings.isReady();
        }

        @Override
        public void setLanguage(String language) {
            settings.setLanguage(language);
            playbackController.refresh();
        }

        @Override
        public String getPasscode() {
            return settings.getPasscode();
        }

        // applyAirplayPassword runs whether secure mode is turned on or off, so the change in
        // either direction reaches the AirPlay receiver.
        @Override
        public void setSecure(boolean secure) {
            settings.setSecure(secure);
            playbackController.applyAirplayPassword();
        }

        @Override
        public String getTitle() {
            return settings.getTitle();
        }

        // Stores the title, then picks the title mode from it and refreshes both the cast name
        // suffix and the suffix settings.
        @Override
        public void setTitle(String title) {
            settings.setTitle(title);
            // TextUtils.isEmpty is true for both null and "", so either one selects mode 0 and any
            // other text selects mode 2.
            if (TextUtils.isEmpty(title)) {
                settings.setTitleMode(0);
            } else {
                settings.setTitleMode(2);
            }
            playbackController.refreshSuffixCast();
            playbackController.refreshSuffixSettings();
        }

        @Override
        public boolean isAirPlayEnabled() {
            return settings.isAirPlayEnabled();
        }

        @Override
        public void seekTo(long position) {

        }

        @Override
        public int getVideoMode() {
            return settings.getVideoMode();
        }

        @Override
        public void setSurface(long mainWindowHandle, Surface surface) {

        }

        @Override
        public void setPhotoEnabled(boolean enabled) {
            settings.setPhotoEnabled(enabled);
            playbackController.refreshAirplaySettings();
        }

        @Override
        public boolean isPhotoEnabled() {
            return settings.isPhotoEnabled();
        }

        @Override
        public void setVideoEnabled(boolean enabled) {
            settings.setVideoEnabled(enabled);
            playbackController.refreshAirplaySettings();
        }

        @Override
        public boolean isVideoEnabled() {
            return settings.isVideoEnabled();
        }

        @Override
        public void setDeviceName(String name) {
            settings.setDeviceName(name);

            // Every running receiver restarts to announce the new name.
            playbackController.refreshSuffixCast();
        }

        // The decision uses the value read back from settings rather than the argument, so it
        // follows what was actually stored.
        @Override
        public void setAirPlayEnabled(boolean enabled) {
            settings.setAirPlayEnabled(enabled);
            if (settings.isAirPlayEnabled()) {
                playbackController.startAirPlay();
            } else {
                playbackController.stopAirPlay();
            }
        }

        // A running AirPlay receiver is restarted so it uses the new password; while AirPlay is
        // disabled the password is only stored.
        @Override
        public void setPassword(String password) {
            settings.setAirPlayPassword(password);

            if (settings.isAirPlayEnabled()) {
                playbackController.stopAirPlay();
                playbackController.startAirPlay();
            }
        }

    };

}
