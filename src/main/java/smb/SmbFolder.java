package smb;

import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * A host, share, folder or file on an SMB server, over a jcifs SmbFile. jcifs names folders and
 * shares with a trailing '/', so a URL ending in '/' is a folder.
 */
public class SmbFolder {
    static {
        configure();
    }

    private final SmbFile file;

    public SmbFolder(String url) throws MalformedURLException {
        this(new SmbFile(url));
    }

    public SmbFolder(SmbFile file) {
        this.file = file;
    }

    /**
     * Points jcifs' NetBIOS broadcasts at the broadcast address setting. Must run before jcifs'
     * name service is first used.
     */
    public static void configure() {
        jcifs.Config.setProperty("jcifs.netbios.baddr",
                System.getProperty("receiver.broadcast.address", "255.255.255.255"));
    }

    public SmbFile getFile() {
        return file;
    }

    public String getUrl() {
        return file.getPath();
    }

    public String getHost() {
        return file.getServer();
    }

    public boolean isFolder() {
        return getUrl().endsWith("/");
    }

    /** The last name of the URL without its trailing '/': the host for "smb://host/". */
    public String getDisplayName() {
        String name = file.getName();
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /** The entries of this folder, or the shares of this host. */
    public SmbFolder[] list() throws SmbException {
        SmbFile[] files = file.listFiles();
        SmbFolder[] result = new SmbFolder[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new SmbFolder(files[i]);
        }
        return result;
    }
}
