package dial;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device that SSDP announces: an HTTP server on all interfaces whose description is advertised at
 * the given address. The DIAL server and the DLNA renderer are each one.
 */
public abstract class SsdpDevice {
    private final String tag;
    protected final Context context;
    private final HttpServer http = new HttpServer(this::handle);
    private Ssdp.Service ssdpService;
    protected String host;
    protected int port;
    protected String uuid;

    protected SsdpDevice(String tag, Context context) {
        this.tag = tag;
        this.context = context;
    }

    protected abstract HttpServer.Response handle(HttpServer.Request req);

    /** What SSDP answers searches for, once uuid is known. */
    protected abstract String[] searchTargets();

    /**
     * Serves HTTP on port (0 picks a free one) and advertises descriptionPath at address (loopback if
     * null); the uuid follows from uuidPrefix and the device name.
     */
    protected synchronized void serve(InetAddress address, int port, String uuidPrefix, String descriptionPath,
            String server) throws IOException {
        if (ssdpService != null) {
            return;
        }
        host = Ssdp.urlHost(address);
        this.port = http.start(null, port);
        uuid = UUID.nameUUIDFromBytes((uuidPrefix + Ssdp.friendlyName(context)).getBytes(StandardCharsets.UTF_8))
                .toString();
        ssdpService = new Ssdp.Service(uuid, searchTargets(), "http://" + host + ":" + this.port + descriptionPath,
                server);
        Ssdp.register(ssdpService);
        Log.i(tag, "on " + host + ":" + this.port);
    }

    public synchronized void stop() {
        if (ssdpService != null) {
            Ssdp.unregister(ssdpService);
            ssdpService = null;
        }
        http.stop();
    }

    public synchronized int getPort() {
        return port;
    }
}
