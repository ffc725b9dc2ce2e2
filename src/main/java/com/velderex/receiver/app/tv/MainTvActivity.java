/*
 * Hosts the TV home screen: it attaches a rotating leanback background, shows MainFragment, and
 * runs a startup chain that asks for missing runtime permissions, then the overlay permission,
 * then a license check for trial builds. The permission and overlay steps continue the chain from
 * onRequestPermissionsResult with code 10000 and onActivityResult with code 10001. One Handler
 * runs the background rotator, a randomized keep-alive to the cast service and the license poll;
 * onPause removes them all and onResume restarts the rotator and the keep-alive. The receiver
 * service is started or stopped from settings and license state.
 */
package com.velderex.receiver.app.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.CastService;
import app.core.DeviceProfile;
import app.core.LicenseThread;
import app.core.ViewUtils;

import com.velderex.receiver.app.AirReceiverService;
import com.velderex.receiver.lite.R;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import app.core.MainFragment;

public class MainTvActivity extends FragmentActivity {
    /**
     * Thirteen background drawables; the rotator picks one at random each time, possibly the same
     * one again.
     */
    private static final int[] backgroundResIds = new int[]{
            R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5,
            R.drawable.bg_6, R.drawable.bg_7, R.drawable.bg_8, R.drawable.bg_9, R.drawable.bg_10,
            R.drawable.bg_11, R.drawable.bg_12, R.drawable.bg_13
    };

    /**
     * Most recently created instance, so finishMainTv can close it from elsewhere; onDestroy
     * clears it only while it still points to that instance.
     */
    private static MainTvActivity currentInstance;

    public static void finishMainTv() {
        if (currentInstance != null) {
            // close the active instance of this activity
            currentInstance.finish();
            currentInstance = null;
        }
    }

    private BackgroundManager backgroundManager;
    private final Handler handler = new Handler();
    private CastService receiverController;
    private AppSettings settings;
    private LicenseThread licenseManager;
    private AlertDialog trialDialog;

    private final Runnable backgroundRotator = new Runnable() {
        @Override
        public void run() {
            // The image changes every 3 minutes (180000 ms).
            int resourceIndex = new Random().nextInt(backgroundResIds.length);
            backgroundManager.setDrawable(ContextCompat.getDrawable(MainTvActivity.this, backgroundResIds[resourceIndex]));
            // Reposting itself keeps the rotation going until onPause clears the handler.
            handler.postDelayed(this, 3 * 60 * 1000L);
        }
    };

    private final Runnable licenseCheckTask = new Runnable() {
        public void run() {
            // Polls once a second until isLicensed returns true, then shows the trial dialog only
            // for trial builds.
            if (!licenseManager.isLicensed()) {
                handler.postDelayed(this, 1000L);
                return;
            }

            if (isTrialLicense()) {
                showTrialDialog();
            }
        }
    };

