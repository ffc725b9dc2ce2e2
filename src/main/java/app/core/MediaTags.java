package app.core;

import didl.MediaItem;

/**
 * Reads the display tags of a DIDL-Lite item. Each reader gives null when the item lacks the tag.
 */
public class MediaTags {

    public static String getTitle(MediaItem item) {
        return item.getTag("dc:title");
    }

    public static String getAlbum(MediaItem item) {
        return item.getTag("upnp:album");
    }

    /** upnp:artist, else dc:creator. */
    public static String getArtist(MediaItem item) {
        String artist = item.getTag("upnp:artist");
        if (artist == null || artist.isEmpty()) {
            artist = item.getTag("dc:creator");
        }
        return artist;
    }

    public static String getAlbumArtUri(MediaItem item) {
        return item.getTag("upnp:albumArtURI");
    }

    /**
     * The subtitle of a video: sec:CaptionInfoEx / sec:CaptionInfo (the usual DLNA extension),
     * else a res whose protocolInfo names a subtitle type (text/srt, smi, ...).
     */
    public static String getSubtitleUri(MediaItem item) {
        String uri = item.getTag("sec:CaptionInfoEx");
        if (uri == null || uri.isEmpty()) {
            uri = item.getTag("sec:CaptionInfo");
        }
        if (uri != null && !uri.isEmpty()) {
            return uri;
        }
        for (MediaItem.Resource res : item.getResources()) {
            String mime = res.getMimeType();
            if (mime != null && (mime.startsWith("text/") || mime.contains("subrip")
                    || mime.contains("smi") || mime.contains("vtt"))) {
                return res.uri;
            }
        }
        return null;
    }
}
