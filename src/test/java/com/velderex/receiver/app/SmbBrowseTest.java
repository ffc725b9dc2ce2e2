/*
 * Drives the SMB screens under Robolectric: the host list with its add dialog and context-menu
 * removal, the credentials prompt of the content browser, and the way SMB paths become tracks.
 * Clicks, started intents and row names go through helpers shared with DlnaBrowseTest. The main
 * looper is idled by hand so that posted work has run before each check.
 */
package com.velderex.receiver.app;

import static com.velderex.receiver.app.DlnaBrowseTest.click;
import static com.velderex.receiver.app.DlnaBrowseTest.names;
import static com.velderex.receiver.app.DlnaBrowseTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import browse.Track;
import dlna.FakeMediaServer;
import smb.DeviceRegistry;
import smb.SmbFolder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** SMB hosts: adding a server, keeping and removing it, the credentials prompt, and SMB paths. */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowseTest {

    @Test
    public void addedServerOpensIsKeptAndCanBeRemoved() {
        // setup() takes the activity through create, start and resume, so its list is filled
        // before it is clicked.
        SMBDeviceBrowseActivity hosts = Robolectric.buildActivity(SMBDeviceBrowseActivity.class).setup().get();
        ListView list = hosts.findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1); // local device, then the add row
        // The add row opens a dialog, and getLatestAlertDialog returns the most recent dialog
        // Robolectric has seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(com.velderex.receiver.lite.R.id.editTextSambaNasServer)).setText("smb://nas/media");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted to the main looper, so the browse intent has
        // started before nextStarted() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted();
        assertEquals(ContentBrowseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("BROWSE_MODE", 0));
        assertEquals("nas/media", intent.getStringExtra("BROWSE_PATH"));

        // A second, fresh activity shows whether the added server outlives the first activity.
        hosts = Robolectric.buildActivity(SMBDeviceBrowseActivity.class).setup().get();
        ListView again = hosts.findViewById(android.R.id.list);
        // There are three rows now: the two fixed rows, which the names helper reads as "null",
        // and then the stored server.
        assertEquals(Arrays.asList("null", "null", "nas/media"), names(again));
        click(again, "nas/media");
        assertEquals("nas/media", nextStarted().getStringExtra("BROWSE_PATH"));
        // getMenuInfo is overridden to point at position 2, the added server, as a long press on
        // that row would. onContextItemSelected returns true when it handles the item.
        assertTrue(hosts.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public AdapterView.AdapterContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 2, 2);
            }
        }));
        // Removal drops the row from both the adapter and the registry, which leaves only the two
        // fixed rows.
        assertEquals(2, again.getAdapter().getCount());
        assertEquals(0, DeviceRegistry.getCustomDevices().length);
    }

    @Test
    public void credentialsPromptHoldsTheLoaderUntilAnswered() throws Exception {
        // The browse path is the JVM's temp directory, a local folder the test can count on.
        ActivityController<ContentBrowseActivity> controller = Robolectric.buildActivity(ContentBrowseActivity.class,
                new Intent().putExtra("BROWSE_PATH", System.getProperty("java.io.tmpdir"))).setup();
        ContentBrowseActivity browse = controller.get();
        // StringBuilders let promptCredentials write its answer back into the caller's values. The
        // password starts empty.
        StringBuilder realm = new StringBuilder("WORKGROUP"), user = new StringBuilder("guest"), pass = new StringBuilder();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // promptCredentials holds its caller until the dialog is answered, so it runs on its own
        // thread while this thread drives the UI.
        Thread loader = new Thread(() -> answer.set(browse.promptCredentials(realm, user, pass)));
        loader.start();
        // This polls, idling the main looper, until the dialog shows, and gives false after 10 s.
        assertTrue(FakeMediaServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText userField = dialog.findViewById(com.velderex.receiver.lite.R.id.editTextUsername);
        assertEquals("guest", userField.getText().toString());
        userField.setText("ann");
        ((EditText) dialog.findViewById(com.velderex.receiver.lite.R.id.editTextPassword)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted, and idling runs it, which releases the waiting thread.
        shadowOf(Looper.getMainLooper()).idle();
        loader.join(5000);
        // The realm stays as given, the user and password take the typed values, and the call
        // returns true.
        assertEquals("true WORKGROUP ann secret", answer.get() + " " + realm + " " + user + " " + pass);

        // This second prompt is never answered.
        Thread waiting = new Thread(() -> answer.set(browse.promptCredentials(realm, user, pass)));
        waiting.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives the thread time to reach the prompt before the screen is torn down.
        Thread.sleep(200);
        controller.pause().stop().destroy(); // the screen closes while the prompt is up
        waiting.join(5000);
        // Closing the screen must release the blocked thread within 5 s and make the prompt answer
        // false.
        assertFalse(waiting.isAlive() || answer.get());
    }

    @Test
    public void smbEntriesAreFoldersByTheirSlashAndFilesPlayThroughLocalHttp() throws Exception {
        Track share = new Track(new SmbFolder("smb://nas/media/"));
        assertTrue(share.isFolder());
        assertEquals("media smb://nas/media/", share.getName() + " " + share.getPath());
        Track song = new Track(new SmbFolder("smb://nas/media/My Song.mp3"));
        assertTrue(song.isAudio() && !song.isFolder());
        assertTrue(song.getUrl(), song.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/\\d+/My%20Song\\.mp3"));
        // A second Track for the same SMB path must get the same URL.
        assertEquals(song.getUrl(), new Track(new SmbFolder("smb://nas/media/My Song.mp3")).getUrl());
        // For a path with no scheme, the host is expected to be the part before the first slash.
        assertEquals("nas", new smb.SmbDevice("nas/media/music", null, true).getHost());
    }
}
