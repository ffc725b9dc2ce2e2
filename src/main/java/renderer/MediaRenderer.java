/*
 * Acts as a UPnP media renderer on top of SsdpDevice. handle serves the device description and the
 * three service descriptions, and sends POSTs on /<Service>/control to control. control checks the
 * SOAPACTION header, turns the SOAP body into an argument map, and dispatches to avTransport,
 * renderingControl or connectionManager. Those methods either forward a command to
 * ExoPlayerActivity or DMRActivity, whichever usingExoPlayer names, or read PlaybackController and
 * the fields kept here. answer wraps the result map in a SOAP response, and fault turns a
 * UpnpError into a SOAP fault.
 */
package renderer;

import android.content.Context;
import android.net.Uri;

import com.velderex.receiver.app.DMRActivity;
import com.velderex.receiver.app.ExoPlayerActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.AppContainer;
import dial.HttpServer;
import dial.Ssdp;
import dial.SsdpDevice;
import dial.Xml;
import didl.MediaItem;

/**
 * UPnP MediaRenderer:1 with AVTransport:1, RenderingControl:1 and ConnectionManager:1. SOAP
 * actions drive DMRActivity through its post* calls; the answers come from what the player
 * reported to PlaybackController.
 */
public class MediaRenderer extends SsdpDevice {
    private static final String TAG = "MediaRenderer";
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Each service type string is used in four places: in searchTargets, as a serviceType in the
     * description, as the part of SOAPACTION before '#' that control insists on, and as the u:
     * namespace of each answer.
     */
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /**
     * Used only when the system property receiver.dmr.port is unset or not a number, since
     * Integer.getInteger then returns this default.
     */
    private static final int DEFAULT_PORT = 49152;
    /**
     * Returned unchanged as the Sink value of GetProtocolInfo. Each entry is an http-get
     * protocolInfo with wildcard network and flags, one per accepted MIME type.
     */
    static final String SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,"
            + "http-get:*:video/mpeg:*,http-get:*:video/quicktime:*,http-get:*:video/x-msvideo:*,"
            + "http-get:*:video/webm:*,http-get:*:video/3gpp:*,http-get:*:application/vnd.apple.mpegurl:*,"
            + "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/x-flac:*,http-get:*:audio/flac:*,"
            + "http-get:*:audio/wav:*,http-get:*:audio/x-wav:*,http-get:*:audio/ogg:*,http-get:*:audio/aac:*,"
            + "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*,http-get:*:image/bmp:*,"
            + "http-get:*:image/webp:*";


    // AVTransport media (what SetAVTransportURI set)
    private volatile String currentUri = "";
    /**
     * An empty currentUri means no media, which drives hasMedia in avTransport. An empty
     * currentMetadata is reported as NOT_IMPLEMENTED by GetPositionInfo and GetMediaInfo.
     */
    private volatile String currentMetadata = "";
    // RenderingControl, 0..100 and mute
    private volatile int volume = 100;
    /**
     * Volume and mute are only remembered and forwarded, never read back from a player. GetVolume
     * and GetMute therefore return the last accepted Set value, or 100 and off before any Set.
     */
    private volatile boolean mute;
    // the last load went to ExoPlayerActivity's DMR mode rather than DMRActivity
    private volatile boolean usingExoPlayer;

    public MediaRenderer(Context context) {
        super(TAG, context);
    }

    /** Serves HTTP on all interfaces and advertises the given address (loopback if null). */
    public void start(InetAddress address) throws IOException {
        // The "/description.xml" path handed over here must match the path handle answers with
        // description(); otherwise control points that follow it get a 404.
        serve(address, Integer.getInteger("receiver.dmr.port", DEFAULT_PORT), "dmr:", "/description.xml",
                "Linux/3.0 UPnP/1.0 Receiver/1.0");
    }

    @Override
    protected String[] searchTargets() {
        // Advertises the root device, this device's uuid, the device type and all three service
        // types.
        return new String[] {"upnp:rootdevice", "uuid:" + uuid, DEVICE_TYPE, AVT, RC, CM};
    }

