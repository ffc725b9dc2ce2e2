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

	private void updateServiceState(
			VeldeRexAppImpl app, AppSettings settings) {
		try {		
			if (!settings.isAirplayEnabled() &&
					!settings.isDmrEnabled() && 
					!settings.isCastEnabled() && 
					!settings.isMiscServiceEnabled()) {
				app.stopService(new Intent(app, AirReceiverService.class));
			} else {
				if (Build.VERSION.SDK_INT >= 26 && ViewUtils.shouldRunForeground(app)) {
					app.startForegroundService(new Intent(app, AirReceiverService.class));
					return;
				}
					
				app.startService(new Intent(app, AirReceiverService.class));
			}
		} catch (Throwable e) {      			
		}		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.info("BootCompletedReceiver", "intent : " + intent);

		VeldeRexAppImpl app = (VeldeRexAppImpl)(context.getApplicationContext());
		AppSettings settings = app.getSettings();
		
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
				intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {			
			
			if (settings.isAutoStartEnabled()) {
				updateServiceState(app, settings);
			}			
		} else if (intent.getAction().equalsIgnoreCase(
				"com.velderex.receiver.action.COMMAND")) {
			String command = intent.getStringExtra("cmd");
									
			if (command != null) {
				CastService server = app.getServer();
				
				if (command.equalsIgnoreCase("start_all")) {
					settings.setAirplayEnabled(true);
					settings.setAirtunesEnabled(true);
					settings.setCastEnabled(true);
					settings.setMiscServiceEnabled(true);
					settings.setDmrEnabled(true);
					server.startAirplay();
					server.startAirtunes();
					server.startCast();
					server.startMisc();
					server.startDmr();
				} else if (command.equalsIgnoreCase("stop_all")) {
					settings.setAirplayEnabled(false);
					settings.setAirtunesEnabled(false);
					settings.setCastEnabled(false);
					settings.setMiscServiceEnabled(false);
					settings.setDmrEnabled(false);
					server.stopAirplay();
					server.stopAirtunes();
					server.stopCast();
					server.stopMisc();
					server.stopDmr();
				}				
				
				if (command.equalsIgnoreCase("start_airplay")) {
					settings.setAirplayEnabled(true);
					server.startAirplay();
				} else if (command.equalsIgnoreCase("stop_airplay")) {
					settings.setAirplayEnabled(false);
					server.stopAirplay();
				} else if (command.equalsIgnoreCase("start_airtunes")) {
					settings.setAirtunesEnabled(true);
					server.startAirtunes();
				} else if (command.equalsIgnoreCase("stop_airtunes")) {
					settings.setAirtunesEnabled(false);
					server.stopAirtunes();
				} else if (command.equalsIgnoreCase("start_cast")) {
					settings.setCastEnabled(true);
					server.startCast();
				} else if (command.equalsIgnoreCase("stop_cast")) {
					settings.setCastEnabled(false);
					server.stopCast();
				} else if (command.equalsIgnoreCase("start_dmr")) {
					settings.setDmrEnabled(true);
					server.startDmr();
				} else if (command.equalsIgnoreCase("stop_dmr")) {
					settings.setDmrEnabled(false);
					server.stopDmr();
				} else if (command.equalsIgnoreCase("set_device_name")) {
					String name = intent.getStringExtra("name");
					
					if (!TextUtils.isEmpty(name) && TextUtils.isGraphic(name)) {
						settings.setDeviceName(name);
						settings.setAirtunesName(name);
						settings.setCastName(name);

						if (settings.isDmrEnabled()) {
							server.stopDmr();
							server.startDmr();							
						}
						
						if (settings.isAirplayEnabled()) {
							server.stopAirplay();
							server.startAirplay();							
						}
						
						if (settings.isAirtunesEnabled()) {
							server.stopAirtunes();
							server.startAirtunes();							
						}
						
						if (settings.isCastEnabled()) {
							server.stopCast();
							server.startCast();							
						}						
					}					
        		} else if (command.equalsIgnoreCase("set_airplay_password")) {
					settings.setAirplayPassword(intent.getStringExtra("password")); 
	        		
	        		server.applyAirplayPassword();

	        		if (settings.isAirplayEnabled()) {
						server.stopAirplay();
						server.startAirplay();							
					}					
	        		
					if (settings.isAirtunesEnabled()) {
						server.stopAirtunes();
						server.startAirtunes();							
					}
				} 
				
				updateServiceState(app, settings);				
            }
		}
	}
	
	 
}
