/*
 * Holds the app-wide objects: settings, the cast service, the license thread and the shared image
 * loader. onCreate publishes the static instance, builds the settings and starts the license
 * thread, while the other getters create their object on first use. The getters are synchronized,
 * so concurrent first calls share one instance.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import analytics.Analytics;
import app.core.AppContainer;
import app.core.AppSettings;
import app.core.CastService;
import app.core.LicenseThread;
import diagnostics.Diagnostics;
import errors.ErrorHandler;
import images.ImageDownloader;
import logging.Logger2;

/**
 * Application object that owns the app-wide settings, services and image loader.
 */
public class VeldeRexAppImpl extends MultiDexApplication implements AppContainer {

    /**
     * Set in onCreate, and null until the application object has been created.
     */
    private static VeldeRexAppImpl instance;

    private LicenseThread backgroundService;
    private CastService server;
    private AppSettings prefs;

    public static VeldeRexAppImpl getInstance() {
        return instance;
    }

    private void initImageLoader() {
        // One eighth of the maximum heap; for example, a 256 MB heap gives a 32 MB memory cache.
        int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        LruMemoryCache memoryCache = new LruMemoryCache(memCacheSize);

        // Three download threads, a 50 MiB disk cache with MD5-derived file names, and LIFO order
        // so the most recently requested images load first; ImageDownloader performs the fetches.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(VeldeRexAppImpl.this)
                .threadPoolSize(3)
                .memoryCache(memoryCache)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new ImageDownloader(this))
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    public Context getAppContext() {

        return this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes held in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public synchronized CastService getServer() {
        // Created and started only on the first request; later calls return the same running
        // service.
        if (this.server == null) {
            this.server = new CastService(VeldeRexAppImpl.this);
            this.server.start();
        }

        return this.server;
    }

    @Override
    public synchronized ImageLoader getImageLoader() {

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The global ImageLoader is configured only once; later calls reuse it.
        if (!imageLoader.isInited()) {
            initImageLoader();
        }

        return imageLoader;
    }

    @Override
    public synchronized LicenseThread getBackgroundService() {

        // onCreate already creates this, so the lazy branch runs only if a call arrives before
        // onCreate.
        if (this.backgroundService == null) {
            this.backgroundService = new LicenseThread(VeldeRexAppImpl.this);
            this.backgroundService.start();
        }

        return this.backgroundService;
    }

    @Override
    public synchronized AppSettings getPrefs() {

        if (this.prefs == null) {
            this.prefs = new AppSettings(VeldeRexAppImpl.this);
        }

        return this.prefs;
    }

    public synchronized void stopAirReceiverService() {

        try {
            Intent intent = new Intent(this, AirReceiverService.class);
            this.stopService(intent);
        } catch (Throwable tr) {
            Logger2.debug("VeldeRexAppImpl", "", tr);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        Diagnostics.init(this);

        // Assigned directly rather than through getPrefs, which afterward returns this same
        // instance.
        this.prefs = new AppSettings(VeldeRexAppImpl.this);

        this.backgroundService = new LicenseThread(VeldeRexAppImpl.this);
        this.backgroundService.start();

        // Install the global error handler.
        Analytics.setErrorHandler(new ErrorHandler());
    }


}
