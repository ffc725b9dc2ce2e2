package com.velderex.receiver.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import app.core.AppContainer;
import app.core.AppSettings;
import logging.Logger2;

/**
 * Base of the app's screens. The window stays undecorated (no title) unless the screen asks for an
 * action bar; a screen closed by the user reports onSessionStop, a finishing screen onSessionEnd.
 */
public class BaseActivity extends FragmentActivity {

    private boolean sessionStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldShowActionBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    // ---- hooks ----

    /** true to keep the theme's title/action bar. */
    protected boolean shouldShowActionBar() {
        return false;
    }

    /** true for screens shown whatever the licence state. */
    protected boolean skipsLicenseCheck() {
        return false;
    }

    protected boolean isCustomTitleEnabled() {
        return false;
    }

    protected boolean isMainScreen() {
        return false;
    }

    /** The search key opens search only where this is true. */
    protected boolean isSearchEnabled() {
        return false;
    }

    /**
     * The screen is finishing (called once from onDestroy unless onSessionStop already ran).
     * Subclasses end their session here only while they are still the current screen.
     */
    protected void onSessionEnd() {
    }

    /** The user closed the screen (back): the session it shows is stopped. */
    protected void onSessionStop() {
    }

    /** Called by subclasses once their views (player, web view) are set up. */
    protected void onViewsReady() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onSearchRequested() {
        return isSearchEnabled() && super.onSearchRequested();
    }

    @Override
    public void onBackPressed() {
        if (!sessionStopped) {
            sessionStopped = true;
            onSessionStop();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && !sessionStopped) {
            sessionStopped = true;
            onSessionEnd();
        }
        super.onDestroy();
    }

    // ---- window setup ----

    /**
     * Applies the app-wide screen settings to an activity once its content is set: the overscan
     * margins of the advanced settings become padding around the content view.
     */
    public static void initActivity(Activity activity) {
        try {
            if (!(activity.getApplication() instanceof AppContainer)) {
                return;
            }
            AppSettings settings = ((AppContainer) activity.getApplication()).getPrefs();
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                int h = Math.max(0, settings.getHorizontalOverscan());
                int v = Math.max(0, settings.getVerticalOverscan());
                content.setPadding(h, v, h, v);
            }
        } catch (Throwable e) {
            Logger2.warn("BaseActivity", "initActivity", e);
        }
    }
}
