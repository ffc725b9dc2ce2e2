/*
 * Wraps the default SharedPreferences with one typed getter and setter per setting, each pairing a
 * key constant with the default used when the key is absent. Reads go through private helpers that
 * return the default instead of throwing when a key holds another type or unreadable text. Values
 * behind preference screens use text helpers, while remote-control, licence, buffer and
 * custom-size values are stored as native ints and booleans, so each key must always be read with
 * the same helper that writes it. Writes use apply, so a later read on the same instance sees the
 * new value at once. A few getters combine keys: getResolution turns an index into a size, and the
 * passcode and secure methods map onto the password and security-mode keys.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velderex.receiver.lite.R;

import java.io.File;

/**
 * The app's settings, kept in the default SharedPreferences so that the preference screens
 * (R.xml.dlna_setting, R.xml.dlna_advanced_setting) and this class read and write the same values.
 * CheckBox keys hold booleans; ListPreference and EditTextPreference keys hold strings (numbers are
 * stored as their decimal text).
 */
public class AppSettings {

    // dlna_setting
    static final String KEY_BROADCAST_TWEAKS = "dlna_broadcast_tweaks";
    /**
     * Receiver switches on the main screen; each is a CheckBox boolean read with a default of
     * true.
     */
    static final String KEY_DLNA_RENDERER = "dlna_renderer_enable";
    static final String KEY_AIRPLAY = "airplay_setting_enable";
    static final String KEY_AIRTUNES = "airtunes_setting_enable";
    static final String KEY_CHROMECAST = "dlna_chromecast_enable";
    static final String KEY_DIAL = "dlna_open_dial_enable";
    static final String KEY_DMP = "dlna_dmp_enable";
    static final String KEY_SMB_CLIENT = "dlna_smb_client_enable";
    /**
     * The security mode is an index written as text so its list preference can show it; name and
     * password are plain strings.
     */
    static final String KEY_DEVICE_NAME = "dlna_device_name";
    static final String KEY_AIRPLAY_SEC_MODE = "airplay_setting_sec_mode";
    static final String KEY_AIRPLAY_PASSWORD = "airplay_setting_password";

    // dlna_advanced_setting
    static final String KEY_SUBTITLE = "airreceiver_subtitle";
    /**
     * Subtitle size, audio latency, overscan, player, orientation and resolution are list or text
     * preferences, so their numbers go through getIntString and putIntString.
     */
    static final String KEY_SUBTITLE_SIZE = "airreceiver_subtitle_size";
    static final String KEY_SUBTITLE_BG = "airreceiver_subtitle_bg";
    static final String KEY_SUBTITLE_CHARSET = "airreceiver_subtitle_charset";
    static final String KEY_AUDIO_LATENCY = "airtunes_setting_audio_latency";
    static final String KEY_HORIZONTAL_OVERSCAN = "airreceiver_horizontal_overscan_v3";
    static final String KEY_VERTICAL_OVERSCAN = "airreceiver_vertical_overscan_v3";
    static final String KEY_PLAYER = "dlna_setting_playback_player";
    static final String KEY_YOUTUBE_HD = "dlna_setting_playback_youtube_hd";
    static final String KEY_ORIENTATION = "airmirror_setting_orientation_v3";
    static final String KEY_RECORD = "airmirror_setting_record";
    static final String KEY_RECORD_AUDIO = "airmirror_setting_record_audio";
    static final String KEY_RECORD_PATH = "airmirror_setting_record_path";
    static final String KEY_BLOCK_NEW_CONNECTION = "airplay_setting_block_new_connection";
    static final String KEY_MEDIACODEC = "airmirror_setting_use_mediacodec";
    static final String KEY_TEXTUREVIEW = "airmirror_setting_use_textureview";
    static final String KEY_SUPPORT_ROTATION = "airmirror_setting_support_rotation";
    static final String KEY_FORCE_30FPS = "airmirror_setting_force_30fps";
    static final String KEY_RESOLUTION = "airmirror_setting_resolution_v3";
    static final String KEY_PROTOCOL_SUFFIX = "enable_protocol_suffix";
    static final String KEY_PIP_SUPPORT = "airreceiver_enable_pip_support";
    static final String KEY_UI_STYLE = "airreceiver_ui_style";

