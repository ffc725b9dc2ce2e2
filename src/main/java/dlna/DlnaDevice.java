package dlna;

/**
 * A UPnP media server known to DlnaDeviceManager, online or offline. The id is its UDN. The
 * object stays the same while the device comes and goes, so holders see isOnline() change.
 */
public class DlnaDevice {
    private final String id;
    volatile String name;
    volatile String location;
    volatile String iconUrl;
    volatile String controlUrl;
    volatile String serviceType;
    volatile String wakeupAddress;
    volatile boolean online;
    /** When the last announcement expires, in System.currentTimeMillis() time. */
    volatile long expiresAt;

    public DlnaDevice(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** The MAC address ("aa:bb:cc:dd:ee:ff") a Wake-on-LAN packet is sent for, or null. */
    public String getWakeupAddress() {
        return wakeupAddress;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** The description URL the device announced. */
    public String getLocation() {
        return location;
    }

    /** The control URL of its ContentDirectory service. */
    public String getControlUrl() {
        return controlUrl;
    }

    /** The ContentDirectory service type, e.g. "urn:schemas-upnp-org:service:ContentDirectory:1". */
    public String getServiceType() {
        return serviceType;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
