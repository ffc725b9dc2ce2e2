/*
 * Shows the tv_settings layout as the TV settings screen and adds no behavior of its own.
 */
package com.velderex.receiver.app.tv;

import android.app.Activity;
import android.os.Bundle;

import com.velderex.receiver.lite.R;

public class SettingsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_settings);
    }
}
