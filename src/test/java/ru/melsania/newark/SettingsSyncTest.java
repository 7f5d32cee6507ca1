/*
 * Robolectric tests that drive the settings screen, the sync alarm with the notifications it
 * posts, and the first-run setup, against the local backend started once for the class. Each test
 * shares one Application with the activities it builds, and it reads the stored preferences back
 * through its own SettingsManager. The helpers alarms() and notifications() read Robolectric's
 * shadows of the alarm and notification services, so a test can check what the app scheduled or
 * posted. MainActivity.flagStart is static and changes what the alarm does, so it is reset after
 * every test.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import backend.Backend;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.activity.SettingsActivity;
import ru.melsania.newark.fragments.SettingsFragment;
import ru.melsania.newark.managers.NotificationsManager;
import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.receivers.AlarmReceiver;
import ru.melsania.newark.services.LockScreenService;
import ru.melsania.newark.utils.RunInit;
import ru.melsania.newark.widgets.NewsWidgetProvider;

/**
 * The settings, and the background sync with its notifications, through the backend stand-in;
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {
    /**
     * One hour in milliseconds (3,600,000), so 3 * HOUR is 10,800,000, the interval the default
     * sync frequency is expected to schedule.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The assertions after each preference change read back through this manager, so the test
     * relies on it seeing the values that the preference screen stores.
     */
    private final SettingsManager settings = new SettingsManager(app);
    /**
     * A JUnit rule, so it wraps every test method of the class.
     */
    @Rule
    public final CityTimeZone cityTimeZone = new CityTimeZone();

    /**
     * Backend.start returns the server already running in this process, so several test classes
     * can call it without a clash on its fixed port.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void restore() {
        // The alarm test switches this static flag on and off; resetting it here keeps a test that
        // fails midway from leaving it on for the next one.
        MainActivity.flagStart = false;
    }

    private ShadowAlarmManager alarms() {
        // The shadow records every alarm set through the real AlarmManager, and
        // peekNextScheduledAlarm gives the one due first.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        // Gives the notifications posted and not cancelled, in the order they were posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void settingsShowTheChoicesAndApplyThem() {
        // setup() takes the activity through create, start and resume, so its drawer views exist
        // before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_menu_settings).performClick();
        // The cast on the next lines needs the settings fragment to be in content_frame first.
        Await.until("the settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        SettingsFragment fragment = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListPreference frequency = (ListPreference) fragment.findPreference("prefSyncFrequency");
        ListPreference type = (ListPreference) fragment.findPreference("prefNotificationsType");
        // With nothing stored, these summaries show the defaults: every three hours, matching the
        // 3 * HOUR interval the alarm test expects, and sound with vibration.
        assertEquals("Каждые 3 часа", frequency.getSummary().toString());
        assertEquals("Звук и вибрация", type.getSummary().toString());

        frequency.setValue("6");
        assertEquals("Каждые 6 часов", frequency.getSummary().toString());
        // Choosing "6" must both rewrite the summary and reschedule the alarm: 6 * HOUR =
        // 21,600,000 ms.
        assertEquals(6 * HOUR, alarms().peekNextScheduledAlarm().getIntervalMs());

        type.setValue("2");
        assertEquals("Вибрация", type.getSummary().toString());
        // The list stores the string "2" and the manager gives it back as the int 2, which the
        // defaults test maps to vibration only.
        assertEquals(2, settings.getNotificationType());

        // Clears earlier service starts, so the next two checks see only what the checkbox caused.
        shadowOf(app).clearStartedServices();
        ((CheckBoxPreference) fragment.findPreference("prefLockScreen")).setChecked(true);
        assertTrue(settings.getLockScreen());
        // Turning the lock screen on first stops LockScreenService and then starts it again;
        // Robolectric keeps stopped and started services in separate queues.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Once the drawer leaves the settings, a later change no longer reaches them.
        main.findViewById(R.id.ll_menu_news).performClick();
        // A fragment that has been removed from its activity returns null from getActivity.
        Await.until("the news", () -> fragment.getActivity() == null);
        // No assertion follows; the test passes only if this change completes while the fragment
        // is detached.
        settings.setLockScreen(false);

        // The widget's settings button opens the same settings on their own.
        SettingsActivity alone = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity puts the fragment in android.R.id.content rather than MainActivity's
        // content_frame.
        SettingsFragment shown = (SettingsFragment) alone.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The type chosen at the top of the test is still shown, so the value was stored and not
        // just held by the first fragment.
        assertEquals("Вибрация", shown.findPreference("prefNotificationsType").getSummary().toString());
    }

    @Test
    public void startAndBootArmTheAlarmWhichPostsTheNewestNewsAndRefreshesTheWidgets() throws Exception {
        // Night mode is switched off so the time of day cannot silence the notification whose
        // defaults are checked below.
        settings.setNightMode(false);
        // Taken before the activity starts, so it is a lower bound for when the alarm was armed.
        long started = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm run = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, run.getType());
        assertEquals(3 * HOUR, run.getIntervalMs());
        // The first run comes one interval after launch, not at once. If started is 1,000 and
        // setup finishes at 1,050, the trigger must lie between 10,801,000 and 10,801,050.
        assertTrue(run.getTriggerAtMs() >= started + 3 * HOUR && run.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 3 * HOUR);

        // setPackage makes the broadcast reach only this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The boot alarm is told apart from the launch alarm by firing sooner: the launch alarm's
        // trigger is at least started + 3 * HOUR.
        Await.until("the boot alarm", () -> alarms().peekNextScheduledAlarm().getTriggerAtMs() < started + HOUR);
        ShadowAlarmManager.ScheduledAlarm boot = alarms().peekNextScheduledAlarm();
        assertEquals(3 * HOUR, boot.getIntervalMs());
        // The alarm's PendingIntent is aimed at AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(boot.operation).getSavedIntent().getComponent().getClassName());

        // While MainActivity is started the alarm does nothing.
        MainActivity.flagStart = true;
        boot.operation.send();
        // An empty result cannot be awaited, so the alarm's work gets two passes through Await
        // around a 300 ms sleep before the test checks that nothing was posted.
        Await.until("the alarm", () -> true);
        Thread.sleep(300);
        Await.until("the alarm", () -> true);
        assertTrue(notifications().isEmpty());

        MainActivity.flagStart = false;
        boot.operation.send();
        // Only the newest item is posted while notify-all is off.
        Await.until("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Город - новости.", notification.tickerText.toString());
        assertEquals("Город - новости.", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Открылся новый каток в центральном парке", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // Both defaults are expected because the type is still its default (sound and vibration)
        // and night mode was switched off at the start.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        // The content intent opens the pager on the news id it carries; looking that id up through
        // NewsManager must give the newest title. The default 0 is used when the extra is missing.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsFullPagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Открылся новый каток в центральном парке",
                new ru.melsania.newark.managers.NewsManager(app).getNewsById(open.getIntExtra("id", 0)).title);
        // get() throws if no widget update was broadcast, so this also asserts that the sync
        // refreshed the widgets.
        Intent widgets = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())).findFirst().get();
        assertEquals(NewsWidgetProvider.class.getName(), widgets.getComponent().getClassName());

        // With "notify about all news", every item of the page gets its own notification.
        settings.setSyncNotificationAll(true);
        boot.operation.send();
        // Nothing is cancelled in this test, so the count includes the notification still shown
        // from the previous send.
        Await.until("a notification for each item", () -> notifications().size() == 21);
    }

    /** Posts a notification as the alarm does and gives its sound and vibration defaults. */
    private int defaultsNow() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll above makes the one notification awaited here the new one. The second argument
        // is the notification id.
        new NotificationsManager(app).sendNotification(NotificationsManager.NOTIFICATION_TYPE_NEWS, 1, "drawable://" + R.drawable.default_bg,
                "t", "l", BitmapFactory.decodeResource(app.getResources(), R.drawable.no_image));
        Await.until("the notification", () -> notifications().size() == 1);
        return notifications().get(0).defaults;
    }

    /**
     * Gives today at the given hour and minute in the default time zone read at the time of the
     * call; seconds and milliseconds stay those of now. Called at 12:34:56.789, at(13, 0) gives
     * today 13:00:56.789.
     */
    private long at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void typeAndNightWindowDecideSoundAndVibration() {
        // A zone in which it is now about noon.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes past midnight in UTC, from 0 to 1439.
        int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The offset moves local time to about noon. At 09:15 UTC, minutes is 555, so the offset
        // is (720 − 555) = 165 minutes, +2:45, and local time is 12:00. The offset ranges from
        // +12:00 down to −11:59, and the seconds stay as they are.
        TimeZone.setDefault(new SimpleTimeZone((12 * 60 - minutes) * 60 * 1000, "noon"));

        int both = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // Each pair is a night window as start and end, read against local time, which is about
        // noon. Noon lies inside 11–13 and inside 22–13, which runs past midnight. It lies outside
        // 23–7 and 13–14. In 12–12 the start equals the end, and that window silences nothing.
        long[][] windows = {{at(11, 0), at(13, 0)}, {at(22, 0), at(13, 0)}, {at(23, 0), at(7, 0)}, {at(12, 0), at(12, 0)}, {at(13, 0), at(14, 0)}};
        // A 0 means no sound and no vibration. Night mode is not switched on here, so these zeros
        // rely on its stored value being on when this test starts.
        int[] expected = {0, 0, both, both, both};
        for (int i = 0; i < windows.length; i++) {
            settings.setNightModeStart(windows[i][0]);
            settings.setNightModeEnd(windows[i][1]);
            assertEquals("window " + i, expected[i], defaultsNow());
        }
        // Sound alone stays silent in the night window too.
        settings.setNotificationType(1);
        // The end is still 14:00 from the last round of the loop, so the window 11–14 holds noon.
        settings.setNightModeStart(at(11, 0));
        assertEquals(0, defaultsNow());
        // Under the night window, sound-only posts no sound URI at all, not just no default.
        assertNull(notifications().get(0).sound);
        // With night mode off, the 11–13 window no longer matters and the type alone decides.
        settings.setNightMode(false);
        settings.setNightModeStart(at(11, 0));
        settings.setNightModeEnd(at(13, 0));
        // Types 1, 2 and 3 give sound, vibration and both; types[type - 1] matches that 1-based
        // type.
        int[] types = {Notification.DEFAULT_SOUND, Notification.DEFAULT_VIBRATE, both};
        for (int type = 1; type <= 3; type++) {
            settings.setNotificationType(type);
            assertEquals("type " + type, types[type - 1], defaultsNow());
        }
    }

    @Test
    public void newVersionRestartsTheRunCountAndSwitchesOffLockScreenAndNotifyAll() {
        // A stored version code of 0 makes the app's version look new to initOnFirstRun.
        settings.setAppRunVersionCode(0);
        settings.setAppRunCount(5);
        settings.setLockScreen(true);
        settings.setSyncNotificationAll(true);
        shadowOf(app).clearStartedServices();
        RunInit.initOnFirstRun(app);
        // On a new version, the run count restarts at 1 and the stored version code becomes the
        // app's, 1 here. The lock screen and notify-all are turned off, yet LockScreenService is
        // still started.
        assertEquals(1, settings.getAppRunCount());
        assertEquals(1, settings.getAppRunVersionCode());
        assertFalse(settings.getLockScreen());
        assertFalse(settings.getSyncNotificationAll());
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.setLockScreen(true);
        // The second call sees the same version, so the run count only goes up, from 1 to 2, and
        // the lock-screen setting is kept.
        RunInit.initOnFirstRun(app);
        assertEquals(2, settings.getAppRunCount());
        assertTrue(settings.getLockScreen());
    }
}
