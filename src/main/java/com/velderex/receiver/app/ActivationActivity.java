/*
 * Checks the app's purchase or license state when shown, and on failure turns off every receiver
 * feature and closes the main screens. In purchase builds it resets the activation flag and runs
 * the activation flow, whose callback either finishes or deactivates. Otherwise it reads the
 * stored license validity and either shows an expired dialog or finishes.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velderex.receiver.app.tv.MainTvActivity;
import com.velderex.receiver.lite.R;

import app.core.AppSettings;
import app.core.LicenseThread;

import activation.ActivationHelper;

public class ActivationActivity extends com.velderex.receiver.app.BaseActivity {
	private AppSettings settings;
	private LicenseThread license;
	private VeldeRexAppImpl app;

	@Override
	protected boolean skipsLicenseCheck() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (VeldeRexAppImpl)getApplicationContext();
		license = app.getBackgroundService();
		settings = app.getPrefs();

		if(license.isIapBuild()) {
			ActivationHelper.setActivated(false);

			ActivationHelper.startActivation(this, new Runnable() {
				@Override
				public void run() {
					if(!ActivationHelper.isActivated()) {
						deactivate();
					}
					else {
						finish();
					}
				}
			});
		}
		else {
			if(!settings.isLicenseValid()) {
				showExpiredDialog();
			}
			else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause while the activation flag is unset, not only after the activation
		// callback.
		if(!ActivationHelper.isActivated()) {
			deactivate();
		}
	}

	/**
	 * Stops the receiver service, then disables AirPlay, DLNA, Chromecast, mirroring, DIAL and
	 * autostart in settings, then closes this screen and both main screens.
	 */
	private void deactivate() {
		app.stopAirReceiverService();

		settings.setAirPlayEnabled(false);
		settings.setDlnaRendererEnabled(false);
		settings.setChromecastEnabled(false);
		settings.setMirroringEnabled(false);
		settings.setDialEnabled(false);
		settings.setAutoStartEnabled(false);

		finish();

		MainActivity.closeMainActivity();
		MainTvActivity.finishMainTv();
	}

	private void showExpiredDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.license_expired_title)
				.setMessage(R.string.license_expired)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						deactivate();
					}
				})
				.setPositiveButton(getResources().getString(R.string.buy), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If opening the store view throws, the error is swallowed and deactivate
						// is skipped; cancelling the dialog deactivates instead.
						try {
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=" + getPackageName()));

							startActivity(i);

							deactivate();
						} catch (Throwable ex) {

						}
					}
				}).create();


		dialog.show();
	}
}
