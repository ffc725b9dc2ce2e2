/*
 * Runs the media-server browser against FakeMediaServer: the server list in
 * DMPDeviceBrowseActivity, folder browsing in ContentBrowseActivity, and the players that items
 * open. One test lets discovery find the server, then walks its folders, going back, a folder that
 * fails, and the cache. The other test marks the server offline, catches the wake-up packets on a
 * local UDP socket, and opens the server once it registers again. DlnaDeviceManager holds the
 * device list both screens share and is stopped and cleared after each test.
 */
package com.velderex.receiver.app;

import static dlna.FakeMediaServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import browse.Track;
import com.velderex.receiver.launch.StartApp;
import dlna.DlnaDevice;
import dlna.DlnaDeviceManager;
import dlna.FakeMediaServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** DLNA media servers: the server list, browsing a server's folders, playing its items, waking an offline server. */
@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {
    private FakeMediaServer server;
    /**
     * This socket catches the wake-up packets. Only the offline test creates it, and tearDown
     * closes it.
     */
    private DatagramSocket wol;

    @Before
    public void setUp() throws Exception {
        StartApp.useLoopbackAddresses();
        server = new FakeMediaServer();
        // The root "0" lists two folders. No entry is added for "2", so opening Gone ends in the
        // "No such object" toast.
        server.folders.put("0", Arrays.asList(FakeMediaServer.container("1", "Music"), FakeMediaServer.container("2", "Gone")));
        server.pageSize = 2; // the Music folder comes in two pages
        // With pageSize 2, the three items come back in two answers, 2 and then 1, which the
        // browser joins into one list.
        server.folders.put("1", Arrays.asList(
                FakeMediaServer.item("11", "Song A", "object.item.audioItem.musicTrack", "audio/mpeg", server.url("a.mp3")),
                FakeMediaServer.item("12", "Song B", "object.item.audioItem.musicTrack", "audio/mpeg", server.url("b.mp3")),
                FakeMediaServer.item("13", "Cover", "object.item.imageItem.photo", "image/jpeg", server.url("c.jpg"))));
    }

    /**
     * Waits through FakeMediaServer.await until the manager knows the server's UDN and marks it
     * online.
     */
    private static boolean online() throws InterruptedException {
        return await(() -> DlnaDeviceManager.findDevice(FakeMediaServer.UDN) != null
                && DlnaDeviceManager.findDevice(FakeMediaServer.UDN).isOnline());
    }

    @After
    public void tearDown() {
        // Stopping the manager and removing the device keeps this test's server out of the next
        // test's list.
        DlnaDeviceManager.stop();
        DlnaDeviceManager.removeDevice(FakeMediaServer.UDN);
        server.stop();
        if (wol != null) {
            wol.close();
        }
    }

    /**
     * Tracks are listed by name and other entries by toString, so a server entry reads as "Test
     * NAS (" plus its UDN plus ")".
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof Track ? ((Track) item).getName() : String.valueOf(item));
        }
        return names;
    }

    static void click(ListView list, String name) {
        // The position also serves as the id. The main looper is idled so the work the click
        // started has run.
        int position = names(list).indexOf(name);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void foundServerIsListedItsFoldersOpenBackReturnsAndItemsOpenTheirPlayers() throws Exception {
        server.answerSearches();
        DMPDeviceBrowseActivity servers = Robolectric.buildActivity(DMPDeviceBrowseActivity.class).setup().get();
        ListView serverList = servers.findViewById(android.R.id.list);
        // Discovery starts after the list screen is already up, so the server has to appear in a
        // list that is already shown.
        DlnaDeviceManager.start(RuntimeEnvironment.getApplication()); // as CastService.startDmp does
        assertTrue(await(() -> names(serverList).toString().equals("[Test NAS (" + FakeMediaServer.UDN + ")]")));
        DlnaDevice found = DlnaDeviceManager.findDevice(FakeMediaServer.UDN);
        // The control and icon URLs sit next to the description's location, and the wake-up
        // address is the MAC 02:42:ac:11:00:02.
        assertEquals(Arrays.asList(server.location().replace("desc.xml", "control"), server.location().replace("desc.xml", "icon.png"),
                "02:42:ac:11:00:02"), Arrays.asList(found.getControlUrl(), found.getIconUrl(), found.getWakeupAddress()));
        click(serverList, names(serverList).get(0));
        Intent intent = nextStarted();
        assertEquals(ContentBrowseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("BROWSE_MODE", 0));
        assertEquals(FakeMediaServer.UDN, intent.getStringExtra("BROWSE_PATH"));

        ContentBrowseActivity browse = Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().get();
        ListView list = browse.findViewById(android.R.id.list);
        // Folder lists fill in asynchronously, so each check waits for the expected names.
        assertTrue(await(() -> names(list).equals(Arrays.asList("Music", "Gone"))));
        click(list, "Music");
        assertTrue(await(() -> names(list).equals(Arrays.asList("Song A", "Song B", "Cover"))));
        // The title is the server name followed by the open folders, joined by '>'.
        assertEquals("Test NAS>Music", browse.getTitle().toString());
        browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> names(list).equals(Arrays.asList("Music", "Gone"))));
        assertEquals("Test NAS", browse.getTitle().toString());
        click(list, "Gone");
        // The server's error text for the missing folder shows as a toast.
        assertTrue(await(() -> "No such object".equals(ShadowToast.getTextOfLatestToast())));
        browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Music's two pages were fetched earlier, so the list is complete right after the click,
        // with no wait.
        click(list, "Music"); // listed again from the cache
        assertEquals(Arrays.asList("Song A", "Song B", "Cover"), names(list));

        click(list, "Song B");
        assertEquals(AudioActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Only the folder's audio items form the playlist. Start index 1 is Song B's place in that
        // playlist, not its place in the folder list, which also holds Cover.
        assertEquals("[Song A, Song B] 1", AudioActivity.playlist + " " + AudioActivity.startIndex);
        click(list, "Cover");
        assertEquals(ImageViewer.class.getName(), nextStarted().getComponent().getClassName());
        // The image viewer gets the photo's Track, with its URL, through a static list.
        assertEquals(server.url("c.jpg"), ((Track) ImageViewer.pendingImages.get(0)).getUrl());
    }

    @Test
    public void offlineServerIsWokenTenTimesThenOpensWhenItAnswers() throws Exception {
        wol = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9));
        wol.setSoTimeout(5000);
        DlnaDeviceManager.register(server.location());
        assertTrue(online());
        // After byebye the server stays listed but offline, so a click asks before waking it.
        FakeMediaServer.byebye(); // it goes offline and stays listed
        DMPDeviceBrowseActivity servers = Robolectric.buildActivity(DMPDeviceBrowseActivity.class).setup().get();
        ListView serverList = servers.findViewById(android.R.id.list);

        click(serverList, names(serverList).get(0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The server is offline. Send a wake-up signal to it?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each 3 s of main looper time sends one wake-up packet, and ten come before the app gives
        // up.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            wol.receive(packet);
            byte[] mac = {2, 0x42, (byte) 0xac, 0x11, 0, 2};
            // A wake-up packet is six 0xFF bytes followed by the MAC 16 times, so 6 + 16×6 = 102
            // bytes. The test checks the first and last copies of the MAC.
            assertEquals(102, packet.getLength());
            assertTrue(Arrays.equals(Arrays.copyOfRange(packet.getData(), 0, 6), new byte[] {-1, -1, -1, -1, -1, -1})
                    && Arrays.equals(Arrays.copyOfRange(packet.getData(), 6, 12), mac)
                    && Arrays.equals(Arrays.copyOfRange(packet.getData(), 96, 102), mac));
        }
        // Another 3 s pass after the tenth try with no answer, and the failure message shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("The server did not wake up.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(serverList, names(serverList).get(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One packet is read before the server registers again. Once it is online, the waiting
        // screen starts browsing within the next 3 s.
        wol.receive(new DatagramPacket(new byte[200], 200));
        DlnaDeviceManager.register(server.location());
        assertTrue(online());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(FakeMediaServer.UDN, nextStarted().getStringExtra("BROWSE_PATH"));

        FakeMediaServer.byebye();
        shadowOf(Looper.getMainLooper()).idle();
        // A menu item whose context info points at list position 0 acts as a long press on the
        // only server.
        MenuItem remove = new RoboMenuItem(0) {
            @Override
            public AdapterView.AdapterContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        assertTrue(servers.onContextItemSelected(remove));
        // Removing the offline server empties the list and also drops it from the manager.
        assertEquals(0, serverList.getAdapter().getCount());
        assertEquals(null, DlnaDeviceManager.findDevice(FakeMediaServer.UDN));
    }
}