    @Override
    protected HttpServer.Response handle(HttpServer.Request req) {
        String path = req.path;
        // HEAD is answered exactly like GET. Any GET or HEAD path not listed gets a 404 here and
        // never reaches the control or event checks below.
        if (req.method.equals("GET") || req.method.equals("HEAD")) {
            String xml = null;
            if (path.equals("/description.xml")) {
                xml = description();
            } else if (path.equals("/AVTransport/scpd.xml")) {
                xml = Scpd.AV_TRANSPORT;
            } else if (path.equals("/RenderingControl/scpd.xml")) {
                xml = Scpd.RENDERING_CONTROL;
            } else if (path.equals("/ConnectionManager/scpd.xml")) {
                xml = Scpd.CONNECTION_MANAGER;
            }
            return xml != null ? new HttpServer.Response(200, "text/xml; charset=\"utf-8\"", xml)
                    : new HttpServer.Response(404, null, null);
        }
        if (req.method.equals("POST") && path.endsWith("/control")) {
            // For "/AVTransport/control" this keeps the text between the leading slash and
            // "/control", giving "AVTransport". A deeper path such as "/x/AVTransport/control"
            // yields "x/AVTransport", which control rejects with a 404.
            String service = path.substring(1, path.length() - "/control".length());
            return control(service, req);
        }
        // Only methods other than GET, HEAD or POST-to-control get this far, such as SUBSCRIBE on
        // "/AVTransport/event".
        if (path.endsWith("/event")) {
            // GENA eventing is not offered; control points poll the Get* actions.
            return new HttpServer.Response(501, null, null);
        }
        return new HttpServer.Response(404, null, null);
    }

    /** Thrown for a UPnP error answer. */
    static class UpnpError extends Exception {
        /**
         * Goes into errorCode of the fault body; the exception message becomes errorDescription.
         */
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private HttpServer.Response control(String service, HttpServer.Request req) {
        String serviceType;
        switch (service) {
            case "AVTransport": serviceType = AVT; break;
            case "RenderingControl": serviceType = RC; break;
            case "ConnectionManager": serviceType = CM; break;
            // An unknown service name gets a plain HTTP 404 rather than a SOAP fault.
            default: return new HttpServer.Response(404, null, null);
        }
        String soapAction = req.header("SOAPACTION");
        if (soapAction == null) {
            return fault(401, "Invalid Action");
        }
        // Quotes are stripped and the service type before '#' must equal this URL's service
        // exactly. For example, "urn:schemas-upnp-org:service:AVTransport:1#Play" posted to
        // /RenderingControl/control gets fault 401.
        soapAction = soapAction.replace("\"", "").trim();
        int hash = soapAction.indexOf('#');
        if (hash < 0 || !soapAction.substring(0, hash).equals(serviceType)) {
            return fault(401, "Invalid Action");
        }
        String action = soapAction.substring(hash + 1);
        Map<String, String> args;
        try {
            // Any parse failure becomes fault 402. That covers malformed XML, a missing Body, and
            // a first element in Body whose local name differs from the action in the header.
            args = parseArguments(req.bodyText(), action);
        } catch (Exception e) {
            return fault(402, "Invalid Args");
        }
        try {
            Map<String, String> out;
            switch (service) {
                case "AVTransport": out = avTransport(action, args); break;
                case "RenderingControl": out = renderingControl(action, args); break;
                // Only ConnectionManager can reach the default branch, because the first switch
                // already returned 404 for other names.
                default: out = connectionManager(action, args); break;
            }
            return answer(serviceType, action, out);
        } catch (UpnpError e) {
            return fault(e.code, e.getMessage());
        }
    }

