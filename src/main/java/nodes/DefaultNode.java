/*
 * Mutable holder for the values of one ContentDirectory object, with one field behind each Node
 * getter and a setter for each field. Nothing is checked or derived here, so every getter returns
 * exactly what was last set, or the field's default.
 */
package nodes;

import model.Node;

/**
 * A plain Node holding the values read from one DIDL-Lite container or item.
 */
public class DefaultNode implements Node {
    private String path;
    private String title;
    /**
     * A new node counts as a container until setContainer(false) is called, so code filling in an
     * item must clear this flag or the item will read as a folder.
     */
    private boolean container = true;
    private String upnpClass;
    private String url;
    private String mimeType;
    private String thumbnail;
    private String album;
    private String artist;
    private String subtitleUrl;
    /**
     * False until setDrm(true) is called.
     */
    private boolean drm;

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        // Node declares setPath as well, so code holding only a Node can still change the object
        // ID.
        this.path = path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    @Override
    public String getUpnpClass() {
        return upnpClass;
    }

    public void setUpnpClass(String upnpClass) {
        this.upnpClass = upnpClass;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    @Override
    public boolean isDrm() {
        return drm;
    }

    public void setDrm(boolean drm) {
        this.drm = drm;
    }
}
