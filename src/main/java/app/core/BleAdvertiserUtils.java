/*
 * Broadcasts a Bluetooth LE advertisement that carries this device's IPv4 address and a session
 * id, and stops it on request. State is static and shared by all callers: a lazily cached adapter
 * plus an advertising flag. startAdvertising sets the flag, while stopAdvertising or a start
 * failure clears it. Repeated starts are ignored until one of those happens. Every error is logged
 * and swallowed, so callers never see an exception.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import logging.Logger2;
import airplay.MirrorSession;

import java.net.InetAddress;

public abstract class BleAdvertiserUtils {
    /**
     * Filled in once by initAdapter. It stays null when the device has no BluetoothManager, which
     * turns both start and stop into no-ops.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Set as soon as a start request is issued, before the platform reports the result.
     */
    private static boolean advertising = false;
    private static final ParcelUuid serviceUuid = ParcelUuid.fromString("0000FE9F-0000-1000-8000-00805F9B34FB");

    /**
     * Registered with every start and stop request. The platform identifies the advertisement by
     * this callback instance, so stop has to pass the same object.
     */
    private static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Logger2.error("BleAdvertiserUtils", "errorCode " + errorCode);
            // Clearing the flag on failure lets the next startAdvertising call try again.
            advertising = false;
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger2.info("BleAdvertiserUtils", "Transmitter succeeded");
        }
    };

    private static AdvertiseCallback advertiseCallbackAlt = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Logger2.error("BleAdvertiserUtils", "errorCode " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger2.info("BleAdvertiserUtils", "Transmitter succeeded");
        }
    };

    /**
     * Returns the advertiser even when multiple advertisement is unsupported, logging a warning
     * only. Returns null only if the adapter call throws.
     */
    private static BluetoothLeAdvertiser getAdvertiser(BluetoothAdapter adapter) {
        try {
            if (adapter.isMultipleAdvertisementSupported()) {
                return adapter.getBluetoothLeAdvertiser();
            }

            Logger2.warn("BleAdvertiserUtils", "isMultipleAdvertisementSupported false");

            return adapter.getBluetoothLeAdvertiser();
        } catch (Exception ex) {
            Logger2.error("BleAdvertiserUtils", "Cannot get bluetoothLeAdvertiser", ex);
        }

        return null;
    }

    /**
     * Creates the adapter lazily, on the first call only. A missing BluetoothManager leaves it
     * null, and later calls look it up again.
     */
    private static void initAdapter(Context context) {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (manager == null) {
                Logger2.warn("BleAdvertiserUtils", "Cannot get BluetoothManager");
                return;
            }

            bluetoothAdapter = manager.getAdapter();
        }
    }

    /**
     * Does nothing when already advertising, when the device lacks BLE, when no adapter is
     * available or when the address is null or not 4 bytes long. A 16-byte IPv6 address, for
     * example, is skipped silently.
     */
    public static void startAdvertising(Context context, InetAddress address, int sessionId) {
        try {
            if (advertising || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }

            initAdapter(context);

            if (bluetoothAdapter != null && address != null) {
                byte[] raw = address.getAddress();

                // only IPv4 addresses are advertised
                if (raw != null && raw.length == 4) {
                    BluetoothLeAdvertiser advertiser = getAdvertiser(bluetoothAdapter);

                    if (advertiser != null) {
                        AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(true).build();
                        // MirrorSession.encode fills this 8-byte buffer from the session id and
                        // address. Its return value becomes the manufacturer ID, and the buffer
                        // becomes the manufacturer payload.
                        byte[] serviceData = new byte[8];
                        int key = MirrorSession.encode(sessionId, raw, serviceData);

                        advertiser.startAdvertising(settings,
                                new AdvertiseData.Builder()
                                        .addManufacturerData(key, serviceData)
                                        .setIncludeDeviceName(false)
                                        .setIncludeTxPowerLevel(false)
                                        .build(),
                                advertiseCallback);
                        // Marked before the callback confirms success; onStartFailure resets it if
                        // the platform refuses.
                        advertising = true;
                    }
                }
            }
        } catch (Throwable t) {
            Logger2.error("BleAdvertiserUtils", "", t);
        }
    }

    /**
     * The context is not used. The call does nothing unless a start was issued earlier and the
     * adapter was found.
     */
    public static void stopAdvertising(Context context) {
        try {
            if (!advertising || bluetoothAdapter == null) {
                return;
            }

            BluetoothLeAdvertiser advertiser = getAdvertiser(bluetoothAdapter);

            if (advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
                advertising = false;
            }
        } catch (Throwable t) {
            Logger2.error("BleAdvertiserUtils", "", t);
        }
    }
}
