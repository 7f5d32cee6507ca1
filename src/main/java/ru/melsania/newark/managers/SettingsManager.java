/*
 * Wraps the app's default SharedPreferences with typed getters and setters for lock-screen, sync,
 * notification, night-mode, stored-configuration and run-tracking values. Each getter supplies its
 * own default when its key is absent. Every setter commits through apply(), which updates the
 * in-memory preferences at once and writes to disk asynchronously.
 */
package ru.melsania.newark.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
    public static String LOCK_SCREEN = "prefLockScreen";

    public static String SYNC_FREQUENCY = "prefSyncFrequency";
    public static String SYNC_SOURCE_NEWS = "prefSyncSourceNews";
    public static String SYNC_SOURCE_VIDEO = "prefSyncSourceVideo";
    public static String SYNC_NOTIFICATION_ALL = "prefSyncNotifAll";

    public static String NOTIFICATION_TYPE = "prefNotificationsType";
    public static String NIGHT_MODE = "prefNight";
    public static String NIGHT_MODE_START = "prefNightStart";
    public static String NIGHT_MODE_END = "prefNightEnd";

    public static String APP_SETTINGS = "prefAppSettings";
    public static String APP_RUN_COUNT = "prefAppRunCount";
    public static String APP_RUN_VERSION_CODE = "prefAppRunVersionCode";

    private SharedPreferences settings;
    /**
     * Kept only so that getAppSettings can build a ConfigManager for its default.
     */
    private Context context;

    public SettingsManager(Context context) {
        this.context = context;
        this.settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getLockScreen() {
        return settings.getBoolean(LOCK_SCREEN, false);
    }

    public void setLockScreen(Boolean lockScreen) {
        settings.edit().putBoolean(LOCK_SCREEN, lockScreen).apply();
    }

    public String getAppSettings() {
        // Java evaluates the default argument before getString runs, so the asset config is read
        // on every call, even when a stored value exists.
        return settings.getString(APP_SETTINGS, new ConfigManager(context).getConfigStringFromAssets());
    }

    public void setAppSettings(String appSettings) {
        settings.edit().putString(APP_SETTINGS, appSettings).apply();
    }

    public int getSyncFrequency() {
        // Stored as a string and parsed on each read, with a default of 3. A stored non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(settings.getString(SYNC_FREQUENCY, "3"));
    }

    public void setSyncFrequency(int syncFrequency) {
        settings.edit().putString(SYNC_FREQUENCY, String.valueOf(syncFrequency)).apply();
    }

    public boolean getSyncSourceNews() {
        return settings.getBoolean(SYNC_SOURCE_NEWS, true);
    }

    public void setSyncSourceNews(boolean syncSourceNews) {
        settings.edit().putBoolean(SYNC_SOURCE_NEWS, syncSourceNews).apply();
    }

    public boolean getSyncSourceVideo() {
        return settings.getBoolean(SYNC_SOURCE_VIDEO, false);
    }

    public void setSyncSourceVideo(boolean syncSourceVideo) {
        settings.edit().putBoolean(SYNC_SOURCE_VIDEO, syncSourceVideo).apply();
    }

    public boolean getSyncNotificationAll() {
        return settings.getBoolean(SYNC_NOTIFICATION_ALL, false);
    }

    public void setSyncNotificationAll(boolean syncNotificationAll) {
        settings.edit().putBoolean(SYNC_NOTIFICATION_ALL, syncNotificationAll).apply();
    }

    public int getNotificationType() {
        // Uses the same string-to-int storage as the sync frequency, with the same parse failure
        // on non-numeric text.
        return Integer.parseInt(settings.getString(NOTIFICATION_TYPE, "3"));
    }

    public void setNotificationType(int notificationType) {
        settings.edit().putString(NOTIFICATION_TYPE, String.valueOf(notificationType)).apply();
    }

    public boolean getNightMode() {
        // Night mode is on by default, so quiet hours apply until it is turned off.
        return settings.getBoolean(NIGHT_MODE, true);
    }

    public void setNightMode(boolean nightMode) {
        settings.edit().putBoolean(NIGHT_MODE, nightMode).apply();
    }

    public long getNightModeStart() {
        // Stored as epoch milliseconds, and NotificationsManager reads only the hour and minute.
        // The default 0 means unset; NotificationsManager then uses 23:00 for the start and 07:00
        // for the end.
        return settings.getLong(NIGHT_MODE_START, 0);
    }

    public void setNightModeStart(long nightModeStart) {
        settings.edit().putLong(NIGHT_MODE_START, nightModeStart).apply();
    }

    public long getNightModeEnd() {
        return settings.getLong(NIGHT_MODE_END, 0);
    }

    public void setNightModeEnd(long nightModeEnd) {
        settings.edit().putLong(NIGHT_MODE_END, nightModeEnd).apply();
    }

    public long getAppRunCount() {
        // Both run-tracking values read as 0 until a setter has written them.
        return settings.getLong(APP_RUN_COUNT, 0);
    }

    public void setAppRunCount(long appRunCount) {
        settings.edit().putLong(APP_RUN_COUNT, appRunCount).apply();
    }

    public int getAppRunVersionCode() {
        return settings.getInt(APP_RUN_VERSION_CODE, 0);
    }

    public void setAppRunVersionCode(int appRunVersionCode) {
        settings.edit().putInt(APP_RUN_VERSION_CODE, appRunVersionCode).apply();
    }
}
