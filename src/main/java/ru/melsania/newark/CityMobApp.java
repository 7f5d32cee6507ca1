/*
 * Boots the app's shared services when the process starts and keeps them in static fields for
 * other classes to reach. It opens the database helper and settings store. It restores the last
 * saved remote config from settings, then asks ConfigManager for a fresh copy; the listener swaps
 * in and saves a newer non-null result. It also sets up the global ImageLoader and runs the
 * first-run setup.
 */
package ru.melsania.newark;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.melsania.newark.data.ConfigClass;
import ru.melsania.newark.helpers.DBHelper;
import ru.melsania.newark.managers.ConfigManager;
import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.utils.RunInit;

public class CityMobApp extends Application {

    private static DBHelper dbHelper;
    private static SettingsManager settingsManager;

    /**
     * Receives the result of the config request. A null result keeps whatever config was restored
     * from settings.
     */
    private ConfigManager.GetConfigListener getConfigListener = new ConfigManager.GetConfigListener() {
        @Override
        public void onPreQuery() {
        }

        @Override
        public void onPostQuery(ConfigClass config) {
            if (config != null) {
                srcConfig = config;
                // Saves the new config as JSON, so the next launch starts from it before its own
                // request finishes.
                settingsManager.setAppSettings(new Gson().toJson(config));
            }
        }
    };

    private static ConfigClass srcConfig;

    @Override
    public void onCreate() {
        super.onCreate();

        // Init DB
        dbHelper = new DBHelper(this);
        // settingsManager must exist before the saved config is read and before the request
        // starts, because the listener writes through it.
        settingsManager = new SettingsManager(this);

        // Init getConfig
        srcConfig = new Gson().fromJson(settingsManager.getAppSettings(), ConfigClass.class);
        ConfigManager configManager = new ConfigManager(this, getConfigListener);
        configManager.getConfig();

        // Init ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .diskCacheSize(1500000)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .build();
        // The disk cache is limited to 1,500,000 bytes. Decode threads run at priority 3 (5 minus
        // 2), below normal.
        ImageLoader.getInstance().init(config);

        // Init FirstRun
        RunInit.initOnFirstRun(this);
    }

    /**
     * dbHelper is set only in onCreate, so call this only after the application has been created.
     */
    public static SQLiteDatabase getDB() {
        return dbHelper.getWritableDatabase();
    }

    public static ConfigClass getSrcConfig() { return srcConfig; }
}
