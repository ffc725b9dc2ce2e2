/*
 * Tests the UPnP media renderer as a control point would, over loopback HTTP and SSDP. setUp names
 * the device, warms up the first screen and starts the renderer on a free port. SOAP actions are
 * then sent from a single background thread so the main looper can run while the renderer opens
 * and drives its screens. Assertions read the transport state, position, volume and error codes
 * from the XML replies and check the screens' views. Further tests call the static parsers for
 * DIDL-Lite metadata, media type choice and UPnP times directly. tearDown stops the renderer and
 * resets the shared play state.
 */
package renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dial.LoopbackSender.await;
import static dial.LoopbackSender.header;
import static dial.LoopbackSender.mSearch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.receiver.app.DMRActivity;
import com.velderex.receiver.app.ExoPlayerActivity;
import com.velderex.receiver.launch.StartApp;
import com.velderex.receiver.lite.R;

import java.net.InetAddress;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.core.AppContainer;
import app.core.MediaTags;
import dial.LoopbackSender;
import didl.MediaItem;
import player.AudioPlayer;

/** A control point on 127.0.0.1 drives the renderer; the screens it opens report back through PlaybackController. */
@RunWith(RobolectricTestRunner.class)
public class MediaRendererTest {
    private static final String AVT = MediaRenderer.AVT;
    private static final String RC = MediaRenderer.RC;
    private static final String MEDIA = "http://127.0.0.1:1/media/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread sends control point requests one at a time in the order they are submitted.
     */
    private final ExecutorService controlPoint = Executors.newSingleThreadExecutor();
    private final LoopbackSender client = new LoopbackSender(app);
    private MediaRenderer renderer;

    @Before
    public void setUp() throws Exception {
        StartApp.useLoopbackAddresses();
        // Port 0 makes the renderer pick a free port, which base() reads back. tearDown clears the
        // property.
        System.setProperty("receiver.dmr.port", "0");
        ((AppContainer) app).getPrefs().setDeviceName("Living Room");
        // The first screen of a run takes long to build here; that wait is not the renderer's.
        Robolectric.buildActivity(DMRActivity.class).setup().pause().stop().destroy();
        renderer = new MediaRenderer(app);
        renderer.start(InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() {
        renderer.stop();
        controlPoint.shutdownNow();
        client.close();
        System.clearProperty("receiver.dmr.port");
        // Play state is static, so it is reset after each test. With -1 the transport reads
        // NO_MEDIA_PRESENT or STOPPED.
        PlaybackController.setPlayState(-1);
    }

    @Test
    public void controlPointFindsTheRendererAndReadsItsDescriptions() throws Exception {
        // The search reply must point LOCATION at description.xml on the renderer's own port.
        String reply = mSearch("urn:schemas-upnp-org:device:MediaRenderer:1");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
        String location = header(reply, "LOCATION");
        assertEquals("http://127.0.0.1:" + renderer.getPort() + "/description.xml", location);
        String description = http("GET", location, null, null);
        assertTrue(description, description.contains("<friendlyName>Living Room</friendlyName>")
                && description.contains("<controlURL>/AVTransport/control</controlURL>"));
        // Each service's SCPD must be served with status 200.
        for (String service : new String[] {"AVTransport", "RenderingControl", "ConnectionManager"}) {
            http("GET", base() + "/" + service + "/scpd.xml", null, null);
            assertEquals(200, client.status);
        }
        assertTrue(soap("ConnectionManager", MediaRenderer.CM, "GetProtocolInfo").contains("http-get:*:video/mp4:*"));
    }

    @Test
    public void videoWithMetadataPlaysInDmrActivityAndReportsItsState() throws Exception {
        String uri = MEDIA + "movie.mp4";
        // The load runs on the control point's thread while the main thread opens the screen it
        // starts. await then collects the SOAP answer.
        Future<String> load = controlPoint.submit(() -> avt("SetAVTransportURI", "CurrentURI", uri,
                "CurrentURIMetaData", didl("object.item.videoItem.movie", "A Movie", uri, "video/mp4", "")));
        Activity screen = client.open(DMRActivity.class);
        await(load);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_root).getVisibility());
        // the display system gives the video its surface; the device's player takes any source as 10 minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        StartApp.giveSurface((SurfaceView) ((ViewGroup) screen.findViewById(R.id.surface_view)).getChildAt(0));

        assertTrue(call("Play", "Speed", "1"), client.status == 200);
        assertEquals("PLAYING", transportState());
        // Five idled seconds of playback must show up as RelTime 0:00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(call("GetPositionInfo").contains("<RelTime>0:00:05</RelTime>"));
        // The seek targets 65 s. After one idled second the position may be 65 or 66, so only the
        // 0:01:0 prefix is checked. The regex keeps just the RelTime element for the comparison
        // below.
        call("Seek", "Unit", "REL_TIME", "Target", "0:01:05");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String sought = call("GetPositionInfo").replaceAll("(?s).*(<RelTime>.*</RelTime>).*", "$1");
        assertTrue(sought, sought.startsWith("<RelTime>0:01:0"));
        call("Pause");
        assertEquals("PAUSED_PLAYBACK", transportState());
        // Five more seconds idled while paused must leave RelTime unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // what the player reports is what the control point reads
        String position = call("GetPositionInfo");
        // The 600000 ms duration from the shadow player reads as 0:10:00.
        assertTrue(position, position.contains("<TrackDuration>0:10:00</TrackDuration>")
                && position.contains(sought) && position.contains("<TrackURI>" + uri + "</TrackURI>"));
        // The title is nested inside the CurrentURIMetaData text, so it comes back XML-escaped.
        assertTrue(call("GetMediaInfo").contains("&lt;dc:title&gt;A Movie&lt;/dc:title&gt;"));

        call("Stop");
        assertEquals("STOPPED", transportState());
    }

