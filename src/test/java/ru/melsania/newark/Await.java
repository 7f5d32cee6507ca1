package ru.melsania.newark;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import ru.melsania.newark.managers.SettingsManager;

/**
 * Runs the main looper while the app's background tasks and image loads finish.
 */
final class Await {
    private Await() {
    }

    /**
     * Waits for the start's own config query, so that a test's change of the config stays.
     */
    static void config() {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        until("the start's config query", () -> settings.getAppSettings().contains("Ленты"));
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
