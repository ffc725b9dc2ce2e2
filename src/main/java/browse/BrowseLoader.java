/*
 * Lists one folder from whichever source the loader was built with, on a new daemon thread per
 * load, and posts the results back through a main-thread Handler. load picks the branch: a DLNA
 * device first, then an SMB folder, and otherwise a local folder path. Each branch builds Track
 * lists and passes them to deliver or deliverError. The shared generation counter ties every
 * posted result to the load that produced it, so results of a superseded or cancelled load are
 * dropped on the main thread. SMB credentials entered during one load are kept in auth and reused
 * by later loads.
 */
package browse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import dlna.DlnaDevice;
import dlna.DlnaDeviceManager;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import model.Node;
import nodes.DefaultNode;
import smb.SmbFolder;

/**
 * Lists one folder of a source on a worker thread: a DLNA server's container (ContentDirectory
 * Browse, BrowseDirectChildren, page by page), an SMB host's shares or a share's folder (jcifs),
 * or a local folder. Results reach the callback on the main thread: onPartial for each page but
 * the last, then onComplete, or onError. onCredentials is called on the worker thread and may
 * block while the user answers.
 */
public class BrowseLoader {
    private static final String TAG = "BrowseLoader";
    /**
     * This is the RequestedCount of each DLNA Browse. The next page starts at the sum of
     * NumberReturned so far, so a server that returns fewer items per page simply yields more
     * pages.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * onCredentials gets realm and user prefilled from the last credentials, or empty, and an
     * empty password. The callee edits the builders in place. Returning false gives up, and the
     * auth failure then becomes onError.
     */
    public interface BrowseCallback {
        void onError(Object reason);

        void onPartial(ArrayList<Track> items);

        void onComplete(ArrayList<Track> items);

        boolean onCredentials(StringBuilder realm, StringBuilder user, StringBuilder pass);
    }

    private final Context context;
    private final File localRoot;
    private final DlnaDevice device;
    private final SmbFolder smbRoot;
    /**
     * Volatile because one worker writes it and later workers read it. It is set only after the
     * user answers onCredentials, and every later SMB load of this loader uses it.
     */
    private volatile NtlmPasswordAuthentication auth;
    /**
     * Read once at the start of each load, so a callback set while a load runs only receives later
     * loads.
     */
    private volatile BrowseCallback callback;
    /**
     * Posts to the main looper, which is also the only place generation is compared, so the
     * staleness check and the callback run on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Bumped by every load and cancel; a worker whose number is stale delivers nothing. */
    private volatile int generation;

    public BrowseLoader(Context context, File root) {
        this(context, root, null, null);
    }

    public BrowseLoader(Context context, DlnaDevice device) {
        this(context, null, device, null);
    }

    public BrowseLoader(Context context, SmbFolder smb) {
        this(context, null, null, smb);
    }

    private BrowseLoader(Context context, File root, DlnaDevice device, SmbFolder smb) {
        this.context = context;
        this.localRoot = root;
        this.device = device;
        this.smbRoot = smb;
    }

