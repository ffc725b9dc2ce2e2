/*
 * Gives DlnaDeviceManager.parseDescription a description whose root is a MediaRenderer with a
 * MediaServer nested in its deviceList. The test expects the nested server to be picked and its
 * relative URLs to be resolved against URLBase. With the server type swapped for a printer no
 * media server remains, and the parse returns null.
 */
package dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A media server's description: the server device in it, its ContentDirectory, icon and wake-up address. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDeviceManagerTest {
    private FakeMediaServer server;
    @Test
    public void descriptionGivesTheEmbeddedMediaServerWithResolvedUrls() throws Exception {
        // The controlURL cd/control is relative and resolves under URLBase to /base/cd/control,
        // while /big.jpg starts with a slash and resolves at the host root. Of the three icons,
        // the expected one is the 120-wide JPEG, not the larger BMP or the PNG.
        String xml = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>http://10.0.0.5:9000/base/</URLBase>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><UDN>uuid:r</UDN>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaServer:2</deviceType>"
                + "<friendlyName>NAS</friendlyName><UDN>uuid:3f2504e0-4f89-41d3-9a0c-0305e82c3301</UDN><iconList>"
                + "<icon><mimetype>image/png</mimetype><width>48</width><url>small.png</url></icon>"
                + "<icon><mimetype>image/jpeg</mimetype><width>120</width><url>/big.jpg</url></icon>"
                + "<icon><mimetype>image/bmp</mimetype><width>256</width><url>huge.bmp</url></icon></iconList>"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType>"
                + "<controlURL>cm</controlURL></service><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:2"
                + "</serviceType><controlURL>cd/control</controlURL></service></serviceList></device></deviceList></device></root>";
        DlnaDevice device = DlnaDeviceManager.parseDescription(xml, "http://10.0.0.5:9000/desc.xml");
        assertEquals("uuid:3f2504e0-4f89-41d3-9a0c-0305e82c3301", device.getId());
        assertEquals("NAS", device.getName());
        assertEquals("http://10.0.0.5:9000/base/cd/control", device.getControlUrl());
        assertEquals("urn:schemas-upnp-org:service:ContentDirectory:2", device.getServiceType());
        assertEquals("http://10.0.0.5:9000/big.jpg", device.getIconUrl());
        assertNull(device.getWakeupAddress()); // a version 4 UUID names no MAC address
        // A freshly parsed device starts offline.
        assertFalse(device.isOnline());
        assertNull(DlnaDeviceManager.parseDescription(xml.replace("MediaServer:2", "Printer:1"), "http://10.0.0.5/"));
    }
}
