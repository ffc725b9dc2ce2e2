/*
 * Turns the device into a Wi-Fi Display sink and runs one RTSP session per Wi-Fi Direct group.
 * onCreate registers this screen as WfdSink's listener, opens a P2P channel, announces the sink
 * and subscribes to P2P state and connection broadcasts. When a group forms and no session is
 * running, onConnectionChanged works out the source's and the local IP addresses and the control
 * port, then calls WfdSink.start. The end of the group, or an RTSP DOWN state, clears peerAddress
 * so that the next group can start again. The status line is rebuilt from p2pAvailable,
 * peerAddress, state and the video size each time one of them changes.
 */
package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import app.core.AppContainer;
import logging.Logger2;
import util.NetworkUtils;
import wfd.WfdSink;

/**
 * The Miracast screen. It makes this device a Wi-Fi Display sink (WFD info and device name set
 * through WfdSink), waits for a Wi-Fi Direct connection from a source, then runs the RTSP sink
 * session with the source's control port. The session's state and the stream's resolution are
 * shown in a status line; the surface goes to the sink. Leaving the screen stops the session.
 */
public class WiFiDirectMainActivity extends BaseActivity implements WfdSink.WfdListener, SurfaceHolder.Callback {

    private static final String TAG = "WiFiDirectMainActivity";
    // The RTSP control port WFD uses when the source's device information gives none.
    private static final int DEFAULT_CONTROL_PORT = 7236;

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private TextView statusView;
    private String deviceName;
    // The source of the running session; null while waiting for a connection.
    private String peerAddress;
    private WfdSink.RtspState state;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set in onCreate from whether a channel was opened, then from each P2P state broadcast; while
     * false the status line shows only the unavailable text.
     */
    private boolean p2pAvailable = true;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                p2pAvailable = p2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                if (p2pAvailable) {
                    announceSink();
                }
                updateStatus();
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                onConnectionChanged((WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO),
                        (WifiP2pGroup) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_direct);
        initActivity(this);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.wfd_surface);
        statusView = (TextView) findViewById(R.id.wfd_status);
        surfaceView.getHolder().addCallback(this);
        deviceName = ((AppContainer) getApplication()).getPrefs().getDeviceName();
        // Static listener: the sink reports states and resolution to whichever screen set it last;
        // onDestroy clears it only if it still points here.
        WfdSink.listener = this;

        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            channel = manager.initialize(this, getMainLooper(), null);
        }
        // Without a P2P service or channel, the sink is not announced and the status says P2P is
        // unavailable until a state broadcast reports it enabled.
        p2pAvailable = channel != null;
        if (p2pAvailable) {
            announceSink();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        updateStatus();
        onViewsReady();
    }

    /**
     * Makes the device visible to sources as a WFD sink under the app's device name.
     */
    private void announceSink() {
        // Runs at creation and again each time P2P is reported enabled.
        WfdSink.setWfdInfo(manager, channel, true, null);
        WfdSink.setDeviceName(manager, channel, deviceName, null);
        try {
            // A device is found by sources only while it takes part in discovery.
            manager.discoverPeers(channel, null);
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "discoverPeers failed", e);
        }
    }

    private void onConnectionChanged(WifiP2pInfo info, WifiP2pGroup group) {
        // A broadcast with no info, no group or groupFormed false ends any running session; with
        // no session running it changes nothing.
        if (info == null || !info.groupFormed || group == null) {
            // The group is gone: the session with it ends.
            if (peerAddress != null) {
                WfdSink.stop();
                peerAddress = null;
                state = null;
                updateStatus();
            }
            return;
        }
        if (peerAddress != null) {
            // A session with this group is already running.
            return;
        }
        WifiP2pDevice source;
        String localAddress;
        String remoteAddress;
        // The role decides where each address comes from. As owner, the first client is taken as
        // the source, our address is the owner address and the client's is looked up in the ARP
        // table. As client, the owner is the source, our address comes from the group's interface
        // and the source's is the owner address.
        if (info.isGroupOwner) {
            source = group.getClientList().isEmpty() ? null : group.getClientList().iterator().next();
            localAddress = info.groupOwnerAddress != null ? info.groupOwnerAddress.getHostAddress() : null;
            remoteAddress = source != null ? findAddressByMac(source.deviceAddress) : null;
        } else {
            source = group.getOwner();
            localAddress = getInterfaceAddress(group.getInterface());
            remoteAddress = info.groupOwnerAddress != null ? info.groupOwnerAddress.getHostAddress() : null;
        }
        // No client yet, or no ARP entry for it, leaves the session unstarted; a later connection
        // broadcast retries, since peerAddress is still null.
        if (source == null || remoteAddress == null) {
            Logger2.warn(TAG, "no address for the source of group " + group.getNetworkName());
            return;
        }
        int controlPort = WfdSink.getControlPort(source);
        if (controlPort == 0) {
            controlPort = DEFAULT_CONTROL_PORT;
        }
        Logger2.info(TAG, "source " + source.deviceName + " at " + remoteAddress + ":" + controlPort);
        // peerAddress is set before the sink starts, so repeated broadcasts for the same group
        // return early above.
        peerAddress = remoteAddress;
        state = null;
        // Clears the previous session's size, so the status line leaves out the resolution until
        // onResolution reports a new one.
        videoWidth = 0;
        videoHeight = 0;
        WfdSink.start(this, localAddress, remoteAddress, controlPort);
        updateStatus();
    }

    /** The IPv4 address of the named interface, else the device's local address. */
    private static String getInterfaceAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = interfaceName != null ? NetworkInterface.getByName(interfaceName) : null;
            if (networkInterface != null) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            Logger2.warn(TAG, "interface " + interfaceName, e);
        }
        // Reached when the name is null, the interface is missing or has no IPv4 address, or the
        // lookup threw.
        return NetworkUtils.getLocalInetAddress().getHostAddress();
    }

    /**
     * As group owner the client's IP address is known only to the neighbour table: the line of
     * /proc/net/arp with its MAC address gives it.
     */
    private static String findAddressByMac(String mac) {
        if (mac == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line = reader.readLine(); // column titles
            while ((line = reader.readLine()) != null) {
                // Columns are split on runs of whitespace; in /proc/net/arp the fourth is the
                // hardware address and the first the IP address, and the MAC is compared ignoring
                // case.
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[3].equalsIgnoreCase(mac)) {
                    return fields[0];
                }
            }
        } catch (IOException e) {
            Logger2.warn(TAG, "/proc/net/arp", e);
        }
        // No matching line, or an unreadable file, gives null, which onConnectionChanged treats as
        // no address.
        return null;
    }

    private String stateLabel(WfdSink.RtspState state) {
        switch (state) {
            case RTSPSTATE_DOWN:
                return getString(R.string.wfd_state_down);
            case RTSPSTATE_M0:
                return getString(R.string.wfd_state_connected);
            case RTSPSTATE_M6:
                return getString(R.string.wfd_state_setup);
            case RTSPSTATE_M7:
                return getString(R.string.wfd_state_playing);
            case RTSPSTATE_M8:
                return getString(R.string.wfd_state_teardown);
            case RTSPSTATE_M9:
                return getString(R.string.wfd_state_paused);
            // Any state not listed above is labelled as negotiating.
            default:
                return getString(R.string.wfd_state_negotiating);
        }
    }

    private void updateStatus() {
        String text;
        // The checks go in order: P2P unavailable, then no session, then a session with no RTSP
        // state yet, then the state with or without the video size.
        if (!p2pAvailable) {
            text = getString(R.string.wfd_p2p_unavailable);
        } else if (peerAddress == null) {
            text = getString(R.string.wfd_waiting, deviceName);
        } else if (state == null) {
            text = getString(R.string.wfd_connecting, peerAddress);
        } else {
            // "RTSPSTATE_M7" is shown as "M7".
            String name = state.name().substring("RTSPSTATE_".length());
            // The size appears only once width and height are both positive; both are 0 from the
            // start of each session until onResolution.
            if (videoWidth > 0 && videoHeight > 0) {
                text = getString(R.string.wfd_state_resolution, name, stateLabel(state), videoWidth, videoHeight);
            } else {
                text = getString(R.string.wfd_state, name, stateLabel(state));
            }
        }
        statusView.setText(text);
    }

    @Override
    public void onStateChanged(WfdSink.RtspState state) {
        this.state = state;
        // Showing the state before clearing peerAddress lets DOWN reach the status line; if
        // peerAddress were cleared first, the line would show the waiting text instead.
        updateStatus();
        if (state == WfdSink.RtspState.RTSPSTATE_DOWN) {
            // The session is over; a new connection from the group may start another.
            peerAddress = null;
        }
    }

    @Override
    public void onResolution(final int width, final int height) {
        // The new size is stored and shown on the UI thread, where updateStatus touches the view.
        runOnUiThread(() -> {
            videoWidth = width;
            videoHeight = height;
            updateStatus();
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        WfdSink.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        WfdSink.setSurface(null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Another instance may have replaced the static listener; only this screen's own entry is
        // cleared.
        if (WfdSink.listener == this) {
            WfdSink.listener = null;
        }
        WfdSink.stop();
        if (channel != null) {
            // Calls setWfdInfo with false, the reverse of announceSink's call.
            WfdSink.setWfdInfo(manager, channel, false, null);
        }
        super.onDestroy();
    }
}
