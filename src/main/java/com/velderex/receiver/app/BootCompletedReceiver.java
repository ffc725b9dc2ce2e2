/*
 * Handles boot, package-replaced and a custom command broadcast. After a boot or update, if
 * auto-start is enabled, it starts or stops AirReceiverService according to the saved protocol
 * flags. The command action reads a "cmd" extra, flips the matching flags in AppSettings, and
 * starts or stops those servers on the CastService. It then runs the same service check, so the
 * service follows the new flags.
 */
package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import app.core.AppSettings;
import app.core.CastService;
import app.core.ViewUtils;
import logging.Logger2;

public class BootCompletedReceiver extends BroadcastReceiver {

	/**
	 * Stops the service when all four checked flags are off; otherwise it starts the service, in
	 * foreground mode where required.
	 */
	private void updateServiceState(
			VeldeRexAppImpl app, AppSettings settings) {
		try {		
			if (!settings.isAirPlayEnabled() &&
					!settings.isDlnaRendererEnabled() && 
					!settings.isChromecastEnabled() && 
					!settings.isDialEnabled()) {
				app.stopService(new Intent(app, AirReceiverService.class));
			} else {
				// From API 26 on, with foreground mode chosen, the service goes through
				// startForegroundService, and the plain startService below is skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ViewUtils.shouldUseForegroundService(app)) {
					app.startForegroundService(new Intent(app, AirReceiverService.class));
					return;
				}
					
				app.startService(new Intent(app, AirReceiverService.class));
			}
		} catch (Throwable e) {      			
			Logger2.error("BootCompletedReceiver", "", e);
		}		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.info("BootCompletedReceiver", "intent : " + intent);

		VeldeRexAppImpl app = (VeldeRexAppImpl)(context.getApplicationContext());
		AppSettings settings = app.getPrefs();
		
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
				intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {			
			
			// With auto-start off, boot and update broadcasts change nothing.
			if (settings.isAutoStartEnabled()) {
				updateServiceState(app, settings);
			}			
		} else if (intent.getAction().equalsIgnoreCase(
				"com.velderex.receiver.action.COMMAND")) {
			String command = intent.getStringExtra("cmd");
									
			// A missing "cmd" extra is ignored, and the service state is not rechecked.
			if (command != null) {
				CastService server = app.getServer();
				
				// The all-commands chain and the single-command chain below are separate, and no
				// command matches both. An unknown command changes nothing but still reaches
				// updateServiceState.
				if (command.equalsIgnoreCase("start_all")) {
					settings.setAirPlayEnabled(true);
					settings.setAirTunesEnabled(true);
					settings.setChromecastEnabled(true);
					settings.setDialEnabled(true);
					settings.setDlnaRendererEnabled(true);
					server.startAirPlay();
					server.startAirTunes();
					server.startChromecast();
					server.startDial();
					server.startDlnaRenderer();
				} else if (command.equalsIgnoreCase("stop_all")) {
					settings.setAirPlayEnabled(false);
					settings.setAirTunesEnabled(false);
					settings.setChromecastEnabled(false);
					settings.setDialEnabled(false);
					settings.setDlnaRendererEnabled(false);
					server.stopAirPlay();
					server.stopAirTunes();
					server.stopChromecast();
					server.stopDial();
					server.stopDlnaRenderer();
				}				
				
				if (command.equalsIgnoreCase("start_airplay")) {
					settings.setAirPlayEnabled(true);
					server.startAirPlay();
				} else if (command.equalsIgnoreCase("stop_airplay")) {
					settings.setAirPlayEnabled(false);
					server.stopAirPlay();
				} else if (command.equalsIgnoreCase("start_airtunes")) {
					settings.setAirTunesEnabled(true);
					server.startAirTunes();
				} else if (command.equalsIgnoreCase("stop_airtunes")) {
					settings.setAirTunesEnabled(false);
					server.stopAirTunes();
				} else if (command.equalsIgnoreCase("start_cast")) {
					settings.setChromecastEnabled(true);
					server.startChromecast();
				} else if (command.equalsIgnoreCase("stop_cast")) {
					settings.setChromecastEnabled(false);
					server.stopChromecast();
				} else if (command.equalsIgnoreCase("start_dmr")) {
					settings.setDlnaRendererEnabled(true);
					server.startDlnaRenderer();
				} else if (command.equalsIgnoreCase("stop_dmr")) {
					settings.setDlnaRendererEnabled(false);
					server.stopDlnaRenderer();
				} else if (command.equalsIgnoreCase("set_device_name")) {
					String name = intent.getStringExtra("name");
					
					// The name must be non-empty and contain at least one printable character.
					if (!TextUtils.isEmpty(name) && TextUtils.isGraphic(name)) {
						settings.setDeviceName(name);

						// Only servers that are enabled are restarted, so each picks up the new
						// name.
						if (settings.isDlnaRendererEnabled()) {
							server.stopDlnaRenderer();
							server.startDlnaRenderer();							
						}
						
						if (settings.isAirPlayEnabled()) {
							server.stopAirPlay();
							server.startAirPlay();							
						}
						
						if (settings.isAirTunesEnabled()) {
							server.stopAirTunes();
							server.startAirTunes();							
						}
						
						if (settings.isChromecastEnabled()) {
							server.stopChromecast();
							server.startChromecast();							
						}						
					}					
        		} else if (command.equalsIgnoreCase("set_airplay_password")) {
					settings.setAirPlayPassword(intent.getStringExtra("password")); 
	        		
	        		// The new password is applied first, and the two servers that use it are then
	        		// restarted if enabled.
	        		server.applyAirplayPassword();

	        		if (settings.isAirPlayEnabled()) {
						server.stopAirPlay();
						server.startAirPlay();							
					}					
	        		
					if (settings.isAirTunesEnabled()) {
						server.stopAirTunes();
						server.startAirTunes();							
					}
				} 
				
				// Rechecked after every non-null command, so disabling everything also stops the
				// service.
				updateServiceState(app, settings);				
            }
		}
	}
	
	 
}
