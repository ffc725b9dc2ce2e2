/*
 * Runs the DIAL server on the loopback address and plays the sender against it over SSDP and HTTP
 * through LoopbackSender, while Robolectric plays the system side that opens the page activity.
 * Requests that launch or stop the page go through a single-thread executor, which leaves the test
 * thread free to open the started activity and to idle the main looper through await(). setUp
 * builds a fresh server for each test, and tearDown stops it, ends the executor and closes the
 * screens that were opened.
 */
package dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dial.LoopbackSender.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velderex.receiver.app.MainActivity;
import com.velderex.receiver.app.YouTubeDialActivity;
import com.velderex.receiver.launch.StartApp;
import com.velderex.receiver.lite.R;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppContainer;
import app.core.DialServerHandler;

/** A DIAL sender on 127.0.0.1 launches, queries and stops the YouTube TV page. */
@RunWith(RobolectricTestRunner.class)
public class DialServerTest {
    /**
     * This launch body is expected again, unchanged, in the loaded page URL and in the home menu's
     * intent.
     */
    private static final String PAYLOAD = "pairingCode=1234&v=abc&theme=cl";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread runs the requests one at a time in the order submitted, while the test
     * thread keeps idling the looper.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final LoopbackSender client = new LoopbackSender(app);
    /**
     * The server is rebuilt before each test and stopped after it.
     */
    private DialServer server;

    @Before
    public void setUp() throws Exception {
        StartApp.useLoopbackAddresses();
        // The port property is set to 0, and every URL is built from getPort(), not from this
        // value.
        System.setProperty("receiver.dial.port", "0");
        ((AppContainer) app).getPrefs().setDeviceName("Living Room");
        // The first screen of a run takes long to build here; that wait is not the server's.
        Robolectric.buildActivity(YouTubeDialActivity.class).setup().pause().stop().destroy();
        // The handler gets the same application object that the test inspects.
        server = new DialServer(app, new DialServerHandler(app));
        server.start(InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() {
        server.stop();
        sender.shutdownNow();
        client.close();
        // The property is cleared so that later tests do not inherit the port setting.
        System.clearProperty("receiver.dial.port");
    }

    @Test
    public void senderFindsTheServiceAndItsApplicationUrl() throws Exception {
        // This sends an SSDP M-SEARCH for the DIAL service type and reads the reply's LOCATION
        // header.
        String reply = LoopbackSender.mSearch(DialServer.SERVICE_TYPE);
        String location = LoopbackSender.header(reply, "LOCATION");
        assertEquals(base() + "/dd.xml", location);
        // The Application-URL header comes on this same GET response, so client.last must still be
        // this connection when it is read.
        String description = http("GET", location, null);
        assertTrue(description, description.contains("<friendlyName>Living Room</friendlyName>"));
        assertEquals(base() + "/apps/", client.last.getHeaderField("Application-URL"));
    }

    @Test
    public void launchOpensThePageWithThePayloadAndDeleteClosesIt() throws Exception {
        // Before any launch, the app's state reads stopped.
        assertTrue(http("GET", apps(), null).contains("<state>stopped</state>"));

        // The POST is sent from the sender thread while open() waits for the started intent and
        // builds the activity from it.
        Future<String> launch = sender.submit(() -> http("POST", apps(), PAYLOAD));
        YouTubeDialActivity page = (YouTubeDialActivity) client.open(YouTubeDialActivity.class);
        // await idles the main looper until the launch request is done, and then returns its body.
        await(launch);
        // A first launch answers 201 with the run instance as LOCATION, while the relaunch below
        // answers 200.
        assertEquals(201, client.status);
        assertEquals(apps() + "/run", client.last.getHeaderField("LOCATION"));
        // The data URL is percent-encoded, names localhost with the server's port, and follows the
        // payload in the page URL.
        String dataUrl = "additionalDataUrl=http%3A%2F%2Flocalhost%3A" + server.getPort() + "%2Fapps%2FYouTube%2Fdial_data";
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://www.youtube.com/tv?" + PAYLOAD + "&" + dataUrl, shadowOf(web).getLastLoadedUrl());
        // The page is loaded with a TV-type user agent.
        assertTrue(shadowOf(web).getLastLoadedUrl(), web.getSettings().getUserAgentString().contains("TV Safari"));

        // the injection setting is on: the finished page gets the script once
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Idling lets the script evaluation posted from onPageFinished run before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()),
                shadowOf(web).getLastEvaluatedJavascript().contains("airReceiverDial"));

        assertTrue(http("GET", apps(), null).contains("<state>running</state>"));
        // a second launch reloads the running page
        await(sender.submit(() -> http("POST", apps(), "v=other")));
        assertEquals(200, client.status);
        assertEquals("https://www.youtube.com/tv?v=other&" + dataUrl, shadowOf(web).getLastLoadedUrl());
        // a failed load blanks the page; the same launch again loads it again
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        await(sender.submit(() -> http("POST", apps(), "v=other")));
        assertEquals("https://www.youtube.com/tv?v=other&" + dataUrl, shadowOf(web).getLastLoadedUrl());

        // DELETE on the run instance finishes the page and sets the state back to stopped. A
        // second DELETE then finds no instance and gets 404.
        await(sender.submit(() -> http("DELETE", apps() + "/run", null)));
        assertEquals(200, client.status);
        assertTrue(page.isFinishing());
        assertTrue(http("GET", apps(), null).contains("<state>stopped</state>"));
        http("DELETE", apps() + "/run", null);
        assertEquals(404, client.status);
    }

