package model;

/**
 * One object of a UPnP ContentDirectory: a container (folder) or an item, as DIDL-Lite describes
 * it. The path is the object ID, which is what a Browse request names.
 */
public interface Node {
    String getPath();

    void setPath(String path);

    String getTitle();

    boolean isContainer();

    /** The upnp:class, e.g. "object.item.audioItem.musicTrack". */
    String getUpnpClass();

    /** The URL of the first resource, or null. */
    String getUrl();

    /** The MIME type from the resource's protocolInfo, or null. */
    String getMimeType();

    /** upnp:albumArtURI or a thumbnail resource, or null. */
    String getThumbnail();

    String getAlbum();

    String getArtist();

    /** URL of a subtitle for a video item, or null. */
    String getSubtitleUrl();

    boolean isDrm();
}
