/*
 * Shows LockScreenActivity each time the screen turns off and tracks screen state in the static
 * wasScreenOn, but only while the lock screen setting is on.
 */
package ru.melsania.newark.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.melsania.newark.activity.LockScreenActivity;
import ru.melsania.newark.managers.SettingsManager;

public class LockScreenReceiver extends BroadcastReceiver {

    public static boolean wasScreenOn = true;
    private SettingsManager settingsManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        settingsManager = new SettingsManager(context);
        if (settingsManager.getLockScreen()) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wasScreenOn = false;

                Intent newIntent = new Intent(context, LockScreenActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // context, which has no task of its own.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                wasScreenOn = true;
            }
        }
    }
}
