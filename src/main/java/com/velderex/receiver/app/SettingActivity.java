/*
 * Preference screen that mirrors AppSettings into its checkbox, list and text preferences and
 * applies each change to the shared CastService right away. onCreate loads the XML, removes
 * entries for features DeviceProfile reports as unsupported, sets each remaining widget from the
 * stored values and registers this activity as the change listener. onPreferenceChange then saves
 * the value and starts, stops or restarts the affected services, so prefs and server must be set
 * before any change arrives. An exit entry offers to relaunch the app through a dialog whose
 * reference is cleared on cancel and when the activity is destroyed.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.velderex.receiver.lite.R;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.CastService;
import app.core.DeviceProfile;
import logging.Logger2;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    /**
     * Any callbacks pending on it are dropped in onPause and onDestroy.
     */
    private final Handler handler = new Handler();

    private AppSettings prefs;
    private CastService server;
    /**
     * The exit dialog currently on screen, or null; kept so it can be dismissed before a new one
     * opens or when the activity is destroyed.
     */
    private AlertDialog exitDialog;

    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    private void restartApp() {
        // Launch intent for this package; the activity finishes and sends the new launch before
        // System.exit ends the current process.
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(
                this.getPackageName());
        this.finish();
        this.startActivity(intent);
        System.exit(0);
    }

    /**
     * Restarts every enabled service so it picks up a changed setting such as the device name. All
     * stops run before any start, and disabled services are neither stopped nor started.
     */
    private void syncServices() {
        if (prefs.isDlnaRendererEnabled())
            server.stopDlnaRenderer();
        if (prefs.isAirPlayEnabled())
            server.stopAirPlay();
        if (prefs.isAirTunesEnabled())
            server.stopAirTunes();
        if (prefs.isChromecastEnabled())
            server.stopChromecast();
        if (prefs.isDialEnabled())
            server.stopDial();

        if (prefs.isDlnaRendererEnabled())
            server.startDlnaRenderer();
        if (prefs.isAirPlayEnabled())
            server.startAirPlay();
        if (prefs.isAirTunesEnabled())
            server.startAirTunes();
        if (prefs.isChromecastEnabled())
            server.startChromecast();
        if (prefs.isDialEnabled())
            server.startDial();
    }

    private void showExitDialog() {
        // Closing any earlier dialog first keeps at most one on screen.
        dismissExitDialog();
        exitDialog = new AlertDialog.Builder(this).setTitle(R.string.dlna_setting_exit_title).setMessage(
                R.string.dlna_setting_exit_summary).setCancelable(true).setPositiveButton(
                R.string.dlna_setting_restart,
                (dialog, which) -> restartApp()).setNegativeButton(
                android.R.string.cancel, (dialog, which) -> {
                    // Clears the field only if it still points at this dialog, so a stale dialog
                    // cannot null out a newer one.
                    if (exitDialog == dialog) {
                        dialog.dismiss();
                        exitDialog = null;
                    }
                }).create();

        exitDialog.show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getServer creates and starts the CastService on first use, so opening this screen can be
        // what starts it.
        this.server = ((AppContainer) getApplication()).getServer();
        this.prefs = ((AppContainer) getApplication()).getPrefs();

        addPreferencesFromResource(R.xml.dlna_setting);
        // Each unsupported feature toggle below is removed from this category, so the XML must
        // place those toggles inside it.
        PreferenceCategory category = (PreferenceCategory) findPreference("dlna_setting_generic");

        // Broadcast tweaks
        Preference broadcastTweaks = findPreference("dlna_broadcast_tweaks");
        if (broadcastTweaks != null) {
            // The checkbox is set from AppSettings rather than from the preference's own stored
            // value.
            broadcastTweaks.setOnPreferenceChangeListener(this);
            ((CheckBoxPreference) broadcastTweaks).setChecked(prefs.isBroadcastTweaksEnabled());
        }

        // Remote UPnP Renderer
        Preference dlnaEnable = findPreference("dlna_renderer_enable");
        if (dlnaEnable != null) {
            // Unsupported features are removed outright rather than disabled, so no listener is
            // ever attached to them.
            if (!DeviceProfile.isDlnaRendererSupported()) {
                category.removePreference(dlnaEnable);
            } else {
                dlnaEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) dlnaEnable).setChecked(prefs.isDlnaRendererEnabled());
            }
        }

        // AirPlay Server
        Preference airplayEnable = findPreference("airplay_setting_enable");
        if (airplayEnable != null) {
            if (!DeviceProfile.isAirPlaySupported()) {
                category.removePreference(airplayEnable);
            } else {
                airplayEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) airplayEnable).setChecked(prefs.isAirPlayEnabled());
            }
        }

        // AirTunes Server
        Preference airtunesEnable = findPreference("airtunes_setting_enable");
        if (airtunesEnable != null) {
            if (!DeviceProfile.isAirTunesSupported()) {
                category.removePreference(airtunesEnable);
            } else {
                airtunesEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) airtunesEnable).setChecked(prefs.isAirTunesEnabled());
            }
        }

        // Chromecast
        Preference chromecastEnable = findPreference("dlna_chromecast_enable");
        if (chromecastEnable != null) {
            if (!DeviceProfile.isChromecastSupported()) {
                category.removePreference(chromecastEnable);
            } else {
                chromecastEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) chromecastEnable).setChecked(prefs.isChromecastEnabled());
            }
        }

        // DIAL Server
        Preference dialEnable = findPreference("dlna_open_dial_enable");
        if (dialEnable != null) {
            if (!DeviceProfile.isDialSupported()) {
                category.removePreference(dialEnable);
            } else {
                dialEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) dialEnable).setChecked(prefs.isDialEnabled());
            }
        }

        // DMP
        Preference dmpEnable = findPreference("dlna_dmp_enable");
        if (dmpEnable != null) {
            if (!DeviceProfile.isDmpSupported()) {
                category.removePreference(dmpEnable);
            } else {
                dmpEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) dmpEnable).setChecked(prefs.isDmpEnabled());
            }
        }

        // SMB Client
        Preference smbClientEnable = findPreference("dlna_smb_client_enable");
        if (smbClientEnable != null) {
            if (!DeviceProfile.isSmbClientSupported()) {
                category.removePreference(smbClientEnable);
            } else {
                smbClientEnable.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) smbClientEnable).setChecked(prefs.isSmbClientEnabled());
            }
        }

        // Miracast
        Preference miracast = findPreference("dlna_setting_miracast");
        if (miracast != null) {
            // The Miracast entry is kept only below Android O and only when the device supports
            // it; otherwise it is removed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && DeviceProfile.isMiracastSupported()) {
                // A failed launch of the Wi-Fi Direct screen is logged instead of crashing
                // settings, and the click counts as handled either way.
                miracast.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent intent = new Intent(this,
                                WiFiDirectMainActivity.class);
                        startActivity(intent);
                    } catch (Throwable tr) {
                        Logger2.debug("SettingActivity", "", tr);
                    }

                    return true;
                });
            } else {
                category.removePreference(miracast);
            }
        }
        
        // Device Name
        Preference devName = findPreference("dlna_device_name");
        if (devName != null) {
            devName.setOnPreferenceChangeListener(this);
            ((EditTextPreference) devName).setText(prefs.getDeviceName());
            // The summary shows the stored name until onPreferenceChange replaces it with a new
            // one.
            devName.setSummary(prefs.getDeviceName());
        }

        // AirPlay setting : Security Mode
        Preference secMode = findPreference("airplay_setting_sec_mode");
        if (secMode != null) {
            secMode.setOnPreferenceChangeListener(this);
            // Runs the change handler once with the stored mode to fill in the summary and set
            // whether the password entry is enabled; old and new values are equal here, so no
            // service restarts.
            onPreferenceChange(secMode, String.valueOf(prefs.getAirPlaySecurityMode()));
        }

        // AirPlay setting : Password
        Preference password = findPreference("airplay_setting_password");
        if (password != null) {
            password.setOnPreferenceChangeListener(this);
            // The password itself is never shown: a stored one appears as a fixed mask, an empty
            // one as a blank summary.
            if (TextUtils.isEmpty(prefs.getAirPlayPassword())) {
                password.setSummary("");
            } else {
                password.setSummary("*********");
            }
        }

        // Exit
        Preference exitPref = findPreference("dlna_setting_exit");
        if (exitPref != null) {
            exitPref.setOnPreferenceClickListener(preference -> {

                showExitDialog();
                return true;
            });
        }

        // Advanced Setting
        Preference advSetting = findPreference("dlna_advanced_setting");
        if (advSetting != null) {
            advSetting.setOnPreferenceClickListener(preference -> {

                Intent intent = new Intent(this, AdvancedSettingActivity.class);
                startActivity(intent);

                return true;
            });
        }

        // Help
        Preference help = findPreference("dlna_help");
        if (help != null) {
            help.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);

                return true;
            });
        }

        BaseActivity.initActivity(this);
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Branches match on the preference key; keys not listed fall through and are still
        // accepted.
        try {
            final String key = preference.getKey();

            if (key.equals("dlna_broadcast_tweaks")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setBroadcastTweaksEnabled(isChecked);
                // Restarts the enabled services so the new tweak setting takes effect.
                syncServices();
            } else if (key.equals("dlna_device_name")) {
                prefs.setDeviceName((String) newValue);
                preference.setSummary((String) newValue);
                // Enabled services are restarted so they pick up the new name.
                this.syncServices();
            } else if (key.equals("dlna_renderer_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setDlnaRendererEnabled(isChecked);
                if (isChecked) {
                    server.startDlnaRenderer();
                } else {
                    server.stopDlnaRenderer();
                }
            } else if (key.equals("dlna_chromecast_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setChromecastEnabled(isChecked);
                if (isChecked) {
                    server.startChromecast();
                } else {
                    server.stopChromecast();
                }
            } else if (key.equals("airplay_setting_sec_mode")) {
                ListPreference secMode = (ListPreference) preference;
                int oldValue = prefs.getAirPlaySecurityMode();
                // The list value is a string index into the summary array; for example, "2"
                // selects secModes[2]. A non-numeric or out-of-range value throws and is logged,
                // but the change is still accepted.
                int secValue = Integer.parseInt((String) newValue);
                String[] secModes = getResources().getStringArray(
                        R.array.airplay_sec_mode_array);
                String secModeSummary = secModes[secValue];

                Preference password = findPreference("airplay_setting_password");
                secMode.setSummary(secModeSummary);
                prefs.setAirPlaySecurityMode(secValue);
                // Mode 1 wipes any stored password along with its masked summary.
                if (secValue == 1) {
                    prefs.setAirPlayPassword("");
                    if (password != null) {
                        password.setSummary("");
                    }
                }

                if (password != null) {
                    // The password entry is editable only in mode 2.
                    password.setEnabled(secValue == 2);
                }

                // Restarts happen only on a real change and only for running servers; for example,
                // switching from 2 to 1 with AirPlay on stops and starts AirPlay, while the call
                // from onCreate restarts nothing.
                if (oldValue != secValue && prefs.isAirPlayEnabled()) {
                    server.stopAirPlay();
                    server.startAirPlay();
                }
                if (oldValue != secValue && prefs.isAirTunesEnabled()) {
                    server.stopAirTunes();
                    server.startAirTunes();
                }
            } else if (key.equals("airplay_setting_password")) {
                String password = (String) newValue;
                prefs.setAirPlayPassword(password);
                // Uses the same masking as onCreate, so the summary never reveals the password.
                if (TextUtils.isEmpty(password)) {
                    preference.setSummary("");
                } else {
                    preference.setSummary("*********");
                }

                // Any password change restarts enabled AirPlay and AirTunes servers, even when the
                // new value equals the old one.
                if (prefs.isAirPlayEnabled()) {
                    server.stopAirPlay();
                    server.startAirPlay();
                }
                if (prefs.isAirTunesEnabled()) {
                    server.stopAirTunes();
                    server.startAirTunes();
                }
            } else if (key.equals("airplay_setting_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setAirPlayEnabled(isChecked);
                if (isChecked) {
                    server.startAirPlay();
                } else {
                    server.stopAirPlay();
                }
            } else if (key.equals("airtunes_setting_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setAirTunesEnabled(isChecked);
                if (isChecked) {
                    server.startAirTunes();
                } else {
                    server.stopAirTunes();
                }
            } else if (key.equals("dlna_open_dial_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setDialEnabled(isChecked);
                if (isChecked) {
                    server.startDial();
                } else {
                    server.stopDial();
                }
            } else if (key.equals("dlna_dmp_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setDmpEnabled(isChecked);
                if (isChecked) {
                    server.startDmp();
                } else {
                    server.stopDmp();
                }
            } else if (key.equals("dlna_smb_client_enable")) {
                boolean isChecked = (Boolean) newValue;
                prefs.setSmbClientEnabled(isChecked);
                if (isChecked) {
                    server.startSmbClient();
                } else {
                    server.stopSmbClient();
                }
            }
        } catch (Throwable tr) {
            // Failures such as a bad cast or a throwing service call are logged and swallowed.
            Logger2.debug("SettingActivity", "", tr);
        }

        // Always true, so the framework stores the new value even when applying it failed.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending callbacks so none run while the screen is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        // Dismissing here keeps the dialog from outliving its activity's window.
        dismissExitDialog();
    }
}
