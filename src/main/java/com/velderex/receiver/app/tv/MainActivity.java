/*
 * Main TV screen of the receiver. In onCreate it takes the shared controller, settings and license
 * state from the Application, requests missing runtime permissions, then checks the overlay
 * permission and starts or stops the receiver service. Every overlay dialog button leads to
 * scheduleServiceCheck, which requests a license check and polls it each second, then shows a
 * restart dialog once licensed while the service flag is set. While resumed, one Handler rotates a
 * random background and sends keep-alives. A static reference to the live instance lets other code
 * close it.
 */
package com.velderex.receiver.app.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.velderex.receiver.app.AirReceiverService;
import com.velderex.receiver.lite.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import app.core.LicenseThread;
import app.core.CastService;
import app.core.AppContainer;
import app.core.AppSettings;
import app.core.DeviceProfile;

import app.core.MainFragment;

public class MainActivity extends FragmentActivity
{
    /**
     * Every runnable here is posted through this one handler, so onPause can cancel all of them in
     * a single call.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreate. onDestroy clears it only if it still points at this instance, so a newer
     * activity's reference is kept.
     */
    private static MainActivity currentInstance;

    private androidx.leanback.app.BackgroundManager backgroundManager;

    /**
     * Pool of 13 drawables picked at random for the background. The same entry can come up twice
     * in a row.
     */
    private static final int[] backgroundImageIds = new int[] {
            R.drawable.android_logo, R.drawable.airreceiver, R.drawable.airphotos,
            R.drawable.airhomescreen, R.drawable.airvideos, R.drawable.airaudio,
            R.drawable.airreminder, R.drawable.airgallery, R.drawable.airnote,
            R.drawable.android_logo1, R.drawable.android_logo2, R.drawable.android_logo3,
            R.drawable.android_logo4
    };
    /**
     * The restart dialog currently tracked. It is cleared by its buttons, by a new dialog or by
     * onDestroy.
     */
    private AlertDialog dialog;

    private AppSettings settings;
    private CastService receiverController;
    private LicenseThread receiverState;

    private final Runnable backgroundRotator = new Runnable()
    {
        @Override
        public void run()
        {
            // Picks an index in 0..12. The runnable then reposts itself every 180000 ms (3
            // minutes) until onPause clears the handler.
            int imageIndex = new Random().nextInt(backgroundImageIds.length);
            backgroundManager.setDrawable(ContextCompat.getDrawable(MainActivity.this, backgroundImageIds[imageIndex]));
            handler.postDelayed(backgroundRotator, 1000 * 60 * 3);
        }
    };

    // 每秒检查一次，直到检查完成；若服务已启用则弹出重启对话框
    private final Runnable serviceStartWatcher = new Runnable() {
        @Override
        public void run() {
            // Polls every second while not licensed. Once licensed, it shows the dialog only if
            // the service flag is still set, and it stops polling either way.
            if (!receiverState.isLicensed()) {
                handler.postDelayed(this, 1000);
            } else if (isServiceEnabled()) {
                showStopServiceDialog();
            }
        }
    };

    // 以随机间隔定期发送保活请求
    private final Runnable periodicKeepAlive = new Runnable() {
        @Override
        public void run() {
            // Once keep-alive is disabled the chain ends, and only the next onResume starts it
            // again.
            if (!settings.isKeepAliveDisabled() ){
                receiverController.sendKeepAlive();
                handler.postDelayed(periodicKeepAlive, randomDelayMs());
            }
        }
    };