    @Test
    public void audioShowsItsTagsAndAPictureWithoutMetadataShowsAsImage() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        String uri = MEDIA + "song.mp3";
        Future<String> load = controlPoint.submit(() -> avt("SetAVTransportURI", "CurrentURI", uri,
                "CurrentURIMetaData", didl("object.item.audioItem.musicTrack", "A Song", uri, "audio/mpeg",
                        "<upnp:artist>An Artist</upnp:artist><upnp:album>An Album</upnp:album>")));
        Activity screen = client.open(DMRActivity.class);
        await(load);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_root).getVisibility());
        assertEquals("A Song", ((TextView) screen.findViewById(R.id.trackname)).getText().toString());
        assertEquals("An Artist", ((TextView) screen.findViewById(R.id.artistname)).getText().toString());
        assertEquals("An Album", ((TextView) screen.findViewById(R.id.albumname)).getText().toString());
        call("Play");
        assertEquals("PLAYING", transportState());
        assertTrue(((AudioPlayer) ReflectionHelpers.getField(screen, "audioPlayer")).isPlaying());

        // the same screen takes the picture, and the song stops; with no metadata the file name tells its type
        call("SetAVTransportURI", "CurrentURI", MEDIA + "photo.png", "CurrentURIMetaData", "");
        // No new activity is started, which shows that the picture went to the screen already
        // open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_root).getVisibility());
        assertEquals("STOPPED", transportState());
        assertFalse(((AudioPlayer) ReflectionHelpers.getField(screen, "audioPlayer")).isPlaying());
    }

    @Test
    public void autoPlayerSendsStreamsToExoPlayer() throws Exception {
        ((AppContainer) app).getPrefs().setPlayerType(0);
        String uri = MEDIA + "live/index.m3u8";
        Future<String> load = controlPoint.submit(() -> avt("SetAVTransportURI", "CurrentURI", uri,
                "CurrentURIMetaData", ""));
        client.open(ExoPlayerActivity.class);
        await(load);
        assertTrue(ExoPlayerActivity.isActive());
        call("Stop");
        assertEquals(200, client.status);
    }

    @Test
    public void volumeAndMuteAreKeptAndReadBack() throws Exception {
        // 40 is read back as set. A mute of "true" reads back as 1 and "0" as 0.
        rc("SetVolume", "DesiredVolume", "40");
        assertTrue(rc("GetVolume").contains("<CurrentVolume>40</CurrentVolume>"));
        rc("SetMute", "DesiredMute", "true");
        assertTrue(rc("GetMute").contains("<CurrentMute>1</CurrentMute>"));
        rc("SetMute", "DesiredMute", "0");
        assertTrue(rc("GetMute").contains("<CurrentMute>0</CurrentMute>"));
    }

    @Test
    public void malformedRequestsGetTheUpnpErrors() throws Exception {
        // Play with nothing loaded gets 701. Seek without Target gets 402.
        assertTrue(upnpError(701, call("Play")));
        assertTrue(upnpError(402, call("Seek", "Unit", "REL_TIME")));
        // "1:2:3" is a malformed time, giving 711, and TRACK_NR is an unsupported seek unit,
        // giving 710.
        assertTrue(upnpError(711, call("Seek", "Unit", "REL_TIME", "Target", "1:2:3")));
        assertTrue(upnpError(710, call("Seek", "Unit", "TRACK_NR", "Target", "1")));
        // An unknown action gets 401. An InstanceID other than 0 gets 718.
        assertTrue(upnpError(401, call("Rewind")));
        assertTrue(upnpError(718, soap("AVTransport", AVT, "Stop", "InstanceID", "3")));
        // A volume of 140 is refused, while 40 was accepted above. A mute value that is neither
        // form is also refused.
        assertTrue(upnpError(402, rc("SetVolume", "DesiredVolume", "140")));
        assertTrue(upnpError(402, rc("SetMute", "DesiredMute", "maybe")));
        // A truncated envelope gets 402. A RenderingControl action posted to the AVTransport
        // control URL gets 401.
        assertTrue(upnpError(402, http("POST", base() + "/AVTransport/control", "<s:Envelope", AVT + "#Stop")));
        assertTrue(upnpError(401, http("POST", base() + "/AVTransport/control", envelope(RC, "Stop", "InstanceID", "0"),
                RC + "#Stop")));
    }

    @Test
    public void mediaTypeComesFromTheClassThenTheMimeType() {
        String uri = "http://h/a";
        // The audioItem class gives 1 even though the mime type says video.
        assertEquals(1, MediaRenderer.buildRequest(uri, didl("object.item.audioItem", "t", uri, "video/mp4", "")).mediaType);
        // Of the two res entries, the one whose URI equals the requested one supplies the mime
        // type.
        PlaybackController.PlaybackRequest r = MediaRenderer.buildRequest(uri, "<DIDL-Lite><item><res protocolInfo="
                + "\"http-get:*:audio/flac:*\">http://h/other</res><res protocolInfo=\"http-get:*:image/jpeg:*\">"
                + uri + "</res></item></DIDL-Lite>");
        assertEquals("image/jpeg", r.mimeType);
        assertEquals(2, r.mediaType);
        // Metadata that is not DIDL falls back to the .mp3 extension, with the query string
        // ignored. Unparseable metadata on a URI without an extension gives 3.
        assertEquals(1, MediaRenderer.buildRequest("http://h/x/song.mp3?x=1", "NOT_IMPLEMENTED").mediaType);
        assertEquals(3, MediaRenderer.buildRequest(uri, "<not xml").mediaType);
    }

    @Test
    public void didlLiteItemsAreReadWithTheirEntities() {
        // Entities are decoded in both the title and the res URI, and dc:creator is read as the
        // artist.
        MediaItem item = MediaItem.parse(didl("object.item.audioItem", "Rock &amp; Roll", "http://h/a?x=1&amp;y=2",
                "audio/mpeg", "<dc:creator>Someone</dc:creator>"));
        assertEquals("Rock & Roll", MediaTags.getTitle(item));
        assertEquals("Someone", MediaTags.getArtist(item));
        assertEquals("http://h/a?x=1&y=2", item.getResources().get(0).uri);
        assertNull(MediaItem.parse(""));
    }

    @Test
    public void upnpTimesAndStates() {
        // 3725 s is 1 h 2 min 5 s. A negative input formats as zero.
        assertEquals("1:02:05", UpnpTime.format(3725));
        assertEquals("0:00:00", UpnpTime.format(-1));
        assertEquals(3725.5f, UpnpTime.parse("1:02:05.500"), 0.001f);
        // A fraction n/d adds n divided by d, so .1/2 adds half a second.
        assertEquals(1.5f, UpnpTime.parse("0:00:01.1/2"), 0.001f);
        // Rejected: single-digit minutes or seconds, 60 minutes, 61 seconds, only two fields, a
        // fraction not below one, non-numbers and null.
        for (String bad : new String[] {"1:2:3", "0:60:00", "0:00:61", "12:30", "0:00:01.2/2", "x", null}) {
            assertEquals(bad, -1f, UpnpTime.parse(bad), 0f);
        }
        String[] states = {"PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING", "STOPPED"};
        // Play states 0 to 3 map in order to these names when the second argument is true.
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], UpnpTime.transportState(i, true));
        }
        assertEquals("NO_MEDIA_PRESENT", UpnpTime.transportState(-1, false));
        assertEquals("STOPPED", UpnpTime.transportState(-1, true));
    }

    // ---- the control point ----

    private String base() {
        return "http://127.0.0.1:" + renderer.getPort();
    }

    private String transportState() throws Exception {
        String info = call("GetTransportInfo");
        // (?s) lets . span newlines so the whole reply collapses to the element's text.
        return info.replaceAll("(?s).*<CurrentTransportState>(.*)</CurrentTransportState>.*", "$1");
    }

    /** An AVTransport action sent from the control point's thread while the main looper runs. */
    private String call(String action, String... args) throws Exception {
        return await(controlPoint.submit(() -> avt(action, args)));
    }

    private String avt(String action, String... args) throws Exception {
        // Prefixes InstanceID 0. For example, ("Play", "Speed", "1") becomes InstanceID, 0, Speed,
        // 1.
        String[] all = new String[args.length + 2];
        all[0] = "InstanceID";
        all[1] = "0";
        System.arraycopy(args, 0, all, 2, args.length);
        return soap("AVTransport", AVT, action, all);
    }

    private String rc(String action, String... args) throws Exception {
        // Prefixes InstanceID 0 and Channel Master before the caller's name/value pairs.
        String[] all = new String[args.length + 4];
        all[0] = "InstanceID";
        all[1] = "0";
        all[2] = "Channel";
        all[3] = "Master";
        System.arraycopy(args, 0, all, 4, args.length);
        return soap("RenderingControl", RC, action, all);
    }

    private String soap(String service, String type, String action, String... args) throws Exception {
        // Posts to /<service>/control with SOAPACTION set to the service type, a hash, and the
        // action.
        return http("POST", base() + "/" + service + "/control", envelope(type, action, args), type + "#" + action);
    }

    private static String envelope(String type, String action, String... args) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + type + "\">");
        // args alternate element name and value. Values are escaped and names are not, so
        // "Target", "0:01:05" becomes <Target>0:01:05</Target>.
        for (int i = 0; i < args.length; i += 2) {
            sb.append('<').append(args[i]).append('>').append(dial.Xml.escape(args[i + 1])).append("</").append(args[i]).append('>');
        }
        return sb.append("</u:").append(action).append("></s:Body></s:Envelope>").toString();
    }

    private String http(String method, String url, String body, String soapAction) throws Exception {
        if (soapAction == null) {
            return client.http(method, url, body);
        }
        // The SOAPACTION value is sent inside double quotes.
        return client.http(method, url, body, "SOAPACTION", "\"" + soapAction + "\"");
    }

    private boolean upnpError(int code, String answer) {
        // A UPnP error needs both HTTP status 500 and the given errorCode in the body.
        return client.status == 500 && answer.contains("<errorCode>" + code + "</errorCode>");
    }

    private static String didl(String cls, String title, String uri, String mime, String extra) {
        // Title and URI are inserted unescaped, so callers pass already-escaped text. extra goes
        // just before upnp:class.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title>" + extra + "<upnp:class>" + cls + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + uri + "</res></item></DIDL-Lite>";
    }
}
