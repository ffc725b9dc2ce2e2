/*
 * Turns one listing entry from a local folder, a DLNA server or an SMB share into a single value
 * with a path, a display name, a playback url and a media kind. Each constructor fills only what
 * its source offers, and folders get just a name and path. setType derives audio, video or image
 * from the UPnP class when there is one, and otherwise from the MIME type. For files and SMB
 * entries the MIME type comes from mimeTypeOf. BrowseLoader sets the subtitle path after
 * construction through the package-private setter.
 */
package browse;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

import model.Node;
import smb.SmbFolder;
import smb.SmbStreamServer;

/**
 * One entry of a browsed folder: a folder, or a file that a player can open. The same type is
 * handed from the browse screen to the audio list, the picture viewer and the movie screen.
 * A folder's path is what the loader lists (DLNA object ID, smb:// URL or local folder path); a
 * file's path is where a player opens it.
 */
public class Track {
    /**
     * Filled once from pairs: even indexes are lower-case extensions and odd indexes their MIME
     * types. The array must stay even in length, or the loop reads past its end during class
     * initialisation.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[] types = {
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
                "oga", "audio/ogg", "opus", "audio/opus", "flac", "audio/flac", "wav", "audio/x-wav",
                "wma", "audio/x-ms-wma", "mka", "audio/x-matroska", "amr", "audio/amr", "mid", "audio/midi",
                "mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "webm", "video/webm",
                "avi", "video/x-msvideo", "mov", "video/quicktime", "wmv", "video/x-ms-wmv",
                "flv", "video/x-flv", "3gp", "video/3gpp", "ts", "video/mp2t", "m2ts", "video/mp2t",
                "mts", "video/mp2t", "mpg", "video/mpeg", "mpeg", "video/mpeg", "vob", "video/mpeg",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "heic", "image/heic",
                "srt", "application/x-subrip", "ass", "text/x-ssa", "ssa", "text/x-ssa",
                "smi", "application/smil", "vtt", "text/vtt", "txt", "text/plain", "pdf", "application/pdf",
                "zip", "application/zip", "apk", "application/vnd.android.package-archive"
        };
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    /**
     * Compared against the lower-cased name, so .SRT matches too. These are the files BrowseLoader
     * pairs with videos of the same base name.
     */
    private static final String[] SUBTITLE_EXTENSIONS = {"srt", "ass", "ssa", "smi", "vtt"};

    private String path;
    private String name;
    private boolean folder;
    private String url;
    private String mimeType;
    private String thumbnail;
    private String title;
    private String album;
    private String artist;
    private String subtitlePath;
    private boolean drm;
    private boolean audio;
    private boolean video;
    private boolean image;

    /** A local file or folder. */
    public Track(File file) {
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.folder = file.isDirectory();
        if (!folder) {
            this.url = "file://" + path;
            setType(mimeTypeOf(name), null);
            // The title drops only the last extension, so a.b.mp3 gives a.b. Folders keep a null
            // title.
            this.title = baseName(name);
        }
    }

    /** A DLNA container or item. */
    public Track(Node node) {
        this.name = node.getTitle();
        this.folder = node.isContainer();
        if (folder) {
            this.path = node.getPath();
        } else {
            this.url = node.getUrl();
            // For items the path is the res url, so a player opens the same address that plays. A
            // node without a url leaves both null.
            this.path = url;
            this.thumbnail = node.getThumbnail();
            this.title = node.getTitle();
            this.album = node.getAlbum();
            this.artist = node.getArtist();
            this.subtitlePath = node.getSubtitleUrl();
            this.drm = node.isDrm();
            setType(node.getMimeType(), node.getUpnpClass());
        }
    }

    /** An SMB share, folder or file. A file is opened through the local HTTP stream server. */
    public Track(SmbFolder smb) {
        this.name = smb.getDisplayName();
        this.folder = smb.isFolder();
        if (folder) {
            this.path = smb.getUrl();
        } else {
            this.url = SmbStreamServer.getUrl(smb);
            this.path = url;
            setType(mimeTypeOf(name), null);
            this.title = baseName(name);
        }
    }

    /** The MIME type for a file name by its extension, or null. */
    public static String mimeTypeOf(String fileName) {
        // The table wins, matched on the lower-cased extension, so Clip.MKV gives
        // video/x-matroska. Other names fall back to URLConnection's guess, which may be null.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = MIME_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return URLConnection.guessContentTypeFromName(fileName);
    }

    static boolean isSubtitleName(String fileName) {
        String lower = fileName.toLowerCase(Locale.US);
        for (String ext : SUBTITLE_EXTENSIONS) {
            if (lower.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole, so .nomedia stays .nomedia, while
        // movie.srt gives movie.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private void setType(String mime, String upnpClass) {
        this.mimeType = mime;
        // The UPnP class decides first, so an object.item.videoItem served as
        // application/octet-stream still counts as video. The MIME type is used only when the
        // class names no kind, and each call sets at most one of the three flags.
        String kind = upnpClass != null ? upnpClass.toLowerCase(Locale.US) : "";
        String type = mime != null ? mime.toLowerCase(Locale.US) : "";
        if (kind.startsWith("object.item.audioitem")) {
            audio = true;
        } else if (kind.startsWith("object.item.videoitem")) {
            video = true;
        } else if (kind.startsWith("object.item.imageitem")) {
            image = true;
        } else if (type.startsWith("audio/")) {
            audio = true;
        } else if (type.startsWith("video/")) {
            video = true;
        } else if (type.startsWith("image/")) {
            image = true;
        }
    }

    void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isImage() {
        return image;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isDrm() {
        return drm;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Returns the same value as getThumbnail.
     */
    public String getArtUrl() {
        return thumbnail;
    }

    @Override
    public String toString() {
        return name;
    }
}
