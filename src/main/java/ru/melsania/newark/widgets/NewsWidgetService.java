/*
 * Serves rows to the widget's list view. The service hands each widget's intent to a new
 * WidgetListProvider. On onDataSetChanged, the factory takes the static
 * NewsWidgetProvider.newsList reference. It then builds one row per news item with image, title,
 * formatted date and a click fill-in.
 */
package ru.melsania.newark.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.melsania.newark.R;
import ru.melsania.newark.data.NewsClass;

public class NewsWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory( final Intent intent )
    {
       // Uses the application context, since the factory may outlive this call.
       return new WidgetListProvider( getApplicationContext(), intent );
    }

    public class WidgetListProvider implements RemoteViewsFactory
    {
        private             Context             context;
        private             List<NewsClass>     newsList;
        private             int                 appWidgetId;

        public WidgetListProvider( final Context context, final Intent intent )
        {
            this.context    = context;
            this.newsList   = new ArrayList<>();
            // Falls back to 0 when the intent carries no widget id.
            appWidgetId     = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
        }

        @Override
        public void onCreate()
        {
        }

        @Override
        public RemoteViews getLoadingView()
        {
            // Returning null lets the system show its default loading view.
            return null;
        }

        @Override
        public void onDestroy()
        {
        }

        @Override
        public boolean hasStableIds()
        {
            // Stable ids come from each news item's id through getItemId.
            return true;
        }

        @Override
        public void onDataSetChanged()
        {
            // Plain reference assignment, so the factory reads the provider's current list object
            // rather than a copy; a later onUpdate that replaces the list is seen only after the
            // next notify.
            newsList = NewsWidgetProvider.newsList;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getCount()
        {
            return newsList.size();
        }

        @Override
        public long getItemId( final int _position )
        {
            return newsList.get( _position ).id;
        }

        @Override
        public RemoteViews getViewAt(int position)
        {
            final RemoteViews remoteView = new RemoteViews( context.getPackageName(), R.layout.widget_item );
            final NewsClass news = newsList.get( position );
            // Items without a bitmap keep the image that the layout defines.
            if ( news.bitmap != null )
                remoteView.setImageViewBitmap( R.id.image_widget, news.bitmap );
            // Appends a period to the title, so a title "Rain" is shown as "Rain.".
            remoteView.setTextViewText( R.id.text_widget, news.title.concat(".") );
            // The pattern gives the day without a leading zero, the full month name in the device
            // locale, the four-digit year and 24-hour time.
            remoteView.setTextViewText( R.id.text_date, new SimpleDateFormat( "d MMMM yyyy HH:mm" , Locale.getDefault() ).format( news.date ) );

            final Intent fillInIntent = new Intent();
            // The "id" extra is merged into the provider's template intent, telling
            // NewsFullPagerActivity which news item was tapped.
            fillInIntent.putExtra( "id", news.id );
            remoteView.setOnClickFillInIntent( R.id.item_widget, fillInIntent );
            return remoteView;
        }
    }
}