    @Test
    public void homeMenuYouTubeItemOpensThePageWithTheLastLaunch() throws Exception {
        await(sender.submit(() -> http("POST", apps(), PAYLOAD)));
        // queryLaunchParams fills two slots: the last launch payload, and a second value that the
        // home later passes as the additional data URL.
        String[] params = new String[2];
        DialServer.queryLaunchParams("YouTube", params);
        assertEquals(PAYLOAD, params[0]);

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        client.opened.add(home);
        shadowOf(Looper.getMainLooper()).idle();
        View item = find(home.get().getWindow().getDecorView(), "YouTube");
        // The label may sit inside a view that takes no clicks, so the walk climbs parents until
        // it reaches one that does.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        // Earlier starts are cleared, so the next started activity is the one this click causes.
        shadowOf(app).clearNextStartedActivities();
        item.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(YouTubeDialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PAYLOAD, intent.getStringExtra("YOUTUBE_DIAL_PAYLOAD"));
        assertEquals(params[1], intent.getStringExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL"));
    }

    @Test
    public void requestsTheSpecRefuses() throws Exception {
        // An unknown app gets 404 for both POST and GET, a wrong method on a known app gets 405, a
        // 5000-character body gets 413, and stopping with nothing running gets 404.
        http("POST", base() + "/apps/Netflix", "x=1");
        assertEquals(404, client.status);
        http("GET", base() + "/apps/Netflix", null);
        assertEquals(404, client.status);
        http("PUT", apps(), "x");
        assertEquals(405, client.status);
        // new char[5000] holds only NUL chars, and the replace turns them into 5000 'a's.
        http("POST", apps(), new String(new char[5000]).replace('\0', 'a'));
        assertEquals(413, client.status);
        http("DELETE", apps() + "/run", null);
        assertEquals(404, client.status);
    }

    @Test
    public void theAppsAdditionalDataIsShownAsXml() throws Exception {
        // The body is form-encoded, so %26 and %3C decode to & and <, which the XML answer then
        // escapes again.
        http("POST", apps() + "/dial_data", "screenId=s1&token=a%26b%3Cc");
        assertEquals(200, client.status);
        assertTrue(http("GET", apps(), null).contains(
                "<additionalData><screenId>s1</screenId><token>a&amp;b&lt;c</token></additionalData>"));
    }

    // ---- the sender ----

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private String apps() {
        return base() + "/apps/YouTube";
    }

    /**
     * A body is sent as UTF-8 plain text, and a request without a body sets no Content-Type.
     */
    private String http(String method, String url, String body) throws Exception {
        if (body == null) {
            return client.http(method, url, null);
        }
        return client.http(method, url, body, "Content-Type", "text/plain; charset=\"utf-8\"");
    }

    // ---- the system side ----

    private static View find(View v, String text) {
        // contentEquals compares with whatever CharSequence the view holds, so styled text matches
        // too. The search is depth-first, returns the first match in child order, and gives null
        // when nothing matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
