/*
 * Downloads an RSS 2.0 feed over HTTP and turns each item element into an RSSItem with a pull
 * parser. The public parse opens the connection and hands the stream to the private parse, then
 * reports the list or the failure through the callback. parseDate turns pubDate text into a Date
 * with the formatter built once in the constructor. Tags are matched by local name plus namespace,
 * so only thumbnail and encoded are read from the two extension namespaces and every other
 * namespaced tag is skipped.
 */
package ru.melsania.newark.utils.rss2;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads the RSS 2.0 feed at a url into RSSItems. pubDate is read with the feed's own time format.
 * A failure is handed to the callback when one is given, otherwise it is thrown to the caller.
 */
public class SimpleRss2Parser implements FeedParser
{
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    private final String url;
    private final SimpleDateFormat dateFormat;
    private final SimpleRss2ParserCallback callback;

    public SimpleRss2Parser( final String url, final String timeFormat, final SimpleRss2ParserCallback callback )
    {
        this.url = url;
        // Feeds write day and month names in English whatever the device locale is.
        this.dateFormat = new SimpleDateFormat( timeFormat, Locale.ENGLISH );
        this.callback = callback;
    }

    /**
     * Returns null when the parse failed and a callback took the error.
     */
    @Override
    public List<RSSItem> parse()
    {
        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
            final List<RSSItem> items;
            try ( InputStream in = connection.getInputStream() )
            {
                items = parse( in );
            }
            // onFeedParsed runs inside the try, so an exception it throws is caught below and the
            // callback then gets onError as well.
            if ( callback != null )
                callback.onFeedParsed( items );
            return items;
        }
        catch ( final Exception e )
        {
            if ( callback == null )
                throw new IllegalStateException( "RSS feed " + url + " could not be read", e );
            callback.onError( e );
            return null;
        }
    }

    private List<RSSItem> parse( final InputStream in ) throws Exception
    {
        final XmlPullParser parser = Xml.newPullParser();
        // Namespace processing makes getName the local name and getNamespace the URI, or an empty
        // string for unprefixed tags, which the checks below rely on.
        parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, true );
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput( in, null );

        final List<RSSItem> items = new ArrayList<>();
        RSSItem item = null;
        for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() )
        {
            if ( event == XmlPullParser.START_TAG )
            {
                final String name = parser.getName();
                final String ns = parser.getNamespace();
                // Tags before the first item, such as the channel's own title and link, reach the
                // item == null branch and are skipped.
                if ( "item".equals( name ) && ns.isEmpty() )
                    item = new RSSItem();
                else if ( item == null )
                    continue;
                else if ( "thumbnail".equals( name ) && MEDIA_NS.equals( ns ) )
                    item.setMediaThumbnail( parser.getAttributeValue( null, "url" ) );
                else if ( "encoded".equals( name ) && CONTENT_NS.equals( ns ) )
                    item.setContent( parser.nextText() );
                else if ( !ns.isEmpty() )
                    continue;
                else if ( "enclosure".equals( name ) )
                    item.setEnclosure( parser.getAttributeValue( null, "url" ) );
                else if ( "title".equals( name ) )
                    item.setTitle( parser.nextText().trim() );
                else if ( "link".equals( name ) )
                    item.setLink( Uri.parse( parser.nextText().trim() ) );
                else if ( "description".equals( name ) )
                    item.setDescription( parser.nextText() );
                else if ( "pubDate".equals( name ) )
                    item.setDate( parseDate( parser.nextText().trim() ) );
            }
            else if ( event == XmlPullParser.END_TAG && item != null && "item".equals( parser.getName() ) && parser.getNamespace().isEmpty() )
            {
                items.add( item );
                // Resetting item makes the tags between items skipped again.
                item = null;
            }
        }
        return items;
    }

    private Date parseDate( final String text )
    {
        try
        {
            return dateFormat.parse( text );
        }
        catch ( final ParseException e )
        {
            // An unparsable date leaves the item's date null rather than failing the whole feed.
            return null;
        }
    }
}
