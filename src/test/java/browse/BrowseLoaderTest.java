/*
 * Feeds BrowseLoader.parseDidl one DIDL-Lite listing that holds a container and four items, then
 * checks the Track each one becomes, in document order. The items show their kind in different
 * ways: by a upnp:class, by the mime type in protocolInfo alone, or by a content format inside a
 * protected mime type.
 */
package browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What DIDL-Lite objects of a DLNA folder listing turn into: folders and playable Tracks of their kind. */
@RunWith(RobolectricTestRunner.class)
public class BrowseLoaderTest {
    @Test
    public void didlObjectsBecomeTracksOfTheirKind() throws Exception {
        // The song's res says application/octet-stream, so only its upnp:class marks it as audio.
        // The film's plain object.item class leaves its kind to the video/mp4 res. The photo has
        // no class at all.
        ArrayList<Track> tracks = BrowseLoader.parseDidl("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<container id=\"7$1\"><dc:title>Albums</dc:title><upnp:class>object.container</upnp:class></container>"
                + "<item id=\"a\"><dc:title>Song</dc:title><dc:creator>Band</dc:creator><upnp:album>LP</upnp:album>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:albumArtURI>http://h/art.jpg</upnp:albumArtURI>"
                + "<res protocolInfo=\"http-get:*:application/octet-stream:*\">http://h/song</res></item>"
                + "<item id=\"v\"><dc:title>Film</dc:title><upnp:class>object.item</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4\">http://h/film.mp4</res>"
                + "<res protocolInfo=\"http-get:*:text/srt:*\">http://h/film.srt</res>"
                + "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\">http://h/film.jpg</res></item>"
                + "<item id=\"p\"><dc:title>Photo</dc:title><res protocolInfo=\"http-get:*:image/png:*\">http://h/p.png</res></item>"
                + "<item id=\"d\"><dc:title>Paid</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:DTCP1HOST=1\">http://h/d</res></item>"
                + "</DIDL-Lite>");
        // There is one Track per container or item, in the order written, so the container is at
        // index 0.
        assertEquals(5, tracks.size());
        Track folder = tracks.get(0), song = tracks.get(1), film = tracks.get(2), photo = tracks.get(3), paid = tracks.get(4);
        // A folder carries the container id as its path and has no URL.
        assertTrue(folder.isFolder() && "7$1".equals(folder.getPath()) && folder.getUrl() == null);
        assertEquals("Albums", folder.getName());
        assertTrue(song.isAudio() && !song.isFolder());
        assertEquals(Arrays.asList("http://h/song", "Band", "LP", "http://h/art.jpg"),
                Arrays.asList(song.getUrl(), song.getArtist(), song.getAlbum(), song.getArtUrl()));
        assertTrue(film.isVideo() && !film.isDrm());
        // The film has three res elements. It takes the video one as its path and mime type, the
        // text/srt one as its subtitles and the image/jpeg one as its thumbnail.
        assertEquals(Arrays.asList("http://h/film.mp4", "video/mp4", "http://h/film.srt", "http://h/film.jpg"),
                Arrays.asList(film.getPath(), film.getMimeType(), film.getSubtitlePath(), film.getThumbnail()));
        assertTrue(photo.isImage());
        // The paid item is video by its upnp:class and DRM by its protocolInfo, whose
        // application/x-dtcp1 type carries a video/mpeg content format.
        assertTrue(paid.isDrm() && paid.isVideo());
    }
}