    private final Runnable keepAliveTask = new Runnable() {
        public void run() {
            // Once keep-alive is disabled in settings the task stops rescheduling itself; onResume
            // posts it again.
            if (!settings.isKeepAliveDisabled()) {
                receiverController.sendKeepAlive();
                handler.postDelayed(this, nextRetryDelay());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_main);
        currentInstance = this;
        backgroundManager = BackgroundManager.getInstance(this);
        backgroundManager.attach(getWindow());
        // The application must be an AppContainer, or these casts throw; it supplies the cast
        // server, the settings and the license manager used throughout.
        receiverController = ((AppContainer) getApplication()).getServer();
        settings = ((AppContainer) getApplication()).getPrefs();
        licenseManager = ((AppContainer) getApplication()).getBackgroundService();
        requestStartupPermissions();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            MainFragment browse = new MainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, browse).commit();
        }
    }

    /**
     * Collects the permissions this device and its settings need, keeps those not yet granted and
     * requests them under code 10000. With none missing, or below API 23, it goes straight to the
     * overlay check and the service update. Example: on Android 13 needing storage with Bluetooth
     * off, it asks for notifications plus the three media permissions.
     */
    private void requestStartupPermissions() {
        ArrayList<String> wanted = new ArrayList<String>();
        ArrayList<String> required = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add("android.permission.POST_NOTIFICATIONS");
        }
        if (DeviceProfile.needsStoragePermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                wanted.addAll(Arrays.asList("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO"));
            } else {
                wanted.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        // Bluetooth permissions are wanted only when the device supports Bluetooth and both
        // AirPlay and Bluetooth are enabled.
        if (DeviceProfile.supportsBluetooth() && settings.isAirPlayEnabled() && settings.isBluetoothEnabled()) {
            wanted.add("android.permission.BLUETOOTH");
            wanted.add("android.permission.BLUETOOTH_ADMIN");
        }

        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                required.add(permission);
            }
        }

        if (required.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, required.toArray(new String[0]), 10000);
        } else {
            checkOverlayPermission();
            updateAirReceiverService();
        }
    }

    private void checkOverlayPermission() {
        // The dialog appears only on API 29+ without the overlay permission and unless the user
        // chose to ignore it; otherwise the license check follows at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this) && !settings.isOverlayWarningIgnored()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dlna_setting_alert_window_tips)
                    .setCancelable(true)
                    .setPositiveButton(R.string.preferences, (d, w) -> {
                        try {
                            // Opens this app's overlay settings page, falling back to the app
                            // management list if that screen cannot start; code 10001 resumes the
                            // chain in onActivityResult, and if both launches fail the license
                            // check runs directly.
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 10001);
                        } catch (Throwable e) {
                            Logger2.debug("MainTvActivity", "", e);
                            try {
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), 10001);
                            } catch (Throwable t) {
                                Logger2.debug("MainTvActivity", "", t);
                                scheduleLicenseCheck();
                            }
                        }
                    })
                    .setNeutralButton(R.string.dlna_setting_ignore, (d, w) -> {
                        // Ignoring is stored in settings, so later starts skip the dialog.
                        settings.setOverlayWarningIgnored(true);
                        scheduleLicenseCheck();
                    })
                    .setNegativeButton(this.getResources().getString(android.R.string.cancel), (d, w) -> {
                        scheduleLicenseCheck();
                    })
                    .create().show();
        } else {
            scheduleLicenseCheck();
        }
    }

    private void updateAirReceiverService() {
        try {
            // The service runs when the app is not purchased or any of AirPlay, DLNA renderer,
            // Chromecast or mirroring is on; only a purchased build with all four off stops it.
            if (!licenseManager.isPurchased() || settings.isAirPlayEnabled() || settings.isDlnaRendererEnabled() || settings.isChromecastEnabled() || settings.isMirroringEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ViewUtils.shouldUseForegroundService(this)) {
                    startForegroundService(new Intent(this, AirReceiverService.class));
                } else {
                    startService(new Intent(this, AirReceiverService.class));
                }
            } else {
                stopService(new Intent(this, AirReceiverService.class));
            }
            // Announcement and discovery start regardless of whether the service runs; any error
            // is logged, not rethrown.
            if (settings.isDeviceAnnouncementEnabled()) {
                receiverController.startDeviceAnnouncement();
            }
            if (settings.isServiceDiscoveryEnabled()) {
                receiverController.startServiceDiscovery();
            }
        } catch (Throwable e) {
            Logger2.error("MainTvActivity", "", e);
        }
    }

    /**
     * Only trial builds are checked. Removing a queued check first leaves one pending task even
     * when several dialog paths call this.
     */
    private void scheduleLicenseCheck() {
        if (isTrialLicense()) {
            licenseManager.requestLicenseCheck();
            handler.removeCallbacks(licenseCheckTask);
            handler.postDelayed(licenseCheckTask, 1000L);
        }
    }

    private int nextRetryDelay() {
        try {
            // nextInt(7000) returns 0 to 6999, so the delay is 7000 to 13999 ms; if that throws, a
            // flat 7000 ms is used.
            return 7 * 1000 + (new Random().nextInt(7 * 1000));
        } catch (Throwable e) {
            return 7 * 1000;
        }
    }

    public void openPurchasePage() {
        licenseManager.purchaseProduct(this);
    }

    private boolean isTrialLicense() {
        return settings.isTrialVersion();
    }

    private void showTrialDialog() {
        // Any trial dialog already open is dismissed so only one is on screen.
        if (trialDialog != null) {
            trialDialog.dismiss();
            trialDialog = null;
        }
        // Not cancelable, so the user must pick trying it or buying; Buy opens the purchase flow.
        trialDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.license_trial_title)
                .setMessage(R.string.license_trial)
                .setCancelable(false)
                .setPositiveButton(R.string.try_it, (dlg, w) -> {
                    trialDialog = null;
                })
                .setNegativeButton(this.getResources().getString(R.string.buy), (dlg, w) -> {
                    trialDialog = null;
                    openPurchasePage();
                })
                .create();
        trialDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background changes at once and then on its own timer; the first keep-alive waits 7
        // to 14 seconds.
        handler.post(this.backgroundRotator);
        handler.postDelayed(this.keepAliveTask, nextRetryDelay());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending task on the handler, including the license poll, which onResume does
        // not post again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the overlay settings screen continues with the license check whatever the
        // result code.
        if (requestCode == 10001) {
            scheduleLicenseCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops fragments first; only at the root does it ask whether to exit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(true).setPositiveButton(R.string.exit, (dialog, which) -> {
                    try {
                        // Exit stops the receiver service before finishing; a failure to stop it
                        // is ignored.
                        stopService(new Intent(this, AirReceiverService.class));
                    } catch (Throwable e) {
                    }
                    finish();

                });
        // add "run in background" choice
        if (!isTrialLicense()) {
            // Offered only outside trial builds; it finishes the activity without stopping the
            // service.
            builder.setNegativeButton(getResources().getString(R.string.run_in_background), (dialog, which) -> finish());
        }
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) {
            currentInstance = null;
        }
        backgroundManager.release();
        if (trialDialog != null) {
            trialDialog.dismiss();
            trialDialog = null;
        }
        // Announcement and discovery started in updateAirReceiverService are stopped along with
        // the activity.
        receiverController.stopDeviceAnnouncement();
        receiverController.stopServiceDiscovery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The chain continues whether or not the permissions were granted; grantResults is not
        // inspected.
        if (requestCode == 10000) {
            checkOverlayPermission();
            updateAirReceiverService();
        }
    }
}
