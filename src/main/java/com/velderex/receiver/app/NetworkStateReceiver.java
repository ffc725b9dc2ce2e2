/*
 * Handles connectivity broadcasts. Any other action is only logged. When at least one receiver
 * feature is enabled, it finds the network info, first from the broadcast extra and otherwise from
 * the active network. For Wi-Fi or Ethernet, if the current local address differs from the cast
 * service's last one, it passes the new address to the service.
 */
package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

import app.core.AppSettings;
import app.core.CastService;
import logging.Logger2;
import util.NetworkUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast assumes the application object is a VeldeRexAppImpl, which supplies the
        // settings and the cast service.
        VeldeRexAppImpl app = (VeldeRexAppImpl) context.getApplicationContext();
        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Logger2.info("NetworkStateReceiver", "called with and " + intent);
        } else {
            // EXTRA_NO_CONNECTIVITY is true when no network is left. The result is only logged and
            // does not stop the steps below.
            boolean hasConnection = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Logger2.info("NetworkStateReceiver", "CONNECTIVITY : " + hasConnection);

            AppSettings settings = app.getPrefs();
            if ((settings.isAirPlayEnabled() || settings.isDlnaRendererEnabled() || settings.isMirroringEnabled()
                    || settings.isDlnaRendererEnabled() || settings.isChromecastEnabled()) && intent.getExtras() != null) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                CastService server = app.getServer();
                // Both addresses are read before the network type is checked, so they are logged
                // even when the type is ignored.
                InetAddress lastInetAddress = server.getLastInetAddress();
                InetAddress latestInetAddress = NetworkUtils.getLocalInetAddress();

                if (networkInfo == null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    }
                }

                // With neither the extra nor an active network available, there is nothing to
                // compare, so the handler returns.
                if (networkInfo == null) {
                    Logger2.debug("NetworkStateReceiver", "null info");
                    return;
                }
                Logger2.debug("NetworkStateReceiver", "Connected via type " + networkInfo.getTypeName());
                Logger2.debug("NetworkStateReceiver", networkInfo.toString());
                Logger2.debug("NetworkStateReceiver", "lastInetAddress: " + lastInetAddress);
                Logger2.debug("NetworkStateReceiver", "latestInetAddress: " + latestInetAddress);

                // Only Wi-Fi and Ethernet changes are relevant to the receiver
                if ((networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && lastInetAddress != latestInetAddress && (lastInetAddress == null || latestInetAddress == null || !lastInetAddress.equals(latestInetAddress))) {
                    Logger2.debug("NetworkStateReceiver", "network interface changed:  " + lastInetAddress + " --> " + latestInetAddress);
                    server.onInetAddressChanged(latestInetAddress);
                }
            }
        }
    }
}
