/*
 * Robolectric tests of the home-screen widget and of the lock screen, against the local backend
 * started once for the class. The widget test creates a widget through the app-widget shadow. It
 * builds NewsWidgetService directly to get the rows, and it follows the provider's static newsList
 * to see when a load has finished. The lock-screen tests switch the setting on, create
 * LockScreenService by hand and send screen-off broadcasts. They then drive LockScreenActivity's
 * buttons and phone-state listener.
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
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.Backend;
import ru.melsania.newark.activity.LockScreenActivity;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.activity.SettingsActivity;
import ru.melsania.newark.activity.SplashScreenActivity;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.services.LockScreenService;
import ru.melsania.newark.widgets.NewsWidgetProvider;
import ru.melsania.newark.widgets.NewsWidgetService;

/**
 * The home-screen widget and the lock screen under Robolectric's app-widget, service and broadcast
 * stand-ins, through the backend stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLockTest {
    @Rule
    public final CityTimeZone cityTimeZone = new CityTimeZone();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Waits for a finished load: a list object other than before, holding 20 items whose first has
     * its bitmap. With before null, the first test short-circuits while newsList is still null.
     * With an earlier list, a refresh that changed that list in place would not count.
     */
    private static void awaitWidgetNews(List<NewsClass> before) {
        Await.until("the widget's news", () -> NewsWidgetProvider.newsList != before && NewsWidgetProvider.newsList.size() == 20
                && NewsWidgetProvider.newsList.get(0).bitmap != null);
    }

    /** The fill-in intent of a row, which only a collection applies. */
    private static Intent fillInIntent(RemoteViews row) throws Exception {
        // mActions and mFillIntent are private framework fields, read through reflection because
        // RemoteViews has no public way to get a row's fill-in intent.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Field fillIn = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
        fillIn.setAccessible(true);
        // Returns the fill-in intent of the first action that holds a RemoteResponse, and null
        // when no action has one.
        for (Object action : (List<?>) actions.get(row)) {
            for (Field field : action.getClass().getDeclaredFields()) {
                if (field.getType() == RemoteViews.RemoteResponse.class) {
                    field.setAccessible(true);
                    return (Intent) fillIn.get(field.get(action));
                }
            }
        }
        return null;
    }

    private View click(View widget, int button) {
        widget.findViewById(button).performClick();
        // A condition that already holds; the test expects the button's broadcast to have run when
        // this returns.
        Await.until("the button's broadcast", () -> true);
        return widget;
    }

    @Test
    public void widgetListsTheNewsAndItsButtonsWork() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update, which starts the first news load.
        int id = widgets.createWidget(NewsWidgetProvider.class, R.layout.widget);
        awaitWidgetNews(null);
        // The widget arms the same three-hour sync alarm as the app: 3 * 60 * 60 * 1000 =
        // 10,800,000 ms.
        assertEquals(3 * 60 * 60 * 1000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs());

        Intent bind = new Intent(app, NewsWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The service is built with the same bind intent that is passed to onGetViewFactory, as
        // the widget host would pass it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(NewsWidgetService.class, bind).create().get().onGetViewFactory(bind);
        // Called before getCount, as the host does, so the factory takes the provider's list.
        rows.onDataSetChanged();
        assertEquals(20, rows.getCount());
        NewsClass newest = NewsWidgetProvider.newsList.get(0);
        RemoteViews row = rows.getViewAt(0);
        // Inflating the row into a real parent makes its texts and image readable as views.
        View shown = row.apply(app, new FrameLayout(app));
        assertEquals("Открылся новый каток в центральном парке.", ((TextView) shown.findViewById(R.id.text_widget)).getText().toString());
        // The row's date is the item's time in the default locale with this pattern.
        assertEquals(new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(new Date(newest.date)),
                ((TextView) shown.findViewById(R.id.text_date)).getText().toString());
        assertNotNull(((ImageView) shown.findViewById(R.id.image_widget)).getDrawable());
        // The row's fill-in intent carries the news id into the list's template.
        assertEquals(newest.id, fillInIntent(row).getIntExtra("id", 0));

        // The view the shadow inflated for this widget, whose buttons fire their pending intents
        // when clicked.
        View widget = widgets.getViewFor(id);
        click(widget, R.id.button_widget_setting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(widget, R.id.image_widget_cheremuha);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Kept so that awaitWidgetNews can tell the reloaded list from this one.
        List<NewsClass> loaded = NewsWidgetProvider.newsList;
        click(widget, R.id.button_widget_refresh);
        awaitWidgetNews(loaded);
    }

    @Test
    public void screenOffOpensTheLockScreenWithTheNewestNews() {
        new SettingsManager(app).setLockScreen(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity with the lock screen on starts LockScreenService. Robolectric only
        // records a started service, so the next line creates it by hand.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(LockScreenService.class).create();

        // The screen-off broadcast reaches the receiver that the created service registered, which
        // opens LockScreenActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Await.until("the screen-off broadcast", () -> true);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), open.getComponent().getClassName());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, open).setup().get();
        // The date line uses this pattern in the default locale for today.
        assertEquals(new SimpleDateFormat("EE, d MMMM").format(new Date()), ((TextView) lock.findViewById(R.id.tv_date)).getText().toString());
        TextView title = (TextView) lock.findViewById(R.id.tv_title);
        // The newest title and its picture arrive after the activity is shown, so the test waits
        // for both.
        Await.until("the newest news", () -> title.getText().toString().equals("Открылся новый каток в центральном парке.")
                && ((ImageView) lock.findViewById(R.id.iv_image)).getDrawable() != null);

        title.performClick();
        assertEquals(NewsFullPagerActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        lock.findViewById(R.id.fab_btn_action_share).performClick();
        // The share button starts a chooser, and the share intent itself is inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(lock).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Открылся новый каток в центральном парке", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with CRLF and the link of item 0 of the city feed on the local backend.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\r\nhttp://localhost:8089/news/city/0"));
        lock.findViewById(R.id.fab_btn_action_phone).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(lock).getNextStartedActivity().getAction());

        // The browser and the camera open where the device has them.
        lock.findViewById(R.id.fab_btn_action_internet).performClick();
        // Nothing on the device answers ACTION_VIEW yet, so the browser button starts no activity.
        assertNull(shadowOf(lock).getNextStartedActivity());
        installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), "browser");
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        lock.findViewById(R.id.fab_btn_action_internet).performClick();
        assertEquals("browser", shadowOf(lock).getNextStartedActivity().getComponent().getPackageName());
        lock.findViewById(R.id.fab_btn_action_camera).performClick();
        assertEquals("camera", shadowOf(lock).getNextStartedActivity().getComponent().getPackageName());

        lock.onBackPressed();
        // Back does not close the lock screen.
        assertFalse(lock.isFinishing());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call state reaches the activity's phone listener, which finishes it.
        assertTrue(lock.isFinishing());
    }

    private void installApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // Registers one activity for the intent, so the package manager resolves it to this
        // package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void unlockClosesTheLockScreenWhichThenStopsListeningToCalls() {
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        LockScreenActivity lock = controller.get();
        lock.findViewById(R.id.fab_btn_action_unlock).performClick();
        assertTrue(lock.isFinishing());
        // The call listener is removed only after the activity goes through pause, stop and
        // destroy.
        controller.pause().stop().destroy();
        // LISTEN_NONE means no phone-state events are still being listened to.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
    }

    @Test
    public void screenEventsAreIgnoredWhileTheLockScreenIsOff() {
        // The lock-screen setting is not switched on here, so the service must ignore the
        // screen-off broadcast.
        Robolectric.buildService(LockScreenService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Await.until("the screen-off broadcast", () -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aWidgetLoadThatReturnsNothingLeavesTheListEmpty() throws Exception {
        // The news feeds of the loaded config are emptied before the widget loads anything.
        Await.config();
        CityMobApp.getSrcConfig().news.clear();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.createWidget(NewsWidgetProvider.class, R.layout.widget);
        // The alarm is still armed after the empty load, and the test waits for it as the sign
        // that the load has finished.
        Await.until("the empty load", () -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
        // An empty load leaves an empty list rather than null.
        assertTrue(NewsWidgetProvider.newsList.isEmpty());
    }
}
