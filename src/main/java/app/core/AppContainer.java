/*
 * Exposes the application-wide context, cast server, image loader, background service and settings
 * through one interface that components look up.
 */
package app.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The application's service locator (implemented by VeldeRexAppImpl).
 */
public interface AppContainer {

    Context getAppContext();

    CastService getServer();

    ImageLoader getImageLoader();

    LicenseThread getBackgroundService();

    AppSettings getPrefs();
}
