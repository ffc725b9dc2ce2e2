/*
 * Opens the TV or the standard main screen according to the stored UI mode, then finishes so the
 * splash does not stay in the back stack.
 */
package com.velderex.receiver.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velderex.receiver.app.tv.MainTvActivity;

import app.core.AppSettings;
import app.core.ViewUtils;

public class SplashActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads settings from the application singleton, which must already exist when this
        // activity starts.
        AppSettings prefs = VeldeRexAppImpl.getInstance().getPrefs();
        int uiMode = prefs.getUiMode();

        // 0 picks the TV layout only on a TV device, 1 always uses it.
        if ((uiMode == 0 && ViewUtils.isTelevision(this)) || uiMode == 1) {
            Intent intent = new Intent(this, MainTvActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // Runs on both branches, after the next activity has been started.
        finish();
    }
}
