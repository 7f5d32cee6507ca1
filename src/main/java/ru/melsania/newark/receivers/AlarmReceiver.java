/*
 * Handles the periodic sync broadcast by loading news through a NewsManager, posting notifications
 * for the result and asking news widgets to redraw. Update stores the context and managers in
 * fields because getNewsListener uses them later, when NewsManager reports back. That listener
 * sets update_state_news in onPreQuery and clears it in onPostQuery, so no new load starts through
 * this instance while one is pending.
 */
package ru.melsania.newark.receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.managers.NewsManager;
import ru.melsania.newark.managers.NotificationsManager;
import ru.melsania.newark.managers.SettingsManager;
import ru.melsania.newark.widgets.NewsWidgetProvider;

public class AlarmReceiver extends BroadcastReceiver {

    private Context context;
    private SettingsManager settingsManager;
    private NotificationsManager notificationsManager;

    private int update_state_news = 0;
    private int update_state_videos = 0;

    private NewsManager newsManager;
    private NewsManager.GetNewsListener getNewsListener = new NewsManager.GetNewsListener() {
        @Override
        public void onPreQuery() {
            update_state_news = 1;
        }

        @Override
        public void onPostQuery(List<NewsClass> newsClassList) {
            // A null or empty list sends nothing and skips the widget refresh, but still clears
            // update_state_news below.
            if ((newsClassList != null) && (newsClassList.size() != 0)) {
                boolean flag = false;
                for (NewsClass newsClass : newsClassList) {
                    flag = true;
                    notificationsManager.sendNotification(
                            NotificationsManager.NOTIFICATION_TYPE_NEWS,
                            newsClass.id,
                            newsClass.enclosure,
                            newsClass.title,
                            newsClass.link,
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image)
                    );
                    // With the notify-all setting off, only the first item gets a notification;
                    // for example, five items yield one notification.
                    if (!settingsManager.getSyncNotificationAll()) {
                        break;
                    }
                }

                if (flag) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisWidget = new ComponentName(context.getPackageName(), NewsWidgetProvider.class.getName());
                    // An ACTION_APPWIDGET_UPDATE broadcast carrying every NewsWidgetProvider id
                    // makes each placed widget run its update.
                    Intent intent = new Intent (context, NewsWidgetProvider.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    context.sendBroadcast(intent);
                }
            }
            update_state_news = 0;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // While MainActivity.flagStart is true the broadcast is ignored, so no sync or
        // notification happens for it.
        if (!MainActivity.flagStart) {
            Update(context);
        }
    }

    private void Update(Context context) {
        this.context = context;
        settingsManager = new SettingsManager(context);
        notificationsManager = new NotificationsManager(context);
        // The managers are rebuilt on every broadcast with the context just received.
        newsManager = new NewsManager(context, getNewsListener, 0);

        if (update_state_news == 0) {
            if (settingsManager.getSyncSourceNews()) {
                newsManager.getNewsFromDB();
            }
        }

        if (update_state_videos == 0) {
            if (settingsManager.getSyncSourceVideo()) {
            }
        }
    }

}
