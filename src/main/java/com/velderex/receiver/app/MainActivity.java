/*
 * Serves as the home activity. It pulls the cast service, the settings and the license thread from
 * the application. On creation it runs this chain: runtime permissions, then the
 * overlay-permission dialog, then the license check. Each step continues either directly or
 * through the permission or activity-result callbacks. Next to the permission step it starts or
 * stops the receiver service. While resumed, one handler rotates the background image every three
 * minutes and sends keep-alives every 7 to 14 seconds. onPause clears that handler, and onResume
 * reposts both loops. A static reference lets closeMainActivity finish the current instance from
 * elsewhere.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velderex.receiver.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.CastService;
import app.core.DeviceProfile;
import app.core.LicenseThread;
import app.core.MainFragment;
import app.core.ViewUtils;
import logging.Logger2;

public class MainActivity extends FragmentActivity {

    /**
     * These request codes tell the permission callback and the activity result callback apart.
     */
    private static final int REQUEST_PERMISSIONS = 10000;
    private static final int REQUEST_SETTINGS = 10001;
    /**
     * The background changes every 180,000 ms (3 minutes). The license poll repeats every 1,000
     * ms.
     */
    private static final long BACKGROUND_DELAY = 180000;
    private static final long LICENSE_DELAY = 1000;
    private static final int[] backgroundImages = new int[]{
            R.drawable.bg_1,
            R.drawable.bg_2,
            R.drawable.bg_3,
            R.drawable.bg_4,
            R.drawable.bg_5,
            R.drawable.bg_6,
            R.drawable.bg_7,
            R.drawable.bg_8,
            R.drawable.bg_9,
            R.drawable.bg_10,
            R.drawable.bg_11,
            R.drawable.bg_12,
            R.drawable.bg_13
    };
    /**
     * Set in onCreate. Cleared by closeMainActivity, or by onDestroy when it still points to this
     * instance.
     */
    private static MainActivity activeInstance;

    private final Handler handler = new Handler();
    private final Runnable backgroundRotator = new Runnable() {
        @Override
        public void run() {
            // The index is drawn uniformly from 0 to 12, so the same image can come up twice in a
            // row. The runnable reposts itself, so it keeps running until onPause clears the
            // handler.
            int index = new Random().nextInt(backgroundImages.length);
            backgroundView.setImageResource(backgroundImages[index]);
            handler.postDelayed(this, BACKGROUND_DELAY);
        }
    };
    private final Runnable licenseChecker = new Runnable() {
        @Override
        public void run() {
            // Polls every second until the license manager reports a license. Then it stops
            // polling and shows the trial dialog if the settings report a trial version.
            if (licenseManager.isLicensed()) {
                if (isTrialExpired()) {
                    showTrialDialog();
                }
                return;
            }
            handler.postDelayed(this, LICENSE_DELAY);
        }
    };
    private final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // Once keep-alives are disabled the task stops rescheduling itself. Only the next
            // onResume posts it again.
            if (!settings.isKeepAliveDisabled()) {
                castController.sendKeepAlive();
                handler.postDelayed(this, randomDelayMillis());
            }
        }
    };

    private ImageView backgroundView;
    private CastService castController;
    private AppSettings settings;
    private LicenseThread licenseManager;
    /**
     * Holds the dialog currently shown, so that showTrialDialog and onDestroy can dismiss it.
     */
    private AlertDialog trialDialog;

    private void checkOverlayPermission() {
        // The dialog appears only on API 29 and above, when overlay drawing is not granted and the
        // user has not chosen to ignore the warning. In every other case the chain moves straight
        // to the license check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this) && !settings.isOverlayWarningIgnored()) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.dlna_setting_alert_window_tips)
                    .setCancelable(true)
                    .setPositiveButton(R.string.preferences,
                            (dialog, id) -> {
                                try {
                                    // Opens this app's overlay settings page. If that fails, it
                                    // opens the general application settings. Either way, the
                                    // return lands in onActivityResult. If both fail, the license
                                    // check starts directly.
                                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + MainActivity.this.getPackageName())), REQUEST_SETTINGS);
                                } catch (Throwable th) {
                                    Logger2.error("MainActivity", "", th);
                                    try {
                                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), REQUEST_SETTINGS);
                                    } catch (Throwable th2) {
                                        Logger2.error("MainActivity", "", th2);
                                        startLicenseCheck();
                                    }
                                }
                            })
                    .setNeutralButton(R.string.dlna_setting_ignore,
                            (dialog, id) -> {
                                // Ignoring saves the choice, so later calls skip the dialog and go
                                // straight to the license check.
                                settings.setOverlayWarningIgnored(true);
                                startLicenseCheck();
                            })
                    .setNegativeButton(getResources().getString(android.R.string.cancel),
                            (dialog, id) -> startLicenseCheck())
                    .create()
                    .show();
            return;
        }
        startLicenseCheck();
    }

    /**
     * Builds the list of needed permissions. On API 33 and above this is notifications plus the
     * three media permissions when DeviceProfile needs storage; below 33 it is write storage.
     * Bluetooth permissions are added only when the device supports Bluetooth and both the AirPlay
     * and Bluetooth settings are on. Only permissions not yet granted are requested.
     */
    private void requestRuntimePermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsRequested = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsNeeded.add("android.permission.POST_NOTIFICATIONS");
        }
        if (!DeviceProfile.needsStoragePermission()) {
            // no storage permission needed
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsNeeded.addAll(Arrays.asList("android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_AUDIO",
                    "android.permission.READ_MEDIA_VIDEO"));
        } else {
            permissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (DeviceProfile.supportsBluetooth() && settings.isAirPlayEnabled() && settings.isBluetoothEnabled()) {
            permissionsNeeded.add("android.permission.BLUETOOTH");
            permissionsNeeded.add("android.permission.BLUETOOTH_ADMIN");
        }

        for (String permission : permissionsNeeded) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequested.add(permission);
            }
        }
        // Below API 23, permissions are granted at install, so the chain continues here. When a
        // request is made, onRequestPermissionsResult continues it instead.
        if (permissionsRequested.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissionsRequested.toArray(new String[0]), REQUEST_PERMISSIONS);
            return;
        }
        checkOverlayPermission();
        updateReceiverService();
    }

    public static void closeMainActivity() {
        if (activeInstance != null) {
            activeInstance.finish();
            activeInstance = null;
        }
    }

    private int randomDelayMillis() {
        try {
            // nextInt(7000) returns 0 to 6999, so the delay falls between 7,000 and 13,999 ms.
            return 7000 + new Random().nextInt(7000);
        } catch (Throwable th) {
            return 7000;
        }
    }

    private boolean isTrialExpired() {
        return settings.isTrialVersion();
    }

    /**
     * Dismisses any earlier dialog first, so at most one is shown. The dialog cannot be cancelled,
     * so the user must pick Try or Buy. Both clear the field, and Buy also starts the purchase.
     */
    private void showTrialDialog() {
        if (trialDialog != null) {
            trialDialog.dismiss();
            trialDialog = null;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.license_trial_title)
                .setMessage(R.string.license_trial)
                .setCancelable(false)
                .setPositiveButton(R.string.try_it,
                        (d, which) -> {
                            trialDialog = null;
                        })
                .setNegativeButton(getResources().getString(R.string.buy),
                        (d, which) -> {
                            trialDialog = null;
                            buyLicense();
                        })
                .create();
        trialDialog = dialog;
        dialog.show();
    }

    /**
     * Runs only for a trial version. Removing pending callbacks before reposting keeps repeated
     * calls from starting a second polling loop.
     */
    private void startLicenseCheck() {
        if (isTrialExpired()) {
            licenseManager.requestLicenseCheck();
            handler.removeCallbacks(licenseChecker);
            handler.postDelayed(licenseChecker, LICENSE_DELAY);
        }
    }

    private void updateReceiverService() {
        try {
            // The service is stopped only when a purchase exists and all four receiver features
            // are off. Otherwise it runs as a foreground service on API 26 and above if ViewUtils
            // asks for one, and as a plain service elsewhere. Any Throwable from these steps is
            // caught and ignored.
            if (licenseManager.isPurchased() && !settings.isAirPlayEnabled() && !settings.isMirroringEnabled()
                    && !settings.isDlnaRendererEnabled() && !settings.isChromecastEnabled()) {
                stopService(new Intent(this, AirReceiverService.class));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ViewUtils.shouldUseForegroundService(this)) {
                startForegroundService(new Intent(this, AirReceiverService.class));
            } else {
                startService(new Intent(this, AirReceiverService.class));
            }

            if (settings.isDeviceAnnouncementEnabled()) {
                castController.startDeviceAnnouncement();
            }
            if (settings.isServiceDiscoveryEnabled()) {
                castController.startServiceDiscovery();
            }
        } catch (Throwable th) {
        }
    }

    public void buyLicense() {
        licenseManager.purchaseProduct(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. Returning from either settings screen simply continues with
        // the license check.
        if (requestCode == REQUEST_SETTINGS) {
            startLicenseCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // An open fragment back stack is popped first. The exit dialog appears only at the root.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(true)
                .setPositiveButton(R.string.exit, (dialog, id) -> {
                    try {
                        // Exit stops the receiver service before finishing. Run in background
                        // finishes the activity but leaves the service running, and it is offered
                        // only when the settings do not report a trial version.
                        stopService(new Intent(MainActivity.this, AirReceiverService.class));
                    } catch (Throwable th) {
                    }
                    MainActivity.this.finish();
                });

        if (!isTrialExpired()) {
            dialogBuilder.setNegativeButton(getResources().getString(R.string.run_in_background),
                    (dialog, which) -> MainActivity.this.finish());
        }

        dialogBuilder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        activeInstance = this;
        backgroundView = findViewById(R.id.ivBackground);
        // The three collaborators must be assigned before requestRuntimePermissions, because the
        // chain it starts reads the settings and calls the license manager.
        castController = ((AppContainer) getApplication()).getServer();
        settings = ((AppContainer) getApplication()).getPrefs();
        licenseManager = ((AppContainer) getApplication()).getBackgroundService();

        requestRuntimePermissions();

        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, mainFragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps a newer instance, already stored by its own onCreate, from being
        // cleared.
        if (activeInstance == this) {
            activeInstance = null;
        }
        if (trialDialog != null) {
            trialDialog.dismiss();
            trialDialog = null;
        }
        castController.stopDeviceAnnouncement();
        castController.stopServiceDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending runnable on this handler, so background rotation, keep-alives and
        // any license poll all stop while paused. onResume reposts only the first two.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            checkOverlayPermission();
            updateReceiverService();
        }
    }

    public void onResume() {
        super.onResume();
        // The background changes right away. The first keep-alive waits a random 7 to 14 seconds.
        handler.post(backgroundRotator);
        handler.postDelayed(keepAliveTask, randomDelayMillis());
    }
}