    /** The arguments of the action element inside the SOAP body, by local name. */
    static Map<String, String> parseArguments(String soap, String action) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getElementsByTagNameNS("*", "Body") match Body under
        // any prefix and lets getLocalName ignore the u: prefix on the action.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(soap)));
        NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
        if (bodies.getLength() == 0) {
            throw new IllegalArgumentException("no Body");
        }
        Element actionElement = null;
        // Only the first Body is used, and only its first element child; text and whitespace nodes
        // before it are skipped.
        NodeList children = bodies.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                actionElement = (Element) children.item(i);
                break;
            }
        }
        if (actionElement == null || !action.equals(actionElement.getLocalName())) {
            throw new IllegalArgumentException("action element");
        }
        Map<String, String> args = new LinkedHashMap<>();
        NodeList list = actionElement.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                // getTextContent gives the unescaped text of the whole element, so escaped
                // DIDL-Lite in CurrentURIMetaData arrives as plain XML text and an empty element
                // gives "". A repeated argument name keeps its first position with the last value.
                args.put(name, n.getTextContent());
            }
        }
        return args;
    }

    /**
     * A missing argument gives 402. A present value is trimmed, so " 0 " passes as "0", and an
     * empty value passes as "".
     */
    private static String require(Map<String, String> args, String name) throws UpnpError {
        String v = args.get(name);
        if (v == null) {
            throw new UpnpError(402, "Invalid Args");
        }
        return v.trim();
    }

    private static void checkInstance(Map<String, String> args) throws UpnpError {
        // Only instance 0 exists: another value gives 718, and a missing InstanceID gives 402.
        if (!"0".equals(require(args, "InstanceID"))) {
            throw new UpnpError(718, "Invalid InstanceID");
        }
    }

    private Map<String, String> avTransport(String action, Map<String, String> args) throws UpnpError {
        Map<String, String> out = new LinkedHashMap<>();
        // The check comes first, so every AVTransport action, the Get* ones included, needs
        // InstanceID 0, and an unknown action with a bad InstanceID answers 718, not 401.
        checkInstance(args);
        int state = PlaybackController.getPlayState();
        // Read before the switch, so hasMedia reflects the URI from before this call.
        boolean hasMedia = !currentUri.isEmpty();
        switch (action) {
            case "SetAVTransportURI": {
                String uri = require(args, "CurrentURI");
                String metadata = args.get("CurrentURIMetaData");
                // The URI is trimmed by require, so a whitespace-only CurrentURI is also refused.
                // CurrentURIMetaData is optional and stored as "" when absent.
                if (uri.isEmpty()) {
                    throw new UpnpError(716, "Resource not found");
                }
                PlaybackController.PlaybackRequest request = buildRequest(uri, metadata);
                currentUri = uri;
                currentMetadata = metadata != null ? metadata : "";
                // Duration and position are zeroed so GetPositionInfo does not report the previous
                // media's times before the new player reports its own.
                PlaybackController.setDuration(0);
                PlaybackController.setPosition(0);
                // As for AirPlay: the auto player type plays streams (HLS, DASH, SmoothStreaming) with ExoPlayer.
                boolean exo = request.mediaType == 3 && useExoPlayer(uri);
                // stopPlayer still sees the old usingExoPlayer because the assignment comes after
                // it, so the player being left is the one stopped. For example, moving from an
                // ExoPlayer stream to audio (mediaType 1, so exo is false) calls
                // ExoPlayerActivity.stop() before DMRActivity.postLoad.
                if (exo != usingExoPlayer) {
                    stopPlayer();
                }
                usingExoPlayer = exo;
                if (exo) {
                    ExoPlayerActivity.startPlayback(request);
                } else {
                    DMRActivity.postLoad(request);
                }
                break;
            }
            // Play, Pause and Seek need a URI set before, else 701. The Speed argument of Play is
            // not read.
            case "Play":
                if (!hasMedia) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (usingExoPlayer) {
                    ExoPlayerActivity.play();
                } else {
                    DMRActivity.postResume();
                }
                break;
            case "Pause":
                if (!hasMedia) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (usingExoPlayer) {
                    ExoPlayerActivity.pause();
                } else {
                    DMRActivity.postPause();
                }
                break;
            case "Stop":
                // Stop is accepted without media and leaves currentUri in place, so a later Play
                // is still allowed.
                stopPlayer();
                break;
            case "Seek": {
                String unit = require(args, "Unit");
                String target = require(args, "Target");
                // Checks run in this order: a missing argument gives 402, any unit other than
                // REL_TIME or ABS_TIME gives 710, a negative result from UpnpTime.parse gives 711,
                // and only then does missing media give 701.
                if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) {
                    throw new UpnpError(710, "Seek mode not supported");
                }
                float seconds = UpnpTime.parse(target);
                if (seconds < 0) {
                    throw new UpnpError(711, "Illegal seek target");
                }
                if (!hasMedia) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (usingExoPlayer) {
                    ExoPlayerActivity.seekTo(seconds);
                } else {
                    DMRActivity.postSeek(seconds);
                }
                break;
            }
            case "GetTransportInfo":
                out.put("CurrentTransportState", UpnpTime.transportState(state, hasMedia));
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                break;
            case "GetPositionInfo": {
                // PlaybackController holds whole seconds, so the reported times never carry
                // fractions of a second.
                String duration = UpnpTime.format(PlaybackController.getDuration());
                String position = UpnpTime.format(PlaybackController.getPosition());
                out.put("Track", hasMedia ? "1" : "0");
                out.put("TrackDuration", duration);
                out.put("TrackMetaData", currentMetadata.isEmpty() ? "NOT_IMPLEMENTED" : currentMetadata);
                out.put("TrackURI", currentUri);
                out.put("RelTime", position);
                out.put("AbsTime", position);
                // Both counters are the largest i4 value, matching the i4 type that Scpd declares
                // for them.
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                break;
            }
            case "GetMediaInfo":
                out.put("NrTracks", hasMedia ? "1" : "0");
                out.put("MediaDuration", UpnpTime.format(PlaybackController.getDuration()));
                out.put("CurrentURI", currentUri);
                out.put("CurrentURIMetaData", currentMetadata.isEmpty() ? "NOT_IMPLEMENTED" : currentMetadata);
                out.put("NextURI", "NOT_IMPLEMENTED");
                out.put("NextURIMetaData", "NOT_IMPLEMENTED");
                out.put("PlayMedium", "NETWORK");
                out.put("RecordMedium", "NOT_IMPLEMENTED");
                out.put("WriteStatus", "NOT_IMPLEMENTED");
                break;
            case "GetTransportSettings":
                out.put("PlayMode", "NORMAL");
                out.put("RecQualityMode", "NOT_IMPLEMENTED");
                break;
            case "GetDeviceCapabilities":
                out.put("PlayMedia", "NETWORK");
                out.put("RecMedia", "NOT_IMPLEMENTED");
                out.put("RecQualityModes", "NOT_IMPLEMENTED");
                break;
            case "GetCurrentTransportActions":
                // The list depends only on whether a URI is set, not on the current play state.
                out.put("Actions", hasMedia ? "Play,Pause,Stop,Seek" : "");
                break;
            default:
                throw new UpnpError(401, "Invalid Action");
        }
        return out;
    }

    private void stopPlayer() {
        if (usingExoPlayer) {
            ExoPlayerActivity.stop();
        } else {
            DMRActivity.postStop();
        }
    }

    private boolean useExoPlayer(String uri) {
        // Both conditions must hold: the player type preference is 0 (the auto type) and
        // ExoPlayerActivity accepts the URI.
        return ((AppContainer) context.getApplicationContext()).getPrefs().getPlayerType() == 0
                && ExoPlayerActivity.isSupported(uri);
    }

    /**
     * The request for a URI and its DIDL-Lite: the MIME type from the matching res protocolInfo
     * (else from the URI's file name), the media type from upnp:class, else from the MIME type
     * (video when neither tells).
     */
    static PlaybackController.PlaybackRequest buildRequest(String uri, String metadata) {
        MediaItem item = MediaItem.parse(metadata);
        String mime = null;
        if (item != null) {
            for (MediaItem.Resource res : item.getResources()) {
                // A resource whose uri equals the requested URI wins. Failing that, the first
                // resource's MIME type is taken, which may itself be null. When MediaItem.parse
                // gives null, only the URI can decide.
                if (uri.equals(res.uri) && res.getMimeType() != null) {
                    mime = res.getMimeType();
                    break;
                }
            }
            if (mime == null && !item.getResources().isEmpty()) {
                mime = item.getResources().get(0).getMimeType();
            }
        }
        String path = Uri.parse(uri).getPath();
        if (mime == null && path != null) {
            // No metadata (or no MIME type in it): the file name of the URI tells, if it can.
            mime = URLConnection.guessContentTypeFromName(path);
        }
        // 0 means not yet decided. A class such as "object.item.audioItem.musicTrack" matches by
        // prefix and gives 1.
        int type = 0;
        String cls = item != null ? item.getUpnpClass() : null;
        if (cls != null) {
            if (cls.startsWith("object.item.audioItem")) {
                type = 1;
            } else if (cls.startsWith("object.item.imageItem")) {
                type = 2;
            } else if (cls.startsWith("object.item.videoItem")) {
                type = 3;
            }
        }
        if (type == 0 && mime != null) {
            String m = mime.toLowerCase(Locale.ROOT);
            // Any MIME type that is neither audio nor image counts as video. For example,
            // "application/vnd.apple.mpegurl" gives 3, and "Audio/MPEG" gives 1 after lowercasing.
            type = m.startsWith("audio/") ? 1 : m.startsWith("image/") ? 2 : 3;
        }
        if (type == 0) {
            type = 3;
        }
        return new PlaybackController.PlaybackRequest(uri, mime, item, type);
    }

    private Map<String, String> renderingControl(String action, Map<String, String> args) throws UpnpError {
        Map<String, String> out = new LinkedHashMap<>();
        // Channel is required by each volume and mute action, but its value is never checked.
        checkInstance(args);
        switch (action) {
            case "GetVolume":
                require(args, "Channel");
                out.put("CurrentVolume", Integer.toString(volume));
                break;
            case "SetVolume": {
                require(args, "Channel");
                int v;
                try {
                    // Only a plain integer from 0 to 100 is accepted: "50.5" or "101" gives 402.
                    // The value is stored before forwarding, so GetVolume returns it whichever
                    // player is active.
                    v = Integer.parseInt(require(args, "DesiredVolume"));
                } catch (NumberFormatException e) {
                    throw new UpnpError(402, "Invalid Args");
                }
                if (v < 0 || v > 100) {
                    throw new UpnpError(402, "Invalid Args");
                }
                volume = v;
                if (usingExoPlayer) {
                    ExoPlayerActivity.setVolume(v);
                } else {
                    DMRActivity.postVolume(v);
                }
                break;
            }
            case "GetMute":
                require(args, "Channel");
                out.put("CurrentMute", mute ? "1" : "0");
                break;
            case "SetMute": {
                require(args, "Channel");
                String m = require(args, "DesiredMute");
                boolean on;
                // The words true/yes and false/no match in any case, while "1" and "0" must be
                // exact. Anything else, such as "on", gives 402.
                if (m.equals("1") || m.equalsIgnoreCase("true") || m.equalsIgnoreCase("yes")) {
                    on = true;
                } else if (m.equals("0") || m.equalsIgnoreCase("false") || m.equalsIgnoreCase("no")) {
                    on = false;
                } else {
                    throw new UpnpError(402, "Invalid Args");
                }
                mute = on;
                if (usingExoPlayer) {
                    ExoPlayerActivity.setMuted(on ? 1 : 0);
                } else {
                    DMRActivity.postMute(on ? 1 : 0);
                }
                break;
            }
            case "ListPresets":
                out.put("CurrentPresetNameList", "FactoryDefaults");
                break;
            case "SelectPreset":
                // FactoryDefaults is the only preset. Selecting it succeeds without changing
                // volume or mute; any other name gives 701.
                if (!"FactoryDefaults".equals(require(args, "PresetName"))) {
                    throw new UpnpError(701, "Invalid Name");
                }
                break;
            default:
                throw new UpnpError(401, "Invalid Action");
        }
        return out;
    }

    private Map<String, String> connectionManager(String action, Map<String, String> args) throws UpnpError {
        Map<String, String> out = new LinkedHashMap<>();
        // No InstanceID check here: ConnectionManager actions carry no InstanceID, and a single
        // connection 0 is reported.
        switch (action) {
            case "GetProtocolInfo":
                out.put("Source", "");
                out.put("Sink", SINK_PROTOCOLS);
                break;
            case "GetCurrentConnectionIDs":
                out.put("ConnectionIDs", "0");
                break;
            case "GetCurrentConnectionInfo":
                // A missing ConnectionID gives 402; any value other than "0" gives 706.
                if (!"0".equals(require(args, "ConnectionID"))) {
                    throw new UpnpError(706, "Invalid connection reference");
                }
                out.put("RcsID", "0");
                out.put("AVTransportID", "0");
                out.put("ProtocolInfo", "");
                out.put("PeerConnectionManager", "");
                out.put("PeerConnectionID", "-1");
                out.put("Direction", "Input");
                out.put("Status", "OK");
                break;
            default:
                throw new UpnpError(401, "Invalid Action");
        }
        return out;
    }

    private static HttpServer.Response answer(String serviceType, String action, Map<String, String> out) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        sb.append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        // Entries are written in map insertion order, which follows the out-argument order
        // declared in Scpd. Keys go in unescaped and values escaped. An empty map, as for Play or
        // SetVolume, gives an empty <u:PlayResponse> element.
        sb.append("<u:").append(action).append("Response xmlns:u=\"").append(serviceType).append("\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(Xml.escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
        return new HttpServer.Response(200, "text/xml; charset=\"utf-8\"", sb.toString())
                .header("EXT", "");
    }

    /**
     * Every SOAP error, whether from control's checks or a UpnpError, goes out with HTTP 500 and
     * the code and escaped description inside UPnPError.
     */
    static HttpServer.Response fault(int code, String description) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + Xml.escape(description)
                + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
        return new HttpServer.Response(500, "text/xml; charset=\"utf-8\"", body);
    }

    private String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">\n");
        sb.append("<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n");
        sb.append("<deviceType>").append(DEVICE_TYPE).append("</deviceType>\n");
        // The friendly name is the only value here that is escaped, since it is the only one not
        // fixed in this class.
        sb.append("<friendlyName>").append(Xml.escape(Ssdp.friendlyName(context))).append("</friendlyName>\n");
        sb.append("<manufacturer>VelderEx</manufacturer>\n<modelName>Receiver</modelName>\n");
        sb.append("<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>\n");
        sb.append("<UDN>uuid:").append(uuid).append("</UDN>\n<serviceList>\n");
        for (String[] s : new String[][] {{AVT, "AVTransport"}, {RC, "RenderingControl"}, {CM, "ConnectionManager"}}) {
            sb.append("<service><serviceType>").append(s[0]).append("</serviceType>");
            sb.append("<serviceId>urn:upnp-org:serviceId:").append(s[1]).append("</serviceId>");
            // The SCPD, control and event URLs are built from each service's short name and must
            // match the literal paths handle tests and the names control switches on. Renaming a
            // service here alone breaks those routes.
            sb.append("<SCPDURL>/").append(s[1]).append("/scpd.xml</SCPDURL>");
            sb.append("<controlURL>/").append(s[1]).append("/control</controlURL>");
            sb.append("<eventSubURL>/").append(s[1]).append("/event</eventSubURL></service>\n");
        }
        sb.append("</serviceList>\n</device>\n</root>\n");
        return sb.toString();
    }
}