    private void showStopServiceDialog() {
        // Dismisses any earlier dialog first, so at most one is tracked.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        String title = getResources().getString(R.string.restart_receiver_dialog_title);
        String message = getResources().getString(R.string.restart_receiver_dialog_message);
        // The dialog is not cancelable, so a button must be chosen. The positive button only
        // forgets the dialog; the negative one runs restartReceiver.
        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.try_it, this::dismissDialog)
                .setNegativeButton(
                        getResources().getString(R.string.restart_receiver_dialog_stop_button),
                        this::dismissDialogAndRestart
                )
                .create();
        dialog.show();
    }

    // 服务启用时开始检查，并在一秒后开始轮询检查结果
    private void scheduleServiceCheck() {
        // Does nothing unless the service flag is set. Removing the watcher first keeps a single
        // polling chain when several paths call this.
        if (isServiceEnabled()) {
            receiverState.requestLicenseCheck();
            handler.removeCallbacks(serviceStartWatcher);
            handler.postDelayed(serviceStartWatcher, 1000);
        }
    }

    // 开启或关闭服务
    private void startOrStopReceiverService() {
        // Stops the service only when purchased and all four receiver features are off. In every
        // other case it is started, so an unpurchased install always starts it.
        try {
            if (receiverState.isPurchased() &&
                    !settings.isAirPlayEnabled() && !settings.isMirroringEnabled() &&
                    !settings.isDlnaRendererEnabled() && !settings.isChromecastEnabled()) {
                stopService(new Intent(this, AirReceiverService.class));
            } else {
                // From Android O onward, a service started this way must be launched with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, AirReceiverService.class));
                } else {
                    startService(new Intent(this, AirReceiverService.class));
                }
            }
            // Announcement and discovery start even if the service was just stopped. Any exception
            // is only logged.
            if (settings.isDeviceAnnouncementEnabled()) {
                receiverController.startDeviceAnnouncement();
            }
            if (settings.isServiceDiscoveryEnabled()){
                receiverController.startServiceDiscovery();
            }
        } catch (Throwable e) {
            logging.Logger2.error("MainActivity", "", e);
        }
    }

    // 检查是否允许显示悬浮窗，如果不允许则弹出对话框，让用户打开悬浮窗权限设置、忽略或跳过
    private void checkOverlayPermission() {
        // 仅在 Android 10 及以上设备上检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this) && !settings.isOverlayWarningIgnored()) {
            // Shown only on Android Q and above, when overlays are not allowed and the warning is
            // not ignored. Each button leads to scheduleServiceCheck, either directly or after the
            // settings screen returns.
            String message = getResources().getString(R.string.overlay_permission_message);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.preferences, this::openOverlaySettings)
                    .setNeutralButton(R.string.overlay_permission_ignore_button, this::ignoreOverlayPermission)
                    .setNegativeButton(
                            getResources().getString(android.R.string.cancel),
                            this::skipOverlayPermission
                    )
                    .create()
                    .show();
        } else {
            scheduleServiceCheck();
        }
    }

    private void requestRuntimePermissions() {
        // 收集所需的运行时权限。
        ArrayList<String> runtimePermissions = new ArrayList<>();
        // Only permissions that are not yet granted go here.
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        // 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runtimePermissions.add("android.permission.POST_NOTIFICATIONS");
        }
        if (DeviceProfile.needsStoragePermission()) {
            // 媒体或存储权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runtimePermissions.addAll(Arrays.asList(
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_VIDEO"));
            } else {
                runtimePermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        // Bluetooth permissions are requested only when the device supports Bluetooth and both
        // AirPlay and Bluetooth are enabled.
        if (DeviceProfile.supportsBluetooth() && settings.isAirPlayEnabled() && settings.isBluetoothEnabled()) {
            runtimePermissions.add("android.permission.BLUETOOTH");
            runtimePermissions.add("android.permission.BLUETOOTH_ADMIN");
        }
        // 收集用户尚未授予的权限
        for (String permission : runtimePermissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        // 向用户请求尚未授予的运行时权限
        if (permissionsToRequest.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 10000 is matched in onRequestPermissionsResult, which runs the same two
            // steps afterwards. Returning here keeps them from running twice.
            androidx.core.app.ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 10000);
            return;
        }
        // 根据需要设置覆盖权限并启动或停止服务。
        checkOverlayPermission();
        // Runs right after the overlay check, without waiting for the dialog to be answered.
        startOrStopReceiverService();
    }

    /**
     * Finishes the recorded instance, if any, and clears the reference. Does nothing when no
     * activity is recorded.
     */
    public static void finishActivity() {
        if (currentInstance != null) {
            currentInstance.finish();
            currentInstance = null;
        }
    }

    // 返回随机产生7-14秒
    private int randomDelayMs() {
        try {
            // nextInt(7000) gives 0..6999; adding 7000 gives 7000..13999 ms.
            return new Random().nextInt(1000 * 7) + 1000 * 7;
        } catch (Throwable e) {
            return 1000 * 7;
        }
    }

    private boolean isServiceEnabled() {
        // The trial-version setting acts as the service flag. It drives license polling, the
        // restart dialog and the exit dialog's second button.
        return settings.isTrialVersion();
    }

    private void openOverlaySettings(DialogInterface dialog, int which) {
        try {
            // Tries this package's overlay screen first, then the general applications screen,
            // both with code 10001. If both fail, the check runs now, because onActivityResult
            // will not be called.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(intent, 10001);
        } catch (Throwable e1) {
            logging.Logger2.debug("SettingActivity", "", e1);
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivityForResult(intent, 10001);
            } catch (Throwable e2) {
                logging.Logger2.debug("SettingActivity", "", e2);
                scheduleServiceCheck();
            }
        }
    }

    // 记住用户选择忽略悬浮窗权限
    private void ignoreOverlayPermission(DialogInterface dialog, int which) {
        // Saved to settings, so later checks skip the overlay dialog.
        settings.setOverlayWarningIgnored(true);
        scheduleServiceCheck();
    }

    private void skipOverlayPermission(DialogInterface dialog, int which) {
        scheduleServiceCheck();
    }

    // 停止服务并退出
    private void stopServiceAndExit(DialogInterface dialog, int which) {
        try {
            // A failure to stop is ignored, and the activity finishes anyway.
            stopService(new Intent(this, AirReceiverService.class));
        } catch (Throwable ignored) {
        }
        this.finish();
    }

    private void exitApp(DialogInterface dialog, int which) {
        this.finish();
    }

    private void dismissDialog(DialogInterface dialog, int which) {
        this.dialog = null;
    }

    private void dismissDialogAndRestart(DialogInterface dialog, int which) {
        // Only clears the reference; pressing an AlertDialog button already dismisses the dialog.
        this.dialog = null;
        restartReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so any return from the settings screen continues to the
        // service check.
        if (requestCode == 10001) {
            scheduleServiceCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, Back pops them. At the root it asks whether to kill
        // the service or only exit.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(true)
                    .setPositiveButton(R.string.kill_service, this::stopServiceAndExit);
            // 仅在服务未启用时显示该按钮
            if (!isServiceEnabled()) {
                builder.setNegativeButton(
                        getResources().getString(R.string.exit_application_cancel),
                        this::exitApp
                );
            }
            builder.create().show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        currentInstance = this;
        backgroundManager = androidx.leanback.app.BackgroundManager.getInstance(this);
        backgroundManager.attach(getWindow());

        // All three must be set before requestRuntimePermissions, which reads settings and may
        // start the service.
        receiverController = ((AppContainer) getApplication()).getServer();
        settings = ((AppContainer)getApplication()).getPrefs();
        receiverState = ((AppContainer)getApplication()).getBackgroundService();

        // 在启动服务之前收集所有必要的权限
        requestRuntimePermissions();

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            MainFragment fragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (currentInstance == this) {
            currentInstance = null;
        }
        // Announcement and discovery stop here, but the service itself keeps running.
        backgroundManager.release();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        receiverController.stopDeviceAnnouncement();
        receiverController.stopServiceDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending runnable, including license polling. Only rotation
        // and keep-alive are posted again in onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10000) {
            // 根据需要设置覆盖权限并启动或停止服务。
            checkOverlayPermission();
            startOrStopReceiverService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation starts at once. The first keep-alive comes after 7 to 14 seconds.
        handler.post(backgroundRotator);
        handler.postDelayed(periodicKeepAlive, randomDelayMs());
    }

    public void restartReceiver() {
        // A restart goes through the license state's purchase flow, with this activity as the
        // host.
        receiverState.purchaseProduct(this);
    }
}
