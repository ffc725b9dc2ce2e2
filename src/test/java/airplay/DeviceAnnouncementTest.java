/*
 * Checks that starting CastService's device announcement leaves the shadowed Bluetooth LE
 * advertiser holding one advertisement, and that stopping it clears that advertisement. The LE
 * feature and the adapter are switched on first so the advertiser exists, and the shadow's request
 * count is polled after each call. Between the two calls the test builds the record
 * MirrorSession.encode makes from the service's last address and checks its bytes and the id it
 * returns.
 */
package airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velderex.receiver.app.VeldeRexAppImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import app.core.CastService;

/** The BLE announcement that CastService's device announcement starts (Robolectric's Bluetooth stands in for the radio). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAnnouncementTest {
    @Test
    public void announcementAdvertisesTheAddressAndStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is set before the adapter is fetched, and the shadowed package manager reports LE
        // support only from here on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        CastService service = VeldeRexAppImpl.getInstance().getServer();

        service.startDeviceAnnouncement();
        // Polls every 10 ms for up to 5 s instead of asserting at once, so a request that
        // registers some time after the call still counts. The exact count is asserted after the
        // loop.
        for (long end = System.currentTimeMillis() + 5000; advertiser.getAdvertisementRequestCount() == 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        // what it advertises: the AirPlay-target record with the device's IPv4 address, under Apple's id
        byte[] ip = service.getLastInetAddress().getAddress();
        // Eight bytes hold the four fixed bytes checked below plus the four bytes of an IPv4
        // address.
        byte[] record = new byte[8];
        assertEquals(0x004C, MirrorSession.encode(7, ip, record));
        assertArrayEquals(new byte[] {0x09, 0x06, 0x03, 7, ip[0], ip[1], ip[2], ip[3]}, record);

        service.stopDeviceAnnouncement();
        for (long end = System.currentTimeMillis() + 5000; advertiser.getAdvertisementRequestCount() == 1
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
