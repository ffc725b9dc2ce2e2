/*
 * A home page that, on each resume, asks CastService to start the receivers enabled in
 * AppSettings. It then fills two text views: one with the device name and one with an on/off line
 * for each of five receivers.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.lite.R;

/**
 * The Start page of the home menu: starts the receivers that are switched on in the settings
 * (through CastService) and shows the device name and whether each receiver is running.
 */
public class StartFragment extends Fragment {
    private AppSettings appSettings;
    private CastService server;
    private TextView deviceNameView;
    private TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both come from the application singleton, so every screen shares the same settings
        // object and the same service.
        appSettings = VeldeRexAppImpl.getInstance().getPrefs();
        server = VeldeRexAppImpl.getInstance().getServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.start_fragment, container, false);
        deviceNameView = result.findViewById(R.id.start_device_name);
        statusView = result.findViewById(R.id.start_status);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters: the start calls set the running flags synchronously before posting
        // their work, so showStatus already reports those receivers as on even if the worker has
        // not opened them yet.
        startReceivers();
        showStatus();
    }

    private void startReceivers() {
        // Receivers switched off in the settings are not stopped here, and a start call for a
        // receiver that is already running is a no-op in CastService.
        if (appSettings.isAirPlayEnabled()) {
            server.startAirPlay();
        }
        if (appSettings.isAirTunesEnabled()) {
            server.startAirTunes();
        }
        if (appSettings.isChromecastEnabled()) {
            server.startChromecast();
        }
        if (appSettings.isDlnaRendererEnabled()) {
            server.startDlnaRenderer();
        }
        if (appSettings.isDialEnabled()) {
            server.startDial();
        }
    }

    private void showStatus() {
        deviceNameView.setText(appSettings.getDeviceName());
        StringBuilder status = new StringBuilder();
        appendStatus(status, R.string.start_airplay, server.isAirPlayRunning());
        appendStatus(status, R.string.start_airtunes, server.isAirTunesRunning());
        appendStatus(status, R.string.start_cast, server.isChromecastRunning());
        appendStatus(status, R.string.start_dlna_renderer, server.isDlnaRendererRunning());
        appendStatus(status, R.string.start_dial, server.isDialRunning());
        statusView.setText(status);
    }

    private void appendStatus(StringBuilder status, int labelId, boolean running) {
        // A newline goes only between entries, which gives lines such as "label: on" and "label:
        // off" with no trailing line break.
        if (status.length() > 0) {
            status.append('\n');
        }
        status.append(getString(labelId)).append(": ")
                .append(getString(running ? R.string.start_status_on : R.string.start_status_off));
    }
}
