/*
 * Drives the two settings screens against the app's real settings and CastService, checking both
 * the stored values and the servers and ports they control. A preference is either tapped through
 * the screen's list, which also opens its dialog or starts its screen, or changed directly through
 * onPreferenceChange when only the rule behind a value is tested. Main-looper idles after each
 * step let clicks, listeners and restarts finish before the assertions. ReceiverPorts polls the
 * renderer's port and description, because servers start and stop on other threads.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** SettingActivity and AdvancedSettingActivity: taps on their preferences and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ReceiverTestBase {
    /** Taps the preference's row in the screen's list, as a person would. */
    private static void tap(PreferenceActivity screen, String key) {
        // Runs pending main-looper work, so the screen is settled before its list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object; a key with no shown row
            // ends in the AssertionError below.
            if (list.getAdapter().getItem(i) == pref) {
                // The row's view comes from the adapter, because performItemClick takes a view, a
                // position and an id as a real tap does.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                // Lets the preference's handlers, and any dialog they open, run before the caller
                // asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void receiverSwitchStopsAndStartsItsServer() throws Exception {
        // The renderer is started first, so the first tap switches it from on to off.
        server.startDlnaRenderer();
        assertTrue(ReceiverPorts.await(ReceiverPorts.dmr, true));
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);

        tap(screen, "dlna_renderer_enable");
        // The tap both clears the setting and stops the server, and the port check confirms it
        // closed.
        assertFalse(settings.isDlnaRendererEnabled() || server.isDlnaRendererRunning());
        assertFalse(ReceiverPorts.await(ReceiverPorts.dmr, false));
        tap(screen, "dlna_renderer_enable");
        assertTrue(settings.isDlnaRendererEnabled() && server.isDlnaRendererRunning());
        assertTrue(ReceiverPorts.await(ReceiverPorts.dmr, true));

        // The SMB client is on before the tap, so one tap turns it off and stops it.
        tap(screen, "dlna_smb_client_enable");
        assertFalse(settings.isSmbClientEnabled() || server.isSmbClientRunning());
    }

    @Test
    public void deviceNameRenamesEveryReceiver() throws Exception {
        settings.setAirPlayEnabled(false);
        settings.setAirTunesEnabled(false);
        settings.setChromecastEnabled(false);
        server.startDlnaRenderer();
        // Waits until the renderer serves a description with a UDN, so the later wait for the new
        // name starts from a running server.
        ReceiverPorts.awaitDescription("<UDN>");
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);

        tap(screen, "dlna_device_name");
        EditTextPreference name = (EditTextPreference) screen.findPreference("dlna_device_name");
        name.getEditText().setText("Kitchen");
        ((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive click store the name and restart the running servers before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Kitchen", settings.getDeviceName());
        assertEquals("Kitchen", name.getSummary());
        // the running renderer is restarted: it answers again, with the new name
        assertTrue(ReceiverPorts.awaitDescription("<friendlyName>Kitchen</friendlyName>").contains("Kitchen"));
        // DIAL runs again after the rename as well.
        assertTrue(server.isDlnaRendererRunning() && server.isDialRunning());
    }

    @Test
    public void securityModeAndPasswordRules() {
        settings.setAirPlayPassword("old");
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);
        ListPreference mode = (ListPreference) screen.findPreference("airplay_setting_sec_mode");
        Preference password = screen.findPreference("airplay_setting_password");
        // With a password stored, the summary is a fixed mask of nine asterisks; old has only
        // three characters.
        assertEquals("*********", password.getSummary());
        assertFalse("password editable only in mode 2", password.isEnabled());

        // onPreferenceChange is called directly, bypassing the list dialog, to test the rule the
        // screen applies to a new value.
        screen.onPreferenceChange(mode, "2");
        assertEquals(2, settings.getAirPlaySecurityMode());
        assertTrue(password.isEnabled());
        assertEquals("old", settings.getAirPlayPassword());
        // An empty password shows an empty summary instead of the mask.
        screen.onPreferenceChange(password, "");
        assertEquals("", password.getSummary());
        screen.onPreferenceChange(password, "new");
        assertEquals("*********", password.getSummary());

        // Leaving mode 2 for mode 1 clears the stored password and its summary and disables the
        // field again.
        screen.onPreferenceChange(mode, "1");
        assertEquals("", settings.getAirPlayPassword());
        assertEquals("", password.getSummary());
        assertFalse(password.isEnabled());
        assertEquals("Onscreen code", mode.getSummary());
    }

    @Test
    public void exitAdvancedAndHelpOpenTheirScreens() {
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);
        // Each tap starts its screen, read in order from the started-activity queue.
        tap(screen, "dlna_advanced_setting");
        assertEquals(AdvancedSettingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "dlna_help");
        assertEquals(HelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Exit opens a dialog instead of leaving; its positive button reads Restart.
        tap(screen, "dlna_setting_exit");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals("Restart", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // the Miracast entry is offered only below Android O
        assertEquals(null, screen.findPreference("dlna_setting_miracast"));
    }

    @Test
    public void playerChoiceWithAnAppChooser() {
        // One player app is registered for viewing a video file, so the chooser offered for type 3
        // lists one entry.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/video.mp4"), "video/*");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        player.nonLocalizedLabel = "Example Player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, player);
        AdvancedSettingActivity screen = Robolectric.setupActivity(AdvancedSettingActivity.class);
        ListPreference choice = (ListPreference) screen.findPreference("dlna_setting_playback_player");

        // Choosing 3 opens an app chooser; clicking its only item stores the type and the
        // package/activity pair.
        screen.onPreferenceChange(choice, "3");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, settings.getPlayerType());
        assertEquals("org.example.player/org.example.player.Play", settings.getPlayerPackage());
        // The summary ends with the chosen app's label in parentheses.
        assertTrue(choice.getSummary().toString().endsWith("(Example Player)"));

        // closing the chooser without a pick goes back to the player before
        screen.onPreferenceChange(choice, "1");
        // From type 1, whose package is empty, choosing 3 and cancelling the chooser restores type
        // 1 and the empty package.
        screen.onPreferenceChange(choice, "3");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, settings.getPlayerType());
        assertEquals("", settings.getPlayerPackage());
    }

    @Test
    public void fiveQuickTapsOnTheVersionToggleTheFpsOverlay() {
        AdvancedSettingActivity screen = Robolectric.setupActivity(AdvancedSettingActivity.class);
        boolean before = settings.isFpsDisplayEnabled();
        // Four taps leave the flag unchanged; they run back to back without advancing the clock.
        for (int i = 0; i < 4; i++) {
            tap(screen, "dlna_setting_version");
        }
        assertEquals(before, settings.isFpsDisplayEnabled());
        // The fifth tap toggles the FPS overlay flag.
        tap(screen, "dlna_setting_version");
        assertEquals(!before, settings.isFpsDisplayEnabled());
    }
}
