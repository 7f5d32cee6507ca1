/*
 * Keeps LockScreenReceiver registered for screen on/off broadcasts while the service runs, and
 * turns the system keyguard off if the lock screen setting is on. onDestroy undoes both.
 */
package ru.melsania.newark.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.receivers.LockScreenReceiver;

public class LockScreenService extends Service {

    private KeyguardManager.KeyguardLock keyguardLock;
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SettingsManager settingsManager = new SettingsManager(this);

        keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
        // The keyguard choice reads the setting only here, so changing it takes effect after the
        // service is stopped and started again.
        if (settingsManager.getLockScreen()) {
            keyguardLock.disableKeyguard();
        }

        // Screen on/off broadcasts reach only receivers registered at runtime, so the receiver is
        // created here rather than declared statically.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        lockScreenReceiver = new LockScreenReceiver();
        registerReceiver(lockScreenReceiver, screenStateFilter);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(lockScreenReceiver);
        keyguardLock.reenableKeyguard();

        super.onDestroy();
    }

}
