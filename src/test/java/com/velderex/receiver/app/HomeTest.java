/*
 * Builds MainActivity, and in one test MainTvActivity, and checks several parts of the home
 * screen. These are the menu, the screens and fragments its items open, the overlay and permission
 * prompts, the changing background, keep-alive, and the exit dialog with its effect on
 * AirReceiverService. The AppSettings from the app instance decides which menu items and prompts
 * appear. Most tests therefore mark the overlay warning as ignored first, to keep that dialog out
 * of the way. Helpers find a view by its text, climb to the nearest clickable ancestor, and skip
 * started activities of other classes.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velderex.receiver.app.tv.MainTvActivity;
import com.velderex.receiver.launch.StartApp;
import com.velderex.receiver.lite.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import app.core.AppSettings;
import app.core.HelpFragment;
import app.core.StartFragment;
import dial.DialServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone and TV home screens: menu, its screens, prompts, background, keep-alive and exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettings settings;
    /**
     * Only the YouTube menu test starts it, and tearDown stops it.
     */
    private DialServer dialServer;

    @Before
    public void setUp() {
        StartApp.useLoopbackAddresses();
        settings = VeldeRexAppImpl.getInstance().getPrefs();
        // These permissions are granted up front so the home screen asks for none of them unless a
        // test denies one.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
    }

    @After
    public void tearDown() {
        if (dialServer != null) {
            dialServer.stop();
        }
        // The menu test sets port 0 and then reads the real port from getPort. Clearing the
        // property keeps it from reaching later tests.
        System.clearProperty("receiver.dial.port");
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        settings.setOverlayWarningIgnored(true);
        System.setProperty("receiver.dial.port", "0");
        // The handler does nothing, yet the POSTed payload still reaches the YouTube screen opened
        // from the menu, as checked below.
        dialServer = new DialServer(app, new DialServer.InvokeHandler() {
            public void onDialStart(String payload, String additionalDataUrl) { }
            public void onDialStop() { }
            public boolean isDialRunning() { return false; }
        });
        dialServer.start(null);
        // A DIAL POST to /apps/YouTube with a pairing-code body is answered with 201. The later
        // YouTube tap receives that body as YOUTUBE_DIAL_PAYLOAD.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + dialServer.getPort() + "/apps/YouTube").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Origin", "package:com.example.sender");
        try (OutputStream out = c.getOutputStream()) {
            out.write("pairingCode=1234".getBytes("UTF-8"));
        }
        assertEquals(201, c.getResponseCode());

        MainActivity main = home();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        // The phone grid has 2 columns; the TV home below has 3.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        tap(main, "Settings");
        assertEquals(SettingActivity.class.getName(), nextStarted(SettingActivity.class).getComponent().getClassName());
        tap(main, "DLNA media servers");
        assertNotNull(nextStarted(DMPDeviceBrowseActivity.class));
        tap(main, "Network shares and local files");
        assertNotNull(nextStarted(SMBDeviceBrowseActivity.class));
        tap(main, "YouTube");
        Intent youtube = nextStarted(YouTubeDialActivity.class);
        assertEquals("pairingCode=1234", youtube.getStringExtra("YOUTUBE_DIAL_PAYLOAD"));
        // The additional data extra keeps its form field name, so it reads additionalDataUrl=http
        // and so on.
        assertTrue(youtube.getStringExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL").startsWith("additionalDataUrl=http"));

        tap(main, "Start");
        assertTrue(page(main) instanceof StartFragment);
        assertTrue(texts(main).contains("Receivers"));
        // Back from the Start page returns to the menu without an exit dialog. Back pressed on the
        // menu itself brings the dialog, as a later test shows.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(main).contains("Help"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(main, "Help");
        assertTrue(page(main) instanceof HelpFragment);
        WebView help = main.findViewById(R.id.help_content);
        // Help loads the about page bundled in the app's assets.
        assertEquals("file:///android_asset/docs/about.html", shadowOf(help).getLastLoadedUrl());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(main).contains("Start"));
    }

    @Test
    public void menuShowsOnlyTheItemsTheSettingsAllow() {
        settings.setOverlayWarningIgnored(true);
        // Turning off the DLNA client, the SMB client and DIAL hides their three items, while
        // Start, Settings and Help stay.
        settings.setDmpEnabled(false);
        settings.setSmbClientEnabled(false);
        settings.setDialEnabled(false);
        List<String> texts = texts(home());
        assertTrue(texts.toString(), texts.contains("Start") && texts.contains("Settings") && texts.contains("Help"));
        assertFalse(texts.toString(), texts.contains("DLNA media servers") || texts.contains("YouTube")
                || texts.contains("Network shares and local files"));
    }

    @Test
    public void overlayPromptIgnoreIsRemembered() {
        home();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The neutral button is the ignore choice. It is saved, so the next home screen shows no
        // prompt.
        click(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(settings.isOverlayWarningIgnored());

        // reset clears the last dialog, so a null afterwards means no new prompt appeared.
        ShadowAlertDialog.reset();
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permissionsAskedFollowTheSettings() {
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        // Turning on Bluetooth in the preferences adds the Bluetooth permission to the request.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bluetooth_enable", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> asked = java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Three permissions are requested in all, among them notifications and Bluetooth.
        assertEquals(asked.toString(), 3, asked.size());
        assertTrue(asked.contains("android.permission.POST_NOTIFICATIONS") && asked.contains("android.permission.BLUETOOTH"));
        // the chain goes on only after the answer: then the prompt shows and the service starts
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onRequestPermissionsResult(10000, new String[0], new int[0]);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backgroundChangesEveryThreeMinutesAndKeepAliveRuns() {
        settings.setOverlayWarningIgnored(true);
        MainActivity main = home();
        ImageView background = main.findViewById(R.id.ivBackground);
        Drawable first = background.getDrawable();
        assertNotNull(first);
        // At 179 s the first picture still shows and keep-alive has already run. After 2 s more,
        // at 181 s, the three-minute mark has passed and the picture has changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertSame(first, background.getDrawable());
        assertTrue(VeldeRexAppImpl.getInstance().getServer().getLastKeepAlive() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, background.getDrawable());
    }

    @Test
    public void trialExitStopsTheServiceWithoutARunInBackgroundChoice() {
        settings.setOverlayWarningIgnored(true);
        MainActivity main = home();
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // In the trial copy the exit dialog hides the negative button, so Run in background cannot
        // be chosen.
        assertEquals(View.GONE, exit.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(exit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AirReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void purchasedCopyMayRunInBackgroundAndStopsTheServiceWithEveryReceiverOff() {
        settings.setOverlayWarningIgnored(true);
        // With this purchase state, the home screen starts the service and the exit dialog offers
        // Run in background.
        settings.setPurchaseState(1);
        MainActivity main = home();
        assertEquals(AirReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Run in background", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Running in background finishes the screen but does not stop the service.
        assertNull(shadowOf(app).getNextStoppedService());

        // With AirPlay, mirroring, the DLNA renderer and Cast all off, a new home screen stops the
        // service instead of starting it.
        settings.setAirPlayEnabled(false);
        settings.setMirroringEnabled(false);
        settings.setDlnaRendererEnabled(false);
        settings.setChromecastEnabled(false);
        home();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    @Config(qualifiers = StartApp.TV)
    public void tvHomeShowsTheMenuOnTheLeanbackBackground() {
        // MainTvActivity is built with the leanback feature on and the TV resource qualifier.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        settings.setOverlayWarningIgnored(true);
        ActivityController<MainTvActivity> tv = Robolectric.buildActivity(MainTvActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = texts(tv.get().getWindow().getDecorView(), new java.util.ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Start") && texts.contains("YouTube") && texts.contains("Help"));
        RecyclerView grid = tv.get().findViewById(R.id.recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // On TV the background is set through leanback's BackgroundManager, not through an
        // ImageView.
        assertNotNull(BackgroundManager.getInstance(tv.get()).getDrawable());
        assertNotNull(shadowOf(app).getNextStartedService());
        tv.get().onBackPressed();
        // Confirming exit on TV also stops the service and finishes the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(tv.get().isFinishing());

        // the other-version screens open
        assertFalse(Robolectric.buildActivity(com.velderex.receiver.app.tv.MainActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(com.velderex.receiver.app.tv.SettingsActivity.class).setup().get().isFinishing());
        com.velderex.receiver.app.tv.CustomTitleView title = new com.velderex.receiver.app.tv.CustomTitleView(tv.get(), null);
        title.setTitle("Receiver");
        assertTrue(texts(title, new java.util.ArrayList<>()).contains("Receiver"));
    }

    @Test
    public void helpActivityShowsTheBundledPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = help.findViewById(R.id.about_content);
        assertEquals("file:///android_asset/docs/about.html", shadowOf(page).getLastLoadedUrl());
    }

    private MainActivity home() {
        // Idling after setup runs the posted work, so dialogs, the menu and the service start are
        // in place before the test looks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The next started activity of that class; others (e.g. the licence screen) are passed over. */
    private Intent nextStarted(Class<?> cls) {
        Intent next;
        // Pops started activities until one of the class matches. Those before it are used up and
        // lost for later checks, and an empty queue fails the test.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    private static void tap(MainActivity main, String text) {
        View view = find(main.getWindow().getDecorView(), text);
        // The matched text view may have no click listener of its own, so the loop climbs its
        // parents to the nearest one that has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first search where the first TextView whose text equals the string wins, so
        // duplicate labels resolve to the earliest one in layout order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(MainActivity main) {
        return texts(main.getWindow().getDecorView(), new java.util.ArrayList<>());
    }

    private static List<String> texts(View view, List<String> out) {
        // Uses StartTest's text collector, so both tests read views the same way.
        return StartTest.texts(view, out);
    }
}
