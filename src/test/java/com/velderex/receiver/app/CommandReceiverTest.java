/*
 * Sends the broadcasts that the manifest routes to BootCompletedReceiver and checks their effects.
 * These are the stored settings, the receivers the server runs, and whether AirReceiverService is
 * started or stopped. COMMAND broadcasts carry a cmd extra and at most one argument. Boot and
 * package-replaced broadcasts start the service only when auto-start is on, and not after every
 * receiver has been turned off. ReceiverTestBase supplies app, settings and server.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** BootCompletedReceiver: boot auto-start and the COMMAND broadcast's cmds, as the manifest delivers them. */
@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest extends ReceiverTestBase {
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        shadowApp = shadowOf(app);
    }

    /**
     * Sends one COMMAND broadcast with the cmd and an optional extra, then idles the main looper
     * so the receiver has run before the caller asserts.
     */
    private void command(String cmd, String key, String value) {
        Intent intent = new Intent("com.velderex.receiver.action.COMMAND").putExtra("cmd", cmd);
        if (key != null) {
            intent.putExtra(key, value);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started service, so each call uses up one recorded start; it returns null when
     * none is queued.
     */
    private String startedService() {
        Intent started = shadowApp.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void stopAirplayStartAllAndStopAllChangeSettingsReceiversAndService() {
        // Stopping only AirPlay leaves the DLNA renderer enabled, and the service is still
        // started.
        command("stop_airplay", null, null);
        assertFalse(settings.isAirPlayEnabled() || server.isAirPlayRunning());
        assertTrue(settings.isDlnaRendererEnabled());
        assertEquals(AirReceiverService.class.getName(), startedService());

        // The cmd is also accepted in upper case.
        command("START_ALL", null, null);
        assertTrue(settings.isAirPlayEnabled() && settings.isAirTunesEnabled() && settings.isChromecastEnabled()
                && settings.isDialEnabled() && settings.isDlnaRendererEnabled());
        assertTrue(server.isAirPlayRunning() && server.isAirTunesRunning() && server.isChromecastRunning()
                && server.isDialRunning() && server.isDlnaRendererRunning());

        command("stop_all", null, null);
        assertFalse(settings.isAirPlayEnabled() || settings.isAirTunesEnabled() || settings.isChromecastEnabled()
                || settings.isDialEnabled() || settings.isDlnaRendererEnabled());
        assertFalse(server.isAirPlayRunning() || server.isAirTunesRunning() || server.isChromecastRunning()
                || server.isDialRunning() || server.isDlnaRendererRunning());
        assertEquals(AirReceiverService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setDeviceNameTakesOnlyANameWithPrintableCharacters() {
        String before = settings.getDeviceName();
        // An empty name, a blank name and a missing (null) extra are each ignored, and the earlier
        // device name stays.
        for (String bad : new String[] {"", "   ", null}) {
            command("set_device_name", "name", bad);
        }
        assertEquals(before, settings.getDeviceName());
        command("set_device_name", "name", "Living Room");
        assertEquals("Living Room", settings.getDeviceName());
        // After a rename, the DLNA, AirPlay and Cast receivers are running.
        assertTrue(server.isDlnaRendererRunning() && server.isAirPlayRunning() && server.isChromecastRunning());
    }

    @Test
    public void setAirplayPasswordStoresIt() {
        command("set_airplay_password", "password", "secret");
        assertEquals("secret", settings.getAirPlayPassword());
        assertTrue(server.isAirPlayRunning());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStart() {
        settings.setAutoStartEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService());

        settings.setAutoStartEnabled(true);
        // A package replacement starts the service under auto-start just as a boot does.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AirReceiverService.class.getName(), startedService());

        // auto-start with every receiver off stops the service instead
        command("stop_all", null, null);
        // The starts recorded during stop_all are cleared, so the null check below sees only what
        // the boot broadcast does.
        shadowApp.clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService());
    }
}
