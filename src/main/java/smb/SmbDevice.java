package smb;

import java.util.Locale;

/**
 * An SMB host in the device list: found on the network, or added by the user (removable). The
 * path is "host" or "host/share/..." without "smb://".
 */
public class SmbDevice {
    private final String path;
    private final String source;
    private final boolean removable;

    public SmbDevice(String path, String source, boolean removable) {
        this.path = path;
        this.source = source;
        this.removable = removable;
    }

    public String getPath() {
        return path;
    }

    public String getHost() {
        int slash = path.indexOf('/');
        return slash >= 0 ? path.substring(0, slash) : path;
    }

    /** The UPnP description URL of a media server on this host, or null. */
    public String getSource() {
        return source;
    }

    public boolean isRemovable() {
        return removable;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmbDevice)) {
            return false;
        }
        SmbDevice other = (SmbDevice) o;
        return removable == other.removable && path.equalsIgnoreCase(other.path);
    }

    @Override
    public int hashCode() {
        return path.toLowerCase(Locale.US).hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
