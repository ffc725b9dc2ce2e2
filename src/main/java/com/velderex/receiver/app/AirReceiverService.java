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
    private static final Logger LOG = Logger.getLogger(AirReceiverService.class.getName());
    private AppSettings settings;
    private VeldeRexAppImpl appImpl;
    private NetworkStateReceiver networkStateReceiver;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;
    private CastService playbackController;

    /**
     * Each lock is created once and reused, but acquire runs on every call. Any exception is
     * swallowed, so the service still starts when a lock cannot be taken. If the multicast acquire
     * throws, the Wi-Fi lock is never acquired.
     */
    private void acquireLocks() {
        try {
            WifiManager wm = (WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            if (multicastLock == null) {
                multicastLock = wm.createMulticastLock("AirReceiver");
            }

            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AirReceiver");
            }

            // Wi-Fi normally filters multicast packets; the multicast lock lets them through. The
            // high-performance Wi-Fi lock keeps the radio out of power saving.
            multicastLock.acquire();
            wifiLock.acquire();
        } catch (Throwable e) {
            // ignored
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * From O, a notification posted without a channel is not shown. The channel id and name are
     * both "AirReceiver", and low importance keeps it silent. Recreating an existing channel has
     * no effect. If this throws, the builder is left without a channel id.
     */
    private void createNotificationChannel2(Notification.Builder nb) {
        try {
            Noop.noop();
            String id = "AirReceiver";
            NotificationChannel nc = NotificationChannelFactory.create(id, id, NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(nc);
            nb.setChannelId(id);
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * The receiver is registered only on N and later. On older releases networkStateReceiver stays
     * null, and unregisterNetworkReceiver then does nothing.
     */
    private void registerNetworkReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter ifilt = new IntentFilter();
            ifilt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkStateReceiver = new NetworkStateReceiver();
            registerReceiver(networkStateReceiver, ifilt);
        }
    }

    /**
     * The null checks cover an acquire that failed or never ran. Any exception from release is
     * swallowed.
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

    private void unregisterNetworkReceiver() {
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    /**
     * The notification is posted only when settings are not ready, or on O and later. On older
     * releases with ready settings, the service runs without foreground status. Id 1 is also the
     * notification that stopForeground(true) removes.
     */
    private void startForegroundNotification() {
        try {
            if (!settings.isReady() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // create intent for pending intent
                Intent notificationIntent = new Intent("com.velderex.receiver.SETTING");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE exists only from M. Newer releases reject a PendingIntent that
                // has no mutability flag.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder nb = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getResources().getString(R.string.notificationbar_description))
                        .setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel2(nb);
                } else {
                    // -1 is the value of Notification.PRIORITY_LOW, which keeps the notification
                    // quiet before channels exist.
                    int priority = -1 /*Notification.PRIORITY_LOW*/;
                    nb.setPriority(priority);
                }

                Notification notification = nb.build();
                // The foreground service type argument exists only from Q. This service declares
                // media playback.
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

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("onCreate");

        // The application object must be a VeldeRexAppImpl. Any other type throws here and ends
        // onCreate.
        appImpl = (VeldeRexAppImpl) getApplicationContext();
        settings = appImpl.getPrefs();

        // Foreground status, the network locks and the receiver are all set up before any feature
        // starts.
        startForegroundNotification();
        acquireLocks();
        registerNetworkReceiver();

        playbackController = appImpl.getServer();

        // Each feature starts from its own flag: isPlayingNow for playback, isVideoEnabled for
        // video, isConnected for mirror, isBuffering for AirPlay, isPaused for secure mode.
        // onStartCommand and the binder setters use the same mapping, so keep them in step.
        if (settings.isPlayingNow()) {
            playbackController.startPlayback();
        }
        if (settings.isVideoEnabled()) {
            playbackController.startVideo();
        }
        if (settings.isConnected()) {
            playbackController.startMirror();
        }
        if (settings.isBuffering()) {
            playbackController.startAirPlay();
        }
        if (settings.isPaused()) {
            playbackController.startSecureMode();
        }
    }

    @Override
    public void onDestroy() {
        LOG.info("onDestroy");

        // All five features are stopped whatever their flags say. Each stop call therefore has to
        // accept a feature that never started.
        playbackController.stopPlayback();
        playbackController.stopVideo();
        playbackController.stopMirror();
        playbackController.stopAirPlay();
        playbackController.stopSecureMode();

        releaseLocks();
        stopForegroundNotification();
        unregisterNetworkReceiver();

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LOG.finest("onStart");
    }

    /**
     * If none of the five feature flags is set, the system is not asked to recreate the service
     * after killing it. Otherwise START_STICKY brings it back, and onCreate restarts the flagged
     * features.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);

        if (!settings.isPlayingNow() && !settings.isVideoEnabled() && !settings.isConnected() && !settings.isBuffering() && !settings.isPaused()) {
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Every setter writes the setting first. Any start, stop or apply call that follows reads the
     * stored settings, not the argument.
     */
    private final AirReceiverAPI.AirReceiverStub binder = new AirReceiverAPI.AirReceiverStub() {
        @Override
        public void setCallback(Callback cb) {
        }

        @Override
        public int getState() {
            return settings.getState();
        }

        @Override
        public void setRotation(int degrees) {
            settings.setRotation(degrees);
            playbackController.applyRotation();
        }

        @Override
        public String getName() {
            return settings.getName();
        }

        @Override
        public boolean isFullscreen() {
            return settings.isFullscreen();
        }

        @Override
        public String getUrl() {
            String url = settings.getUrl();
            return url;
        }

        @Override
        public void setVideoMode(int videoMode) {
            settings.setVideoMode(videoMode);
            playbackController.applyVideoMode();
        }

        // Playback is started or stopped based on isPlayingNow read after the write.
        @Override
        public void setMirrorEnabled(boolean enabled) {
            settings.setMirrorEnabled(enabled);

            if (settings.isPlayingNow()) {
                playbackController.startPlayback();
            } else {
                playbackController.stopPlayback();
            }
        }

        @Override
        public boolean isKeepAwake() {
            // MirrorSession.current is read once into a local, so the null check and the call see
            // the same object. A holder containing another type makes the cast throw.
            var mediaSession = (AirPlayInvokeHandler) MirrorSession.current;
            if (mediaSession != null && mediaSession.hasAnyMedia()) {
                return true;
            }
            // When no mirror session has media, the screen stays awake only while the active
            // player reports itself active.
            var videoSession = (AirPlayPlayerState) ActivePlayerHolder.current;
            return videoSession != null && videoSession.isActive();
        }

        @Override
        public boolean isAudioMuted() {
            return settings.isAudioMuted();
        }

        @Override
        public void setFullscreenEnabled(boolean isFullscreen) {
            settings.setFullscreenEnabled(isFullscreen);
            playbackController.applyFullscreenEnabled();
        }

        @Override
        public void setLooping(boolean isLooping) {
            settings.setLooping(isLooping);
        }

        @Override
        public void setRepeat(boolean isRepeat) {
            settings.setRepeat(isRepeat);
            if (settings.isConnected()) {
                playbackController.startMirror();
            } else {
                playbackController.stopMirror();
            }
        }

        @Override
        public void setVolume(int pc) {
            settings.setVolume(pc);
        }

        @Override
        public void setCaptureEnabled(boolean isCaptureEnabled) {
            settings.setCaptureEnabled(isCaptureEnabled);
            playbackController.refresh();
        }

        @Override
        public void setAutoplay(boolean auto) {
            settings.setAutoplay(auto);
            playbackController.applyAutoplay();
        }

        @Override
        public boolean isPaused() {
            return settings.isPaused();
        }

        @Override
        public boolean isPlayerActive() {
            return settings.isPlayerActive();
        }

        @Override
        public void setLockEnabled(boolean isLockEnabled) {
            settings.setLockEnabled(isLockEnabled);
            playbackController.refresh();
        }

        @Override
        public int getOrientation() {
            return settings.getOrientation();
        }

        @Override
        public boolean isPlayingNow() {
            return settings.isPlayingNow();
        }

        @Override
        public String getLanguage() {
            return settings.getLanguage();
        }

        @Override
        public boolean isAirPlayEnabled() {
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
        public String getPassword() {
            return settings.getPassword();
        }

        @Override
        public void setUrl(String url) {
            settings.setUrl(url);

            // A feature is stopped and started again only when its flag shows it running, so the
            // new URL takes effect. A stopped feature is not started.
            if (settings.isPlayingNow()) {
                playbackController.stopPlayback();
                playbackController.startPlayback();
            }

            if (settings.isVideoEnabled()) {
                playbackController.stopVideo();
                playbackController.startVideo();
            }
        }

        @Override
        public void setPasscode(String passcode) {
            settings.setPasscode(passcode);

            // Secure mode restarts only while its flag is set, so the new passcode applies.
            if (settings.isPaused()) {
                playbackController.stopSecureMode();
                playbackController.startSecureMode();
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

        @Override
        public void setSecure(boolean secure) {
            settings.setSecure(secure);
            if (settings.isPaused()) {
                playbackController.startSecureMode();
            } else {
                playbackController.stopSecureMode();
            }
        }

        @Override
        public int getBrightness() {
            return settings.getBrightness();
        }

        @Override
        public boolean isConnected() {
            return settings.isConnected();
        }

        @Override
        public String getTitle() {
            return settings.getTitle();
        }

        @Override
        public void setTitle(String title) {
            settings.setTitle(title);
            // TextUtils.isEmpty treats null as empty. A null or "" title sets title mode 0, and
            // any other title sets 2.
            if (TextUtils.isEmpty(title)) {
                settings.setTitleMode(0);
            } else {
                settings.setTitleMode(2);
            }
            playbackController.refreshTitle();
            playbackController.refreshMetadata();
        }

        @Override
        public boolean isHdr() {
            return settings.isHdr();
        }

        @Override
        public boolean isBuffering() {
            return settings.isBuffering();
        }

        @Override
        public void seekTo(long position) {

        }

        @Override
        public int getDisplayMode() {
            return settings.getDisplayMode();
        }

        @Override
        public void setSurface(long mainWindowHandle, Surface surface) {

        }

        @Override
        public void setPaused(boolean paused) {
            settings.setPaused(paused);
        }

        @Override
        public void setName(String name) {
            settings.setName(name);

            // Mirroring restarts with the new name only when its flag is set.
            if (settings.isConnected()) {
                playbackController.stopMirror();
                playbackController.startMirror();
            }
        }

        @Override
        public void setShuffle(boolean shuffle) {
            settings.setShuffle(shuffle);
            if (settings.isBuffering()) {
                playbackController.startAirPlay();
            } else {
                playbackController.stopAirPlay();
            }
        }

        @Override
        public void setPassword(String password) {
            settings.setPassword(password);

            // AirPlay restarts with the new password only when its flag is set.
            if (settings.isBuffering()) {
                playbackController.stopAirPlay();
                playbackController.startAirPlay();
            }
        }

        @Override
        public boolean isLockEnabled() {
            return settings.isLockEnabled();
        }

    };

}
