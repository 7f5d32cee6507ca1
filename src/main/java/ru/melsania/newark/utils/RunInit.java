/*
 * Detects an update by comparing the package's version code with the one saved in SettingsManager.
 * After an update it reverts the lock screen and notify-all settings before counting the run.
 */
package ru.melsania.newark.utils;

import android.content.Context;
import android.content.Intent;

import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.services.LockScreenService;

public class RunInit {

    /**
     * При смене версии приложения сбрасываем счётчик запусков, отключаем экран
     * блокировки и уведомления обо всех новостях; затем увеличиваем счётчик запусков
     */
    public static void initOnFirstRun(Context context) {
        SettingsManager settingsManager = new SettingsManager(context);
        if (getVersionCode(context) != settingsManager.getAppRunVersionCode()) {
            settingsManager.setAppRunCount(0);
            settingsManager.setAppRunVersionCode(getVersionCode(context));

            if (settingsManager.getLockScreen()) {
                settingsManager.setLockScreen(false);
                // Stopping the service runs its onDestroy, which re-enables the keyguard; the new
                // instance reads the setting as false and leaves the keyguard on.
                context.stopService(new Intent(context, LockScreenService.class));
                context.startService(new Intent(context, LockScreenService.class));
            }

            if (settingsManager.getSyncNotificationAll()) {
                settingsManager.setSyncNotificationAll(false);
            }
        }
        // A count of 7 becomes 8 normally, or 1 right after an update.
        settingsManager.setAppRunCount(settingsManager.getAppRunCount() + 1);
    }

    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // If the lookup fails the version code stays 0, which is compared and stored like any
            // other value.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}
        return versionCode;
    }

}
