package ru.melsania.newark.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.melsania.newark.utils.AlarmInit;

/**
 * Arms the content update alarm again after the device has started, since alarms do not outlive a
 * restart.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmInit.initOnBoot(context);
        }
    }
}
