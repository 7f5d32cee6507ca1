/*
 * Schedules the repeating AlarmManager broadcast to AlarmReceiver that drives background sync,
 * using the sync frequency setting in hours as the interval. The two methods differ only in when
 * the first broadcast fires.
 */
package ru.melsania.newark.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.receivers.AlarmReceiver;

public class AlarmInit {

    /**
     * Запускает повторяющийся будильник обновления контента:
     * первое срабатывание через минуту, далее с интервалом из настроек (в часах)
     */
    public static void initOnBoot(Context context) {
        AlarmManager mgr = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        SettingsManager settingsManager = new SettingsManager(context);
        int alarm_interval = settingsManager.getSyncFrequency();
        // The same request code and Intent give the same PendingIntent, so scheduling again
        // replaces the existing alarm instead of adding a second one.
        PendingIntent pi_as = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        // Hours become milliseconds in int arithmetic, which stays in range up to 596 hours; for
        // example, 3 hours gives 3*60*60*1000 = 10800000. ELAPSED_REALTIME_WAKEUP counts from boot
        // and wakes the device.
        mgr.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60000,
                alarm_interval * 60 * 60 * 1000,
                pi_as
        );
    }

    /**
     * Запускает повторяющийся будильник обновления контента:
     * первое срабатывание через один интервал из настроек (в часах)
     */
    public static void initOnRun(Context context) {
        AlarmManager mgr = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        SettingsManager settingsManager = new SettingsManager(context);
        int alarm_interval = settingsManager.getSyncFrequency();
        PendingIntent pi_as = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        // Here the first broadcast waits one full interval, 10800000 ms for a 3-hour setting.
        mgr.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (alarm_interval * 60 * 60 * 1000),
                alarm_interval * 60 * 60 * 1000,
                pi_as
        );
    }

}