    // settings that no preference screen shows
    static final String KEY_PLAYER_LABEL = "dlna_setting_playback_player_label";
    static final String KEY_PLAYER_PACKAGE = "dlna_setting_playback_player_package";
    /**
     * Custom mirror width and height are plain ints, read by getResolution only when the
     * resolution index is CUSTOM_RESOLUTION.
     */
    static final String KEY_RESOLUTION_WIDTH = "airmirror_setting_resolution_width";
    static final String KEY_RESOLUTION_HEIGHT = "airmirror_setting_resolution_height";
    static final String KEY_MIRRORING = "mirroring_enable";
    static final String KEY_AUTO_START = "auto_start_enable";
    static final String KEY_BLUETOOTH = "bluetooth_enable";
    static final String KEY_DEVICE_ANNOUNCEMENT = "device_announcement_enable";
    static final String KEY_SERVICE_DISCOVERY = "service_discovery_enable";
    static final String KEY_KEEP_ALIVE_DISABLED = "keep_alive_disabled";
    static final String KEY_OVERLAY_WARNING_IGNORED = "alert_window_tip_ignored";
    static final String KEY_FPS_DISPLAY = "fps_display_enable";
    static final String KEY_SCRIPT_INJECTION = "script_injection_enable";
    static final String KEY_SURFACE_VIDEO_VIEW_ALLOWED = "surface_video_view_allowed";
    static final String KEY_SURFACE_VIDEO_VIEW_FORCED = "surface_video_view_forced";
    /**
     * Subtitle colour and the two audio buffer values are plain ints that this class only reads,
     * so their defaults apply unless the keys were written elsewhere.
     */
    static final String KEY_SUBTITLE_BG_COLOR = "subtitle_background_color";
    static final String KEY_AUDIO_BUFFER_SIZE = "audio_buffer_size";
    static final String KEY_AUDIO_BUFFER_COUNT = "audio_buffer_count";
    static final String KEY_PLAYER_ACTIVE = "airtunes_player_active";
    // remote-control values (AirReceiverService binder)
    static final String KEY_PHOTO = "remote_photo_enable";
    /**
     * Remote-control values are stored as native ints, booleans and strings, unlike the
     * screen-backed numbers kept as text.
     */
    static final String KEY_VIDEO = "remote_video_enable";
    static final String KEY_LANGUAGE = "remote_language";
    static final String KEY_TITLE = "remote_title";
    static final String KEY_TITLE_MODE = "remote_title_mode";
    static final String KEY_VOLUME = "remote_volume";
    static final String KEY_SPEED = "remote_speed";
    static final String KEY_ROTATION = "remote_rotation";
    static final String KEY_VIDEO_MODE = "remote_video_mode";
    static final String KEY_REPEAT = "remote_repeat";
    static final String KEY_AUTOPLAY = "remote_autoplay";
    static final String KEY_URL = "remote_url";
    static final String KEY_AUDIO_MUTED = "remote_audio_muted";
    static final String KEY_KEEP_AWAKE = "remote_keep_awake";
    /**
     * Purchase and licence-state keys hold ints; the licensed and activation flags hold booleans.
     */
    static final String KEY_PURCHASE_STATE = "purchase_state";
    static final String KEY_LICENSED = "license_valid";
    static final String KEY_LICENSE_STATE = "license_state";
    static final String KEY_ACTIVATION_SAVED = "activation_saved";

    /** Mirror resolutions by the index of airmirror_resolution_array; 9 is the stored custom size. */
    static final int[][] RESOLUTIONS = {
            {1920, 1080}, {1280, 720}, {3840, 2160}, {2560, 1440}, {1280, 800},
            {1920, 1200}, {1024, 768}, {2048, 1536}, {2560, 1600}
    };
    /**
     * One past the last RESOLUTIONS row, so it can never index the array; getResolution checks for
     * it first.
     */
    static final int CUSTOM_RESOLUTION = 9;

