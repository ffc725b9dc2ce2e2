/*
 * Shows a four-digit AirPlay passcode as digit images in one activity held in the static instance.
 * showPasscode redraws the live activity in place, or starts a new one with the code as an intent
 * extra that onCreate renders. onCreate finishes any earlier activity before publishing itself,
 * and onDestroy unpublishes only if it is still current, so only the newest passcode screen stays
 * registered.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velderex.receiver.lite.R;

public class AirPlayPasscodeUIActivity extends BaseActivity {

    private static final String TAG = "AirPlayPasscodeUIActivity";

    /**
     * Current passcode screen, or null; read and written without synchronization.
     */
    private static AirPlayPasscodeUIActivity instance;

    private View passcodeView;

    static void finishCurrent() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    /**
     * A finishing instance is treated as absent and a fresh activity is launched.
     */
    static void showPasscode(String passcode) {
        if (instance != null && !instance.isFinishing()) {
            instance.showDigits(instance.passcodeView, passcode);
        } else {
            launchPasscode(passcode);
        }
    }

    /**
     * Starts from the application context, which needs FLAG_ACTIVITY_NEW_TASK because it is not an
     * activity.
     */
    private static void launchPasscode(String passcode) {
        try {
            Context appContext = VeldeRexAppImpl.getInstance();
            Intent intent = new Intent(appContext, AirPlayPasscodeUIActivity.class);
            intent.putExtra("airplay_passcode", passcode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Throwable ex) {
            Log.e(TAG, "", ex);
        }
    }

    private void showDigits(View v, String passcode) {
        // Anything but exactly four characters is ignored and the shown digits stay; e.g. "123" or
        // "12345" draw nothing.
        if (v == null || passcode == null || passcode.length() != 4) {
            return;
        }
        ImageView view0 = (ImageView) v.findViewById(R.id.num_0);
        ImageView view1 = (ImageView) v.findViewById(R.id.num_1);
        ImageView view2 = (ImageView) v.findViewById(R.id.num_2);
        ImageView view3 = (ImageView) v.findViewById(R.id.num_3);
        // If the layout lacks any of the four slots, nothing is drawn rather than a partial code.
        if (view0 == null || view1 == null || view2 == null || view3 == null) {
            return;
        }
        setDigitImage(view0, passcode.charAt(0));
        setDigitImage(view1, passcode.charAt(1));
        setDigitImage(view2, passcode.charAt(2));
        setDigitImage(view3, passcode.charAt(3));
    }

    private void setDigitImage(ImageView view, char digit) {
        int resId;
        // Characters other than '0' to '9' leave that slot's current image unchanged.
        switch (digit) {
            case '0':
                resId = R.drawable.num_0;
                break;
            case '1':
                resId = R.drawable.num_1;
                break;
            case '2':
                resId = R.drawable.num_2;
                break;
            case '3':
                resId = R.drawable.num_3;
                break;
            case '4':
                resId = R.drawable.num_4;
                break;
            case '5':
                resId = R.drawable.num_5;
                break;
            case '6':
                resId = R.drawable.num_6;
                break;
            case '7':
                resId = R.drawable.num_7;
                break;
            case '8':
                resId = R.drawable.num_8;
                break;
            case '9':
                resId = R.drawable.num_9;
                break;
            default:
                resId = -1;
                break;
        }
        if (resId != -1) {
            view.setImageResource(resId);
            return;
        }
    }

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.passcode);
        passcodeView = findViewById(R.id.passcode);
        String passcode = getIntent().getStringExtra("airplay_passcode");
        showDigits(passcodeView, passcode);
        Log.d(TAG, "onCreate:" + this + ", " + instance);
        // Replaces any earlier screen so only the newest is registered.
        if (instance != null) {
            instance.finish();
            instance = null;
        }
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:" + this + ", " + instance);
        // Keeps a late onDestroy from an older, replaced activity from clearing the current one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause:" + this + ", " + instance);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume:" + this + ", " + instance);
        super.onResume();
    }
}