    public void setCallback(BrowseCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts listing the folder at path (a DLNA object ID, an smb:// URL or a local folder path).
     * filter and sortCriteria are the ContentDirectory Browse arguments ("*" and "" when null).
     * When loaderPath is given it is listed in place of path.
     */
    public void load(final String path, final String filter, final String sortCriteria, final String loaderPath) {
        // Incrementing before capturing makes this load the current one. Any worker started
        // earlier now holds a stale id, and its pending posts are discarded.
        final int id = ++generation;
        // Captured now, so a setCallback during the load does not redirect this load's results.
        final BrowseCallback cb = callback;
        final String target = loaderPath != null ? loaderPath : path;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each public constructor sets only one of the sources, so only one branch can
                    // apply.
                    if (device != null) {
                        browseDlna(id, cb, target, filter != null ? filter : "*", sortCriteria != null ? sortCriteria : "");
                    } else if (smbRoot != null) {
                        browseSmb(id, cb, target);
                    } else {
                        browseLocal(id, cb, target);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "load " + target, e);
                    deliverError(id, cb, e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }, "BrowseLoader");
        // Daemon, so the thread never holds the runtime open while it blocks on a network read.
        thread.setDaemon(true);
        thread.start();
    }

    public void cancel() {
        // Only makes the posts of running workers stale. The worker thread keeps going until its
        // current request ends; the DLNA loop rechecks generation between pages.
        generation++;
    }

    /**
     * Each page is posted separately. The id is compared when the Runnable runs, not when it is
     * posted, so a cancel between posting and running still drops the page. A null callback drops
     * results silently.
     */
    private void deliver(final int id, final BrowseCallback cb, final ArrayList<Track> items, final boolean complete) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id != generation || cb == null) {
                    return;
                }
                if (complete) {
                    cb.onComplete(items);
                } else {
                    cb.onPartial(items);
                }
            }
        });
    }

    private void deliverError(final int id, final BrowseCallback cb, final Object reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id == generation && cb != null) {
                    cb.onError(reason);
                }
            }
        });
    }

    /*
     * DLNA
     */

    private void browseDlna(int id, BrowseCallback cb, String objectId, String filter, String sortCriteria) throws Exception {
        // Fails before any request when the device has no control URL. The IOException reaches
        // load's catch and becomes onError.
        if (device.getControlUrl() == null) {
            throw new IOException("no ContentDirectory service on " + device.getName());
        }
        int start = 0;
        // Stops as soon as a newer load or a cancel changes generation, so a cancelled browse
        // sends at most the page already in flight, which deliver then drops.
        while (id == generation) {
            String response = soapBrowse(objectId, filter, start, PAGE_SIZE, sortCriteria);
            Document doc = DlnaDeviceManager.parseXml(response);
            // The text content of Result is itself a DIDL-Lite document, which parseDidl parses as
            // a second document. A missing or empty Result gives an empty page.
            String result = text(doc, "Result");
            // Missing or non-numeric counts read as 0 through parseInt.
            int returned = parseInt(text(doc, "NumberReturned"));
            int total = parseInt(text(doc, "TotalMatches"));
            ArrayList<Track> items = result != null && result.length() > 0 ? parseDidl(result) : new ArrayList<Track>();
            // Example: with TotalMatches 250 and full pages, start becomes 100, 200, then 250. The
            // first two pages go out as onPartial, and the third reaches the total and goes out as
            // onComplete. A first page with NumberReturned 0 ends at once with an empty
            // onComplete.
            start += returned;
            // A server that reports no total (0) is read until it returns an empty page.
            boolean last = returned <= 0 || (total > 0 && start >= total);
            deliver(id, cb, items, last);
            if (last) {
                break;
            }
        }
    }

    /**
     * Builds the SOAP Browse envelope by concatenation, POSTs it and returns the raw response
     * body. It waits 5 s to connect and 20 s per read. Any non-200 status throws an IOException
     * carrying the UPnP errorDescription of the fault body when that parses, and otherwise "HTTP"
     * plus the code.
     */
    private String soapBrowse(String objectId, String filter, int start, int count, String sortCriteria) throws IOException {
        // Devices that report no service type fall back to ContentDirectory:1. The same string is
        // used for the Browse namespace and the SOAPACTION header, which must agree.
        String serviceType = device.getServiceType() != null ? device.getServiceType()
                : "urn:schemas-upnp-org:service:ContentDirectory:1";
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:Browse xmlns:u=\"" + serviceType + "\">"
                + "<ObjectID>" + escape(objectId) + "</ObjectID>"
                + "<BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>" + escape(filter) + "</Filter>"
                + "<StartingIndex>" + start + "</StartingIndex>"
                + "<RequestedCount>" + count + "</RequestedCount>"
                + "<SortCriteria>" + escape(sortCriteria) + "</SortCriteria>"
                + "</u:Browse></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(device.getControlUrl()).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // SOAP 1.1 sends the action as a quoted string, serviceType#Browse.
        connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#Browse\"");
        try {
            byte[] data = body.getBytes("UTF-8");
            // Fixed-length streaming sends a Content-Length up front instead of a chunked body.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            if (code != 200) {
                String fault = DlnaDeviceManager.readAll(connection.getErrorStream());
                String description = null;
                // A fault body that is empty or not XML leaves description null, so the HTTP
                // status is reported instead of a parse error.
                try {
                    description = text(DlnaDeviceManager.parseXml(fault), "errorDescription");
                } catch (Throwable e) {
                }
                throw new IOException(description != null ? description : "HTTP " + code);
            }
            return DlnaDeviceManager.readAll(connection.getInputStream());
        } finally {
            // Runs on success and on failure; on success the body has already been read.
            connection.disconnect();
        }
    }

    /** The DIDL-Lite containers and items as Tracks, in document order. */
    public static ArrayList<Track> parseDidl(String didl) throws Exception {
        ArrayList<Track> tracks = new ArrayList<Track>();
        Document doc = DlnaDeviceManager.parseXml(didl);
        Element root = doc.getDocumentElement();
        // Only direct children of the root are read. Nested elements and text nodes are ignored,
        // so a DIDL document with no container or item yields an empty list.
        for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element element = (Element) n;
            String name = DlnaDeviceManager.localName(element);
            if (!name.equals("container") && !name.equals("item")) {
                continue;
            }
            tracks.add(new Track(parseNode(element, name.equals("container"))));
        }
        return tracks;
    }

    /**
     * Fills a DefaultNode from one DIDL element. Metadata comes from the first child of each name,
     * with empty text counting as absent, and then the res elements supply the url, the MIME type,
     * a subtitle or a thumbnail.
     */
    private static Node parseNode(Element element, boolean container) {
        DefaultNode node = new DefaultNode();
        node.setPath(element.getAttribute("id"));
        node.setContainer(container);
        node.setTitle(childText(element, "title"));
        node.setUpnpClass(childText(element, "class"));
        node.setAlbum(childText(element, "album"));
        String artist = childText(element, "artist");
        // creator is used as the artist only when there is no artist element.
        node.setArtist(artist != null ? artist : childText(element, "creator"));
        node.setThumbnail(childText(element, "albumArtURI"));
        // CaptionInfoEx wins over CaptionInfo. Either of them wins over a subtitle res, because
        // the res loop only fills an empty subtitle.
        node.setSubtitleUrl(childText(element, "CaptionInfoEx"));
        if (node.getSubtitleUrl() == null) {
            node.setSubtitleUrl(childText(element, "CaptionInfo"));
        }
        for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !DlnaDeviceManager.localName(n).equals("res")) {
                continue;
            }
            Element res = (Element) n;
            String url = res.getTextContent().trim();
            String protocolInfo = res.getAttribute("protocolInfo");
            // protocolInfo is colon-separated, and its third field is the MIME type; for example,
            // http-get:*:video/mp4:* gives video/mp4. Fewer than three fields leave mime null.
            String[] fields = protocolInfo.split(":");
            String mime = fields.length >= 3 ? fields[2] : null;
            if (url.length() == 0) {
                continue;
            }
            // A res is treated as a subtitle by its MIME type. Of the others, the first becomes
            // the url with its MIME type and DRM flag. A later JPEG_TN or PNG_TN res fills the
            // thumbnail only when albumArtURI gave none.
            if (mime != null && (mime.startsWith("text/") || mime.contains("subrip") || mime.contains("smi"))) {
                if (node.getSubtitleUrl() == null) {
                    node.setSubtitleUrl(url);
                }
            } else if (node.getUrl() == null) {
                node.setUrl(url);
                node.setMimeType(mime);
                String upper = protocolInfo.toUpperCase(Locale.US);
                // DRM is flagged when DTCP appears anywhere in protocolInfo, in any case, or in
                // the MIME type.
                node.setDrm(upper.contains("DTCP") || (mime != null && mime.toLowerCase(Locale.US).contains("dtcp")));
            } else if (node.getThumbnail() == null && (protocolInfo.contains("JPEG_TN") || protocolInfo.contains("PNG_TN"))) {
                node.setThumbnail(url);
            }
        }
        return node;
    }

    /*
     * SMB
     */

    private void browseSmb(int id, BrowseCallback cb, String url) throws Exception {
        // Lists with the current credentials, anonymously when auth is null. On the first
        // SmbAuthException it asks the callback once, stores the answer in auth and retries, so
        // there are at most two list attempts. Other exceptions propagate to load's catch.
        String domain = null;
        String user = null;
        boolean asked = false;
        while (true) {
            SmbFolder folder = new SmbFolder(auth != null ? new SmbFile(url, auth) : new SmbFile(url));
            try {
                SmbFolder[] entries = folder.list();
                // A URL with no share part, the host itself, lists its shares, and toTracks
                // filters out the hidden ones. The whole folder goes out as one onComplete.
                deliver(id, cb, toTracks(entries, folder.getFile().getShare() == null), true);
                return;
            } catch (SmbAuthException e) {
                // Without a callback nobody can be asked, so the first refusal is final.
                if (asked || cb == null) {
                    // A second refusal after the user answered: report it (e.g. a wrong password).
                    deliverError(id, cb, e.getMessage());
                    return;
                }
                NtlmPasswordAuthentication current = auth;
                // The prompt is prefilled with the domain and user of the last credentials; the
                // password always starts empty.
                StringBuilder realmText = new StringBuilder(current != null && current.getDomain() != null ? current.getDomain() : "");
                StringBuilder userText = new StringBuilder(current != null && current.getUsername() != null ? current.getUsername() : "");
                StringBuilder passText = new StringBuilder();
                if (!cb.onCredentials(realmText, userText, passText)) {
                    deliverError(id, cb, e.getMessage());
                    return;
                }
                asked = true;
                // An empty realm becomes a null domain. The new auth replaces the shared one
                // before the retry, so later loads reuse it even if this retry is refused.
                auth = new NtlmPasswordAuthentication(realmText.length() > 0 ? realmText.toString() : null,
                        userText.toString(), passText.toString());
            }
        }
    }

    /**
     * First pass: collect the entries, dropping $ shares, and index subtitle files by lower-case
     * base name. Then sort folders first and by name ignoring case, and attach to each video the
     * subtitle whose key matches. Example: Movie.MKV and movie.srt both key to "movie". Subtitle
     * files stay in the list as ordinary entries, and when two share a base name the one listed
     * last wins.
     */
    private ArrayList<Track> toTracks(SmbFolder[] entries, boolean shares) {
        ArrayList<SmbFolder> kept = new ArrayList<SmbFolder>();
        HashMap<String, SmbFolder> subtitles = new HashMap<String, SmbFolder>();
        for (SmbFolder entry : entries) {
            String name = entry.getDisplayName();
            // Hidden administrative shares (IPC$, C$...) are not folders to browse.
            if (shares && name.endsWith("$")) {
                continue;
            }
            if (!entry.isFolder() && Track.isSubtitleName(name)) {
                subtitles.put(Track.baseName(name).toLowerCase(Locale.US), entry);
            }
            kept.add(entry);
        }
        Collections.sort(kept, new Comparator<SmbFolder>() {
            @Override
            public int compare(SmbFolder a, SmbFolder b) {
                if (a.isFolder() != b.isFolder()) {
                    return a.isFolder() ? -1 : 1;
                }
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });
        ArrayList<Track> tracks = new ArrayList<Track>();
        for (SmbFolder entry : kept) {
            Track track = new Track(entry);
            if (track.isVideo()) {
                SmbFolder subtitle = subtitles.get(Track.baseName(entry.getDisplayName()).toLowerCase(Locale.US));
                if (subtitle != null) {
                    // The subtitle goes through the stream server like the video file itself, so a
                    // player reaches both over HTTP.
                    track.setSubtitlePath(smb.SmbStreamServer.getUrl(subtitle));
                }
            }
            tracks.add(track);
        }
        return tracks;
    }

    /*
     * Local
     */

    private void browseLocal(int id, BrowseCallback cb, String path) throws IOException {
        // listFiles returns null when the path is not a readable directory, and the IOException
        // becomes onError through load's catch.
        File[] files = new File(path).listFiles();
        if (files == null) {
            throw new IOException("cannot read " + path);
        }
        // Uses the same pairing and sort as toTracks, except that hidden files are dropped instead
        // of $ shares and the subtitle is attached by absolute path.
        HashMap<String, File> subtitles = new HashMap<String, File>();
        ArrayList<File> kept = new ArrayList<File>();
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isFile() && Track.isSubtitleName(file.getName())) {
                subtitles.put(Track.baseName(file.getName()).toLowerCase(Locale.US), file);
            }
            kept.add(file);
        }
        Collections.sort(kept, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        ArrayList<Track> tracks = new ArrayList<Track>();
        for (File file : kept) {
            Track track = new Track(file);
            if (track.isVideo()) {
                File subtitle = subtitles.get(Track.baseName(file.getName()).toLowerCase(Locale.US));
                if (subtitle != null) {
                    track.setSubtitlePath(subtitle.getAbsolutePath());
                }
            }
            tracks.add(track);
        }
        deliver(id, cb, tracks, true);
    }

    /*
     * Helpers
     */

    private static String childText(Element parent, String name) {
        // Only the first direct child with that local name is read. Its trimmed text is returned,
        // or null when that text is empty, even if a later child of the same name has text.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && DlnaDeviceManager.localName(n).equals(name)) {
                String text = n.getTextContent().trim();
                return text.length() > 0 ? text : null;
            }
        }
        return null;
    }

    /**
     * Takes the first element of that local name at any depth and in any namespace, and returns
     * its untrimmed text, or null when there is none.
     */
    private static String text(Document doc, String name) {
        NodeList list = doc.getElementsByTagNameNS("*", name);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    /**
     * Null or non-numeric text gives 0, since the NullPointerException from trim is caught too.
     * browseDlna reads that 0 as an empty page or an unknown total.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * & is replaced first so that the entities added for < and > are not escaped a second time.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
