/*
 * Home-screen widget provider that shows a news list and three buttons. On each update, onUpdate
 * stores the context, manager and widget ids in fields, builds a RemoteViews for each widget, and
 * asks NewsManager for news stored in the database. The listener clears the shared static newsList
 * when the query starts and fills it when it ends, notifying every widget's list each time.
 * NewsWidgetService's factories read that same static list in onDataSetChanged, so the provider
 * must fill it before the list view asks for items. onReceive routes the three button broadcasts,
 * and the refresh button re-runs onUpdate for all of this provider's widgets.
 */
package ru.melsania.newark.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.activity.SettingsActivity;
import ru.melsania.newark.activity.SplashScreenActivity;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.managers.NewsManager;
import ru.melsania.newark.utils.AlarmInit;

public class NewsWidgetProvider extends AppWidgetProvider
{
    /**
     * Static so NewsWidgetService's factories read the same list object; onUpdate replaces it and
     * the listener clears and refills it.
     */
    public static List<NewsClass> newsList;

    /**
     * Custom broadcast actions; updateWidgetListView attaches them to the buttons and onReceive
     * compares against them.
     */
    public static String
            WIDGET_BUTTON_APP_START = "android.appwidget.action.WIDGET_BUTTON_APP_START",
            WIDGET_BUTTON_SETTINGS  = "android.appwidget.action.WIDGET_BUTTON_SETTINGS",
            WIDGET_BUTTON_REFRESH   = "android.appwidget.action.WIDGET_BUTTON_REFRESH";

    private int[]                widgetIds;
    private Context              ctxt;
    private AppWidgetManager     awm;
    private NewsManager          nm;
    private boolean              loadMore = false;
    /**
     * Relies on widgetIds and awm being set by onUpdate before NewsManager calls back.
     */
    private NewsManager.GetNewsListener getNewsListener = new NewsManager.GetNewsListener()
    {
        @Override
        public void onPreQuery() //Выполняется в начале получения новостей
        {
            // Marks a query in progress so onUpdate does not start another while this flag is set
            // on this instance.
            loadMore = true;
            // Clearing and notifying makes each list show its empty view (the loadmore view) until
            // results arrive.
            newsList.clear();
            for ( int i = 0; i < widgetIds.length; ++i )
                awm.notifyAppWidgetViewDataChanged( widgetIds[ i ], R.id.listview_widget );
        }

        @Override
        public void onPostQuery( final List<NewsClass> data ) //Выполняется в конце загрузки новостей
        {
            // On null data nothing is notified, so the widgets keep showing the cleared, empty
            // list; an empty non-null result still notifies.
            if ( data != null )
            {
                if ( data.size() != 0 )
                    newsList.addAll( data );
                for ( int i = 0; i < widgetIds.length; ++i )
                    awm.notifyAppWidgetViewDataChanged( widgetIds[i], R.id.listview_widget );
            }
            loadMore = false; //Сбрасывается каждый раз, даже если данные не получены
            // Called after every query, whether or not data came back.
            AlarmInit.initOnRun(ctxt);
        }
    };

    @Override
    public void onEnabled( final Context context )
    {
        super.onEnabled( context );
    }

    @Override
    public void onUpdate( final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds )
    {
        ctxt        = context;
        // A fresh list each update, so the listener never appends to items left from an earlier
        // run.
        newsList    = new ArrayList<>();
        // The listener passed here receives the callbacks that refill newsList.
        nm          = new NewsManager( context, getNewsListener, 0 );
        awm         = appWidgetManager;
        widgetIds   = appWidgetIds;

        for ( int i = 0; i < appWidgetIds.length; ++i )
        {
            // One RemoteViews per widget id; each carries its own service intent for its list.
            final RemoteViews updateViews = updateWidgetListView( context, appWidgetIds[ i ] );
            appWidgetManager.updateAppWidget( appWidgetIds[ i ], updateViews );
        }

        // Skips a second database query while the listener reports one in progress.
        if ( !loadMore )
            nm.getNewsWithBitmapFromDB();

        super.onUpdate( context, appWidgetManager, appWidgetIds );
    }

    @Override
    public void onDeleted( final Context context, final int[] appWidgetIds )
    {
        super.onDeleted( context, appWidgetIds );
    }

    @Override
    public void onDisabled( final Context context )
    {
        super.onDisabled( context );
    }

    private RemoteViews updateWidgetListView( final Context context, final int appWidgetId )
    {
        final RemoteViews updViews = new RemoteViews( context.getPackageName(), R.layout.widget );

        Intent i = new Intent( WIDGET_BUTTON_SETTINGS );
        // All three broadcasts use request code 0, but their actions differ, so
        // FLAG_UPDATE_CURRENT keeps them as three separate PendingIntents.
        PendingIntent pendI = PendingIntent.getBroadcast( context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
        updViews.setOnClickPendingIntent( R.id.button_widget_setting, pendI );
        i = new Intent( WIDGET_BUTTON_REFRESH );
        pendI = PendingIntent.getBroadcast( context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
        updViews.setOnClickPendingIntent( R.id.button_widget_refresh, pendI );
        i = new Intent( WIDGET_BUTTON_APP_START );
        pendI = PendingIntent.getBroadcast( context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
        updViews.setOnClickPendingIntent( R.id.image_widget_cheremuha, pendI );

        Intent svcIntent = new Intent( context, NewsWidgetService.class );
        svcIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
        // Putting the intent's own URI in its data makes intents for different widget ids unequal,
        // so each widget gets its own factory instead of a shared cached one.
        svcIntent.setData( Uri.parse( svcIntent.toUri( Intent.URI_INTENT_SCHEME ) ) );
        updViews.setRemoteAdapter( R.id.listview_widget, svcIntent );
        // The loadmore view is shown whenever the factory reports zero items.
        updViews.setEmptyView( R.id.listview_widget, R.id.loadmore );
        Intent clickIntent = new Intent( context, NewsFullPagerActivity.class );
        // Template for item clicks; each row's fill-in intent adds its news id to this intent that
        // opens NewsFullPagerActivity.
        pendI = PendingIntent.getActivity( context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        updViews.setPendingIntentTemplate( R.id.listview_widget, pendI );
        return updViews;
    }

    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        // The superclass still dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and the other callbacks.
        super.onReceive( context, intent );
        if ( WIDGET_BUTTON_APP_START.equals( intent.getAction() ) )
            context.startActivity( new Intent().setClass( context, SplashScreenActivity.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
        if ( WIDGET_BUTTON_SETTINGS.equals( intent.getAction() ) )
            context.startActivity( new Intent().setClass( context, SettingsActivity.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
        if ( WIDGET_BUTTON_REFRESH.equals( intent.getAction() ) )
        {
            final AppWidgetManager widMan = AppWidgetManager.getInstance( context );
            ComponentName thisAppWidget = new ComponentName( context.getPackageName(), NewsWidgetProvider.class.getName() );
            // Refresh updates every placed instance of this widget, not just the one whose button
            // was tapped.
            int[] appWidgetIds = widMan.getAppWidgetIds(thisAppWidget);
            onUpdate( context, widMan, appWidgetIds );
        }
    }
}
