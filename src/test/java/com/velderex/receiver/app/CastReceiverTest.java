/*
 * Drives the receiver through CastSender, which calls the receiver and mirror namespaces and
 * records the intents and screens the app starts. One test launches a registered web app and a
 * YouTube app into CastMediaShellActivity, checks the page's URL, headers, user agent and injected
 * scripts, and then stops it. The other test starts a mirror session in CastMirrorActivity and
 * follows its surface, frame rate, video size and shutdown. Both tests read the running session
 * from ActivePlayerHolder.current.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static player.CastSender.msg;

import android.content.Intent;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.core.AirPlayPlayerState;
import app.core.AppContainer;
import player.ActivePlayerHolder;
import player.CastSender;

/** A sender on 127.0.0.1 launches web receiver apps and mirrors its screen through the Cast channel. */
@RunWith(RobolectricTestRunner.class)
public class CastReceiverTest {
    /**
     * The channel names come from ActivePlayerHolder, so the test uses the same namespaces as the
     * app.
     */
    private static final String RCV = ActivePlayerHolder.NS_RECEIVER;
    private static final String MIRROR = ActivePlayerHolder.NS_MIRROR;
    /**
     * Each test creates it and tearDown closes it; it stays null in a test that fails before
     * creating it.
     */
    private CastSender sender;

    @Before
    public void warmUp() {
        // the first screen built in a JVM loads many classes, longer than the app waits for a screen
        Robolectric.buildActivity(CastMirrorActivity.class).setup().pause().stop().destroy();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the host property keeps the YouTube override from reaching later tests in this
        // JVM.
        System.clearProperty("receiver.host.youtube");
        if (sender != null) {
            sender.close();
        }
    }

    @Test
    public void webAppLoadsItsPageWithHeadersAndScriptsAndStopClosesIt() throws Exception {
        System.setProperty("receiver.host.youtube", "127.0.0.1");
        sender = new CastSender();
        String url = "http://127.0.0.1:9/receiver.html";
        // Registering the id first gives LAUNCH a page URL to load. The language field sent with
        // LAUNCH comes back as the Accept-Language header.
        ActivePlayerHolder.registerApp("ABCD1234", url);
        sender.call(RCV, msg("LAUNCH").put("appId", "ABCD1234").put("language", "de-DE"));
        // The session id is checked in three places below: the intent extra, the user agent (in
        // hex) and the script sent in answer to the framework request.
        long session = ActivePlayerHolder.current.sessionId;
        Intent intent = sender.started.get(0);
        assertEquals(CastMediaShellActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(session, intent.getLongExtra("session_id", 0));

        CastMediaShellActivity shell = (CastMediaShellActivity) sender.screens.get(0).get();
        WebView web = shell.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals("de-DE", page.getLastAdditionalHttpHeaders().get("Accept-Language"));
        // The user agent ends with the app id and the session id in hex; for example, a session of
        // 255 ends in AirReceiver(ABCD1234,ff).
        assertTrue(web.getSettings().getUserAgentString().endsWith("AirReceiver(ABCD1234," + Long.toHexString(session) + ")"));
        // the page asks for the receiver framework: the cast script tells it its session
        page.getWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver_framework.js");
        // The script is evaluated through the main looper, so the looper must be idled before the
        // last evaluated script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains(Long.toHexString(session)));

        // STOP takes the session id in hex. The answer lists no applications, and the shell screen
        // finishes.
        JSONObject st = sender.call(RCV, msg("STOP").put("sessionId", Long.toHexString(session)));
        assertEquals(0, st.getJSONObject("status").getJSONArray("applications").length());
        assertTrue(shell.isFinishing());

        // the YouTube app gets the DIAL script once its page has loaded
        sender.call(RCV, msg("LAUNCH").put("appId", "233637DE"));
        CastMediaShellActivity youtube = (CastMediaShellActivity) sender.screens.get(1).get();
        WebView yt = youtube.findViewById(R.id.webview);
        assertEquals("https://127.0.0.1/tv", shadowOf(yt).getLastLoadedUrl());
        // The shadow WebView loads nothing, so onPageFinished is called directly to trigger the
        // DIAL script injection.
        shadowOf(yt).getWebViewClient().onPageFinished(yt, "https://127.0.0.1/tv");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(yt).getLastEvaluatedJavascript().contains("airReceiverDial"));
    }

    @Test
    public void mirrorSessionShowsItsSurfaceSizeAndFpsAndEndClosesIt() throws Exception {
        ((AppContainer) RuntimeEnvironment.getApplication()).getPrefs().setFpsDisplayEnabled(true);
        sender = new CastSender();
        sender.call(MIRROR, msg("START"));
        AirPlayPlayerState session = ActivePlayerHolder.current;
        assertEquals(AirPlayPlayerState.KIND_MIRROR, session.kind);
        assertEquals(CastMirrorActivity.class.getName(), sender.started.get(0).getComponent().getClassName());
        CastMirrorActivity mirror = (CastMirrorActivity) sender.screens.get(0).get();
        // leaving before any video size is known asks for no picture-in-picture (a 0:0 ratio)
        ((AppContainer) RuntimeEnvironment.getApplication()).getPrefs().setPipSupportEnabled(true);
        sender.screens.get(0).userLeaving();
        assertFalse(mirror.isInPictureInPictureMode());

        // the surface reaches the session
        ViewGroup root = mirror.findViewById(R.id.root);
        View surface = root.getChildAt(0);
        assertTrue(surface instanceof video.MirrorSurfaceView);
        // A Surface over a new SurfaceTexture gives onSurfaceCreated a real object, and the
        // session must hand back that same object; it is released once checked.
        Surface output = new Surface(new SurfaceTexture(0));
        mirror.onSurfaceCreated(output);
        assertSame(output, session.getSurface());
        output.release();

        // 3 frames in one second show as 3 fps
        for (int i = 0; i < 3; i++) {
            sender.send(MIRROR, msg("FRAME"));
        }
        // Sleeping just past one second closes the window that holds the first three frames. The
        // fourth frame falls into the next window, so the count shown is 3, not 4.
        Thread.sleep(1050);
        sender.send(MIRROR, msg("FRAME"));
        sender.send(MIRROR, msg("SIZE").put("width", 1280).put("height", 720).put("rotation", 90));
        // Frames are handled asynchronously, so the test polls for up to 5 s until the session
        // reports a nonzero fps.
        for (long end = System.currentTimeMillis() + 5000; session.getFps() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Idling the main looper for a second lets the fps text refresh on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("video: 3 fps", ((TextView) mirror.findViewById(R.id.fps)).getText().toString());
        // the size change turned the picture upright (rotation 90)
        surface.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertTrue(surface.getMeasuredWidth() + "x" + surface.getMeasuredHeight(),
                surface.getMeasuredWidth() < surface.getMeasuredHeight());

        JSONObject st = sender.call(MIRROR, msg("STOP"));
        assertEquals(0, st.getJSONObject("status").getJSONArray("applications").length());
        assertTrue(mirror.isFinishing());
        long t = System.currentTimeMillis();
        // The timing check makes sure awaitFinished does not block for a second or more after STOP
        // has finished the screen.
        CastMirrorActivity.awaitFinished();
        assertTrue(System.currentTimeMillis() - t < 1000);
    }
}