    /**
     * Used for string resources and the recording directories.
     */
    private final Context context;
    /**
     * The same preference file the preference screens write, so both sides see each other's
     * values.
     */
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        // Keeps the application context rather than the caller's one, falling back to the given
        // context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // ---- storage helpers ----

    private boolean getBoolean(String key, boolean def) {
        // A key written with another type makes the platform throw ClassCastException; def is
        // returned instead, so a type mix-up reads as the default rather than crashing.
        try {
            return prefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk asynchronously without
        // reporting failure.
        prefs.edit().putBoolean(key, value).apply();
    }

    private String getString(String key, String def) {
        try {
            // Guards against a null result, so callers get def and never null unless def itself is
            // null.
            String value = prefs.getString(key, def);
            return value != null ? value : def;
        } catch (ClassCastException e) {
            return def;
        }
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Reads a number kept as text (List/EditText preferences); unparsable text gives def. */
    private int getIntString(String key, int def) {
        try {
            // The default is passed as text so a missing key parses back to def; spaces are
            // trimmed, so " 20 " gives 20, while "abc" or "" throws NumberFormatException and
            // gives def. A key holding an int instead of text also yields def through getString's
            // ClassCastException path.
            return Integer.parseInt(getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void putIntString(String key, int value) {
        // Writes the decimal text, e.g. 2 as "2", which is what list and text preference widgets
        // read.
        putString(key, String.valueOf(value));
    }

    private int getInt(String key, int def) {
        try {
            // Only keys written with putInt are read here; a text-valued key makes this return
            // def.
            return prefs.getInt(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // ---- receivers and browsers ----

    /** AirPlay video and photo receiver. */
    public boolean isAirPlayEnabled() {
        return getBoolean(KEY_AIRPLAY, true);
    }

    public void setAirPlayEnabled(boolean enabled) {
        putBoolean(KEY_AIRPLAY, enabled);
    }

    /** AirTunes (AirPlay audio) receiver. */
    public boolean isAirTunesEnabled() {
        return getBoolean(KEY_AIRTUNES, true);
    }

    public void setAirTunesEnabled(boolean enabled) {
        putBoolean(KEY_AIRTUNES, enabled);
    }

    /** Google Cast receiver. */
    public boolean isChromecastEnabled() {
        return getBoolean(KEY_CHROMECAST, true);
    }

    public void setChromecastEnabled(boolean enabled) {
        putBoolean(KEY_CHROMECAST, enabled);
    }

    /** DLNA/UPnP media renderer (DMR). */
    public boolean isDlnaRendererEnabled() {
        return getBoolean(KEY_DLNA_RENDERER, true);
    }

    public void setDlnaRendererEnabled(boolean enabled) {
        putBoolean(KEY_DLNA_RENDERER, enabled);
    }

    /** DIAL server (YouTube TV page). */
    public boolean isDialEnabled() {
        return getBoolean(KEY_DIAL, true);
    }

    public void setDialEnabled(boolean enabled) {
        putBoolean(KEY_DIAL, enabled);
    }

    /** DLNA media server browsing (DMP). */
    public boolean isDmpEnabled() {
        return getBoolean(KEY_DMP, true);
    }

    public void setDmpEnabled(boolean enabled) {
        putBoolean(KEY_DMP, enabled);
    }

    /** SMB share browsing. */
    public boolean isSmbClientEnabled() {
        return getBoolean(KEY_SMB_CLIENT, true);
    }

    public void setSmbClientEnabled(boolean enabled) {
        putBoolean(KEY_SMB_CLIENT, enabled);
    }

    /** Screen mirroring (the AirPlay mirroring server on 7100); no preference key on the screens. */
    public boolean isMirroringEnabled() {
        return getBoolean(KEY_MIRRORING, true);
    }

    public void setMirroringEnabled(boolean enabled) {
        putBoolean(KEY_MIRRORING, enabled);
    }

    public boolean isAutoStartEnabled() {
        // Defaults to on and is listed among the keys no preference screen shows.
        return getBoolean(KEY_AUTO_START, true);
    }

    public void setAutoStartEnabled(boolean enabled) {
        putBoolean(KEY_AUTO_START, enabled);
    }

    /** Bluetooth LE announcement of the AirPlay receiver. */
    public boolean isBluetoothEnabled() {
        // Off unless stored; this class has no setter for it.
        return getBoolean(KEY_BLUETOOTH, false);
    }

    public boolean isDeviceAnnouncementEnabled() {
        // Defaults to on; this class only reads it, as it does the service discovery flag below.
        return getBoolean(KEY_DEVICE_ANNOUNCEMENT, true);
    }

    public boolean isServiceDiscoveryEnabled() {
        return getBoolean(KEY_SERVICE_DISCOVERY, true);
    }

    public boolean isKeepAliveDisabled() {
        // Stored in negative form, so the false default means the flag is not set.
        return getBoolean(KEY_KEEP_ALIVE_DISABLED, false);
    }

    public boolean isBroadcastTweaksEnabled() {
        // Screen checkbox that defaults to off, like the protocol suffix switch below.
        return getBoolean(KEY_BROADCAST_TWEAKS, false);
    }

    public void setBroadcastTweaksEnabled(boolean enabled) {
        putBoolean(KEY_BROADCAST_TWEAKS, enabled);
    }

    public boolean isProtocolSuffixEnabled() {
        return getBoolean(KEY_PROTOCOL_SUFFIX, false);
    }

    public void setProtocolSuffixEnabled(boolean enabled) {
        putBoolean(KEY_PROTOCOL_SUFFIX, enabled);
    }

    // ---- names and AirPlay security ----

    /** The one name every receiver announces. */
    public String getDeviceName() {
        // The default is the device model, or the app name when the model is empty; a stored name
        // wins even when it is empty, since getString only replaces null.
        String def = Build.MODEL;
        if (TextUtils.isEmpty(def)) {
            def = context.getString(R.string.app_name);
        }
        return getString(KEY_DEVICE_NAME, def);
    }

    public void setDeviceName(String name) {
        // Unlike the other string setters, null is not replaced by ""; passing null to the editor
        // removes the key, so getDeviceName returns to its default.
        putString(KEY_DEVICE_NAME, name);
    }

    /** Index into airplay_sec_mode_array: 0 none, 1 on-screen code, 2 password. */
    public int getAirPlaySecurityMode() {
        // Stored as text for the list preference; unset or unparsable text gives 0, the
        // no-security mode.
        return getIntString(KEY_AIRPLAY_SEC_MODE, 0);
    }

    public void setAirPlaySecurityMode(int mode) {
        putIntString(KEY_AIRPLAY_SEC_MODE, mode);
    }

    public String getAirPlayPassword() {
        return getString(KEY_AIRPLAY_PASSWORD, "");
    }

    public void setAirPlayPassword(String password) {
        // null becomes "" so the key always holds a string.
        putString(KEY_AIRPLAY_PASSWORD, password != null ? password : "");
    }

    // ---- UI ----

    /** airreceiver_ui_style: 0 auto, 1 TV, 2 phone. */
    public int getUiMode() {
        return getIntString(KEY_UI_STYLE, 0);
    }

    public void setUiMode(int mode) {
        putIntString(KEY_UI_STYLE, mode);
    }

    public CharSequence getAppTitle() {
        // Always the resource app name, never the stored remote title read by getTitle.
        return context.getText(R.string.app_name);
    }

    public boolean isOverlayWarningIgnored() {
        return getBoolean(KEY_OVERLAY_WARNING_IGNORED, false);
    }

    public void setOverlayWarningIgnored(boolean ignored) {
        putBoolean(KEY_OVERLAY_WARNING_IGNORED, ignored);
    }

    public int getHorizontalOverscan() {
        // Overscan in pixels, stored as text; 0 when unset or unparsable.
        return getIntString(KEY_HORIZONTAL_OVERSCAN, 0);
    }

    public void setHorizontalOverscan(int px) {
        putIntString(KEY_HORIZONTAL_OVERSCAN, px);
    }

    public int getVerticalOverscan() {
        return getIntString(KEY_VERTICAL_OVERSCAN, 0);
    }

    public void setVerticalOverscan(int px) {
        putIntString(KEY_VERTICAL_OVERSCAN, px);
    }

    public boolean isPipSupportEnabled() {
        return getBoolean(KEY_PIP_SUPPORT, true);
    }

    public void setPipSupportEnabled(boolean enabled) {
        putBoolean(KEY_PIP_SUPPORT, enabled);
    }

    public boolean isFpsDisplayEnabled() {
        return getBoolean(KEY_FPS_DISPLAY, false);
    }

    public void setFpsDisplayEnabled(boolean enabled) {
        putBoolean(KEY_FPS_DISPLAY, enabled);
    }

    // ---- subtitles ----

    public boolean isSubtitleEnabled() {
        return getBoolean(KEY_SUBTITLE, true);
    }

    public void setSubtitleEnabled(boolean enabled) {
        putBoolean(KEY_SUBTITLE, enabled);
    }

    /** Text size in sp (a value of subtitles_size_values). */
    public int getSubtitleSize() {
        // Falls back to 20 when unset or not a number.
        return getIntString(KEY_SUBTITLE_SIZE, 20);
    }

    public void setSubtitleSize(int size) {
        putIntString(KEY_SUBTITLE_SIZE, size);
    }

    public boolean isSubtitleBackgroundEnabled() {
        return getBoolean(KEY_SUBTITLE_BG, true);
    }

    public void setSubtitleBackgroundEnabled(boolean enabled) {
        putBoolean(KEY_SUBTITLE_BG, enabled);
    }

    /** ARGB colour drawn behind subtitles when the background is on. */
    public int getSubtitleBackgroundColor() {
        // The default 0x99000000 is black with alpha 0x99 (153 of 255, about 60% opaque); read as
        // an int, not text.
        return getInt(KEY_SUBTITLE_BG_COLOR, 0x99000000);
    }

    /** "auto" or a charset name. */
    public String getSubtitleEncoding() {
        return getString(KEY_SUBTITLE_CHARSET, "auto");
    }

    public void setSubtitleEncoding(String charset) {
        putString(KEY_SUBTITLE_CHARSET, charset != null ? charset : "auto");
    }

    // ---- playback ----

    /** dlna_setting_playback_player index; 3 is the external player app (getPlayerPackage). */
    public int getPlayerType() {
        // Stored as text for the list preference; the external app's component and label are kept
        // under separate keys that no screen shows.
        return getIntString(KEY_PLAYER, 0);
    }

    public void setPlayerType(int type) {
        putIntString(KEY_PLAYER, type);
    }

    public String getPlayerLabel() {
        return getString(KEY_PLAYER_LABEL, "");
    }

    public void setPlayerLabel(String label) {
        putString(KEY_PLAYER_LABEL, label != null ? label : "");
    }

    /** The external player as "package/activity", or "" when none is chosen. */
    public String getPlayerPackage() {
        return getString(KEY_PLAYER_PACKAGE, "");
    }

    public void setPlayerPackage(String component) {
        putString(KEY_PLAYER_PACKAGE, component != null ? component : "");
    }

    public boolean isYouTubeHdEnabled() {
        return getBoolean(KEY_YOUTUBE_HD, true);
    }

    public void setYouTubeHdEnabled(boolean enabled) {
        putBoolean(KEY_YOUTUBE_HD, enabled);
    }

    public boolean isMediaCodecEnabled() {
        return getBoolean(KEY_MEDIACODEC, true);
    }

    public void setMediaCodecEnabled(boolean enabled) {
        putBoolean(KEY_MEDIACODEC, enabled);
    }

    /** true: video is drawn on a TextureView, false: on a SurfaceView. */
    public boolean isTextureViewEnabled() {
        // Default false, so the SurfaceView path is used until the switch is turned on.
        return getBoolean(KEY_TEXTUREVIEW, false);
    }

    public void setTextureViewEnabled(boolean enabled) {
        putBoolean(KEY_TEXTUREVIEW, enabled);
    }

    public boolean isSurfaceVideoViewAllowed() {
        // Allowed defaults to true and forced to false; this class only reads both.
        return getBoolean(KEY_SURFACE_VIDEO_VIEW_ALLOWED, true);
    }

    public boolean isSurfaceVideoViewForced() {
        return getBoolean(KEY_SURFACE_VIDEO_VIEW_FORCED, false);
    }

    /** Preferred audio output buffer size in bytes. */
    public int getBufferSize() {
        // Default 65536 bytes (64 KiB); read as an int, so a text value gives the default.
        return getInt(KEY_AUDIO_BUFFER_SIZE, 65536);
    }

    /** Preferred number of audio output buffers. */
    public int getBufferCount() {
        // Default 4 buffers; with the default size that is 4 × 65536 = 262144 bytes in total.
        return getInt(KEY_AUDIO_BUFFER_COUNT, 4);
    }

    public boolean isInjectionEnabled() {
        // Default true; this class only reads it.
        return getBoolean(KEY_SCRIPT_INJECTION, true);
    }

    // ---- AirTunes / mirroring ----

    /** true: AirTunes audio plays without opening the now-playing screen. */
    public boolean isPlayerActive() {
        // Default false when never stored.
        return getBoolean(KEY_PLAYER_ACTIVE, false);
    }

    public void setPlayerActive(boolean active) {
        putBoolean(KEY_PLAYER_ACTIVE, active);
    }

    public int getAudioLatency() {
        // Latency in milliseconds, kept as text for the preference; 0 when unset or unparsable.
        return getIntString(KEY_AUDIO_LATENCY, 0);
    }

    public void setAudioLatency(int ms) {
        putIntString(KEY_AUDIO_LATENCY, ms);
    }

    /** Index into airmirror_orientation_array. */
    public int getOrientation() {
        return getIntString(KEY_ORIENTATION, 0);
    }

    public void setOrientation(int orientation) {
        putIntString(KEY_ORIENTATION, orientation);
    }

    public boolean isRecordEnabled() {
        return getBoolean(KEY_RECORD, false);
    }

    public void setRecordEnabled(boolean enabled) {
        putBoolean(KEY_RECORD, enabled);
    }

    public boolean isRecordAudioEnabled() {
        return getBoolean(KEY_RECORD_AUDIO, false);
    }

    public void setRecordAudioEnabled(boolean enabled) {
        putBoolean(KEY_RECORD_AUDIO, enabled);
    }

    public String getRecordPath() {
        String def;
        // getExternalFilesDir returns null when shared storage is unavailable; the private files
        // directory then supplies a recordings folder, which is not created here.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "recordings");
        }
        def = dir.getAbsolutePath();
        String path = getString(KEY_RECORD_PATH, def);
        // A stored empty path, which setRecordPath writes for null, reads back as the default
        // directory.
        return TextUtils.isEmpty(path) ? def : path;
    }

    public void setRecordPath(String path) {
        putString(KEY_RECORD_PATH, path != null ? path : "");
    }

    public boolean isBlockNewConnection() {
        return getBoolean(KEY_BLOCK_NEW_CONNECTION, false);
    }

    public void setBlockNewConnection(boolean blocked) {
        putBoolean(KEY_BLOCK_NEW_CONNECTION, blocked);
    }

    public boolean isSupportRotation() {
        return getBoolean(KEY_SUPPORT_ROTATION, true);
    }

    public void setSupportRotation(boolean enabled) {
        putBoolean(KEY_SUPPORT_ROTATION, enabled);
    }

    public boolean isForce30Fps() {
        return getBoolean(KEY_FORCE_30FPS, false);
    }

    public void setForce30Fps(boolean enabled) {
        putBoolean(KEY_FORCE_30FPS, enabled);
    }

    /** Index into airmirror_resolution_array (RESOLUTIONS; 9 = custom size). */
    public int getResolutionIndex() {
        // Clamps out-of-range values to 0: a stored "12" or "-1" gives 0 (1920x1080), while 9
        // passes through as the custom size.
        int index = getIntString(KEY_RESOLUTION, 0);
        return (index < 0 || index > CUSTOM_RESOLUTION) ? 0 : index;
    }

    public void setResolutionIndex(int index) {
        putIntString(KEY_RESOLUTION, index);
    }

    /** Stores the custom size used by index 9. */
    public void setResolutionSize(int width, int height) {
        // Both values go in one editor so they are applied together; they are plain ints, not
        // text.
        prefs.edit().putInt(KEY_RESOLUTION_WIDTH, width).putInt(KEY_RESOLUTION_HEIGHT, height).apply();
    }

    /** Fills out[0] = width, out[1] = height of the selected mirror resolution. */
    public void getResolution(int[] out) {
        // out must hold at least two elements. Example: index 1 fills {1280, 720}; index 9 with no
        // stored size fills {1920, 1080} from the first row.
        int index = getResolutionIndex();
        if (index == CUSTOM_RESOLUTION) {
            out[0] = getInt(KEY_RESOLUTION_WIDTH, RESOLUTIONS[0][0]);
            out[1] = getInt(KEY_RESOLUTION_HEIGHT, RESOLUTIONS[0][1]);
        } else {
            out[0] = RESOLUTIONS[index][0];
            out[1] = RESOLUTIONS[index][1];
        }
    }

    // ---- values set by other apps through the service binder (no preference screen) ----

    /** The settings store is usable (it is once this object exists). */
    public boolean isReady() {
        return prefs != null;
    }

    /** AirPlay passcode set by a remote client: the AirPlay password. */
    public String getPasscode() {
        // Shares the password key, so a remotely set passcode and the screen password are one
        // value.
        return getAirPlayPassword();
    }

    public void setPasscode(String passcode) {
        setAirPlayPassword(passcode);
    }

    /** Passcode protection on/off: an AirPlay security mode other than none; on sets the password mode. */
    public boolean isSecure() {
        // Modes 1 and 2 both count as secure.
        return getAirPlaySecurityMode() != 0;
    }

    public void setSecure(boolean secure) {
        // Writes only on a change, so an existing on-screen code mode 1 is kept when secure is
        // requested; turning on from 0 stores password mode 2, and turning off from 1 or 2 stores
        // 0.
        if (secure != isSecure()) {
            setAirPlaySecurityMode(secure ? 2 : 0);
        }
    }

    public boolean isPhotoEnabled() {
        return getBoolean(KEY_PHOTO, true);
    }

    public void setPhotoEnabled(boolean enabled) {
        putBoolean(KEY_PHOTO, enabled);
    }

    public boolean isVideoEnabled() {
        return getBoolean(KEY_VIDEO, true);
    }

    public void setVideoEnabled(boolean enabled) {
        putBoolean(KEY_VIDEO, enabled);
    }

    public String getLanguage() {
        return getString(KEY_LANGUAGE, "");
    }

    public void setLanguage(String language) {
        putString(KEY_LANGUAGE, language != null ? language : "");
    }

    public String getTitle() {
        return getString(KEY_TITLE, "");
    }

    public void setTitle(String title) {
        putString(KEY_TITLE, title != null ? title : "");
    }

    /** 0 = the default title, 2 = the custom title (getTitle). */
    public int getTitleMode() {
        // Read with getInt, so this key must be written as an int; default 0.
        return getInt(KEY_TITLE_MODE, 0);
    }

    public void setTitleMode(int mode) {
        putInt(KEY_TITLE_MODE, mode);
    }

    /** Volume in percent. */
    public int getVolume() {
        // Default 100 when never set; no range check, so any int a client stores is returned.
        return getInt(KEY_VOLUME, 100);
    }

    public void setVolume(int percent) {
        putInt(KEY_VOLUME, percent);
    }

    public int getSpeed() {
        // Default 1; the int type rules out fractional speeds.
        return getInt(KEY_SPEED, 1);
    }

    public void setSpeed(int speed) {
        putInt(KEY_SPEED, speed);
    }

    /** Rotation in degrees. */
    public int getRotation() {
        // Any int is stored as given; nothing reduces it to 0-359.
        return getInt(KEY_ROTATION, 0);
    }

    public void setRotation(int degrees) {
        putInt(KEY_ROTATION, degrees);
    }

    public int getVideoMode() {
        return getInt(KEY_VIDEO_MODE, 0);
    }

    public void setVideoMode(int mode) {
        putInt(KEY_VIDEO_MODE, mode);
    }

    public boolean isRepeat() {
        return getBoolean(KEY_REPEAT, false);
    }

    public void setRepeat(boolean repeat) {
        putBoolean(KEY_REPEAT, repeat);
    }

    public boolean isAutoplay() {
        // Default true when never stored.
        return getBoolean(KEY_AUTOPLAY, true);
    }

    public void setAutoplay(boolean autoplay) {
        putBoolean(KEY_AUTOPLAY, autoplay);
    }

    public String getUrl() {
        return getString(KEY_URL, "");
    }

    public void setUrl(String url) {
        putString(KEY_URL, url != null ? url : "");
    }

    public boolean isAudioMuted() {
        return getBoolean(KEY_AUDIO_MUTED, false);
    }

    public void setAudioMuted(boolean muted) {
        putBoolean(KEY_AUDIO_MUTED, muted);
    }

    public boolean isKeepAwake() {
        return getBoolean(KEY_KEEP_AWAKE, false);
    }

    public void setKeepAwake(boolean keepAwake) {
        putBoolean(KEY_KEEP_AWAKE, keepAwake);
    }

    // ---- licence, trial and purchase ----

    /** Purchase state: -1 none, 0 pending, 1 purchased. */
    public void setPurchaseState(int state) {
        putInt(KEY_PURCHASE_STATE, state);
    }

    public boolean isPurchased() {
        // Only state 1 counts: the -1 default and pending 0 both read as not purchased.
        return getInt(KEY_PURCHASE_STATE, -1) == 1;
    }

    /** A copy stays a trial until it is purchased. */
    public boolean isTrialVersion() {
        // Example: purchase state 0 (pending) still gives true.
        return !isPurchased();
    }

    /** Result of the last licence check. */
    public void setLicensed(boolean licensed) {
        putBoolean(KEY_LICENSED, licensed);
    }

    public boolean isLicenseValid() {
        // False until a licence result has been stored.
        return getBoolean(KEY_LICENSED, false);
    }

    /** A "retry" answer keeps the licence only when the last completed check granted it. */
    public boolean isRetryAllowed() {
        // Reads the same stored flag as isLicenseValid; there is no separate key.
        return isLicenseValid();
    }

    /** OEM licence state; -1 means a licence check must run. */
    public int getLicenseState() {
        // Returns -1 until setLicenseState stores a value.
        return getInt(KEY_LICENSE_STATE, -1);
    }

    public void setLicenseState(int state) {
        putInt(KEY_LICENSE_STATE, state);
    }

    public boolean isActivationSaved() {
        // False until an activation is marked saved.
        return getBoolean(KEY_ACTIVATION_SAVED, false);
    }

    public void setActivationSaved(boolean saved) {
        putBoolean(KEY_ACTIVATION_SAVED, saved);
    }
}
