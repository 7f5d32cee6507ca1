/*
 * Keeps the local news table filled from the configured RSS feeds and reads it back as NewsClass
 * objects. getNewsFromRSS parses each feed and skips items whose link is already stored. It
 * rewrites embedded images and iframes in the HTML so they fit the screen, inserts the new items
 * and returns only those, newest first. getNewsFromDB pulls a fresh batch before serving page 0,
 * then reads pages of LIMIT rows ordered by date, and getNewsByID loads a single row. The database
 * handle comes from the application object and is shared by all of these methods.
 */
package ru.melsania.newark.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.data.ConfigClass;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.utils.rss2.RSSItem;
import ru.melsania.newark.utils.rss2.SimpleRss2Parser;

public class RssHelper
{
    /**
     * Page size for getNewsFromDB: page n covers rows n*20 to n*20+19 in date order.
     */
    private int LIMIT = 20;
    private SQLiteDatabase db;
    /**
     * One cleaner is reused for every description and content string this helper parses.
     */
    private HtmlCleaner cleaner;

    public RssHelper(Context context)
    {
        db = CityMobApp.getDB();
        cleaner = new HtmlCleaner();
    }

    /**
     * Returns only the items that were new in this fetch, not the whole table. The list is empty
     * when every feed failed or had nothing new.
     */
    public List<NewsClass> getNewsFromRSS() {

        List<NewsClass> nl = new ArrayList<NewsClass>();

        // load items not yet stored from every configured feed
        for (ConfigClass.News feed : CityMobApp.getSrcConfig().news) {
            // An exception while reading a feed ends that feed only: it is logged and the next
            // feed is tried. Items already collected from that feed stay in the list and are still
            // stored.
            try {
                NewsClass nn;
                List<RSSItem> rssItems = new SimpleRss2Parser(feed.rss_url, feed.rss_time_format, null).parse();
                for (RSSItem rssItem : rssItems) {
                    // The link is the duplicate key. Inserts happen only after every feed is read,
                    // so this lookup sees rows from earlier calls, not items collected earlier in
                    // this one.
                    Cursor cursor = db.query(DBHelper.TABLE_NEWS, new String[]{DBHelper.TABLE_NEWS_ID}, DBHelper.TABLE_NEWS_LINK + "=?", new String[]{rssItem.getLink().toString()}, null, null, null);
                    int storedCount = cursor.getCount();
                    cursor.close();
                    if (storedCount == 0) {
                        nn = new NewsClass();
                        // Titles can carry HTML entities or tags, and fromHtml turns them into
                        // plain text.
                        nn.title = Html.fromHtml(rssItem.getTitle()).toString();
                        nn.link = rssItem.getLink().toString();
                        if (rssItem.getDescription() != null) {
                            try {
                                // Image and iframe elements lose their own width, height and style
                                // and get a fixed block style with a width cap, so embedded media
                                // scales to the view width. If parsing or rewriting throws, the
                                // raw description is stored instead, and a missing description
                                // becomes an empty string.
                                TagNode rootNode = cleaner.clean(rssItem.getDescription());
                                for (int i = 0; i < rootNode.getElementListByName("img", true).size(); i++)
                                {
                                    rootNode.getElementListByName("img", true).get(i).removeAttribute("width");
                                    rootNode.getElementListByName("img", true).get(i).removeAttribute("height");
                                    rootNode.getElementListByName("img", true).get(i).removeAttribute("style");
                                    rootNode.getElementListByName("img", true).get(i).addAttribute("style", "display: block; margin: 10px auto; max-width: 350; width:100%;");
                                }
                                for (int i = 0; i < rootNode.getElementListByName("iframe", true).size(); i++)
                                {
                                    rootNode.getElementListByName("iframe", true).get(i).removeAttribute("width");
                                    rootNode.getElementListByName("iframe", true).get(i).removeAttribute("height");
                                    rootNode.getElementListByName("iframe", true).get(i).removeAttribute("style");
                                    rootNode.getElementListByName("iframe", true).get(i).addAttribute("style", "display: block; margin: 10px auto; max-width: 100%;");
                                }
                                // Serializes the rewritten tree without the root element's own
                                // tag.
                                nn.description = cleaner.getInnerHtml(rootNode);
                            } catch (Exception e) {
                                nn.description = rssItem.getDescription();
                            }
                        } else {
                            nn.description = "";
                        }
                        if (rssItem.getContent() != null) {
                            try {
                                // Same rewrite as for the description, applied to the full
                                // content, with the same fallbacks.
                                TagNode rootNode = cleaner.clean(rssItem.getContent());
                                for (int i = 0; i < rootNode.getElementListByName("img", true).size(); i++)
                                {
                                    rootNode.getElementListByName("img", true).get(i).removeAttribute("width");
                                    rootNode.getElementListByName("img", true).get(i).removeAttribute("height");
                                    rootNode.getElementListByName("img", true).get(i).removeAttribute("style");
                                    rootNode.getElementListByName("img", true).get(i).addAttribute("style", "display: block; margin: 10px auto; max-width: 350; width:100%;");
                                }
                                for (int i = 0; i < rootNode.getElementListByName("iframe", true).size(); i++)
                                {
                                    rootNode.getElementListByName("iframe", true).get(i).removeAttribute("width");
                                    rootNode.getElementListByName("iframe", true).get(i).removeAttribute("height");
                                    rootNode.getElementListByName("iframe", true).get(i).removeAttribute("style");
                                    rootNode.getElementListByName("iframe", true).get(i).addAttribute("style", "display: block; margin: 10px auto; max-width: 100%;");
                                }
                                nn.content = cleaner.getInnerHtml(rootNode);
                            } catch (Exception e) {
                                nn.content = rssItem.getContent();
                            }
                        } else {
                            nn.content = "";
                        }
                        // Preference order for the picture: the enclosure, then the media
                        // thumbnail, then an empty string.
                        nn.enclosure = rssItem.getEnclosure() != null ? rssItem.getEnclosure() : rssItem.getMediaThumbnail() != null ? rssItem.getMediaThumbnail() : "";
                        // Stored as epoch milliseconds. This value drives both the sort below and
                        // the DESC order in getNewsFromDB.
                        nn.date = rssItem.getDate().getTime();
                        nn.rss_name = feed.rss_name;
                        nn.rss_ico = feed.rss_ico;
                        nl.add(nn);
                    }
                }

            } catch (Exception e) {
                Log.e("RSS", "URL: " + feed.rss_url + " Error: " + e.getMessage());
            }
        }


        ContentValues cv = new ContentValues();
        // insert new items into DB
        for (NewsClass nn : nl) {
            // The shared ContentValues is cleared before each item so that only that item's fields
            // are sent.
            cv.clear();
            cv.put(DBHelper.TABLE_NEWS_TITLE, nn.title);
            cv.put(DBHelper.TABLE_NEWS_LINK, nn.link);
            cv.put(DBHelper.TABLE_NEWS_DESCRIPTION, nn.description);
            cv.put(DBHelper.TABLE_NEWS_CONTENT, nn.content);
            cv.put(DBHelper.TABLE_NEWS_ENCLOSURE, nn.enclosure);
            cv.put(DBHelper.TABLE_NEWS_DATE, nn.date);
            cv.put(DBHelper.TABLE_NEWS_RSS_NAME, nn.rss_name);
            cv.put(DBHelper.TABLE_NEWS_RSS_ICO, nn.rss_ico);
            // The insert omits id, so SQLite assigns it. insert returns -1 when it fails, and the
            // item then carries that value as its id.
            nn.id = (int) db.insert(DBHelper.TABLE_NEWS, null, cv);
        }

        // sort array
        Collections.sort(nl, new NewsComparator());

        return nl;
    }
    public List<NewsClass> getNewsFromDB(int page) {
        // Page 0 first fetches and stores new feed items, so the first page shows fresh news;
        // later pages reuse what is cached.
        if (page == 0) getNewsFromRSS();
        List<NewsClass> nl = new ArrayList<NewsClass>();
        // A negative page drops the limit and returns every row. Otherwise page 2, for example,
        // becomes "limit 20 offset 40".
        Cursor cursor = db.query(DBHelper.TABLE_NEWS, null, null, null, null, null, DBHelper.TABLE_NEWS_DATE + " DESC" + (page < 0 ? "" : " limit " + String.valueOf(LIMIT) + " offset " + String.valueOf(LIMIT * page)));
        if (cursor.moveToFirst()) {
            do {
                NewsClass nc = new NewsClass();
                nc.id = cursor.getInt(cursor.getColumnIndex(DBHelper.TABLE_NEWS_ID));
                nc.title = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_TITLE));
                nc.link = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_LINK));
                nc.description = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_DESCRIPTION));
                nc.content = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_CONTENT));
                nc.enclosure = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_ENCLOSURE));
                nc.date = cursor.getLong(cursor.getColumnIndex(DBHelper.TABLE_NEWS_DATE));
                nc.rss_name = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_RSS_NAME));
                nc.rss_ico = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_RSS_ICO));
                nl.add(nc);
            } while (cursor.moveToNext());

            cursor.close();
            return nl;
        }

        cursor.close();
        // An empty page, including any page past the end, yields null rather than an empty list,
        // so callers must check for null.
        return null;
    }

    public NewsClass getNewsByID(int id)
    {
        NewsClass nc = new NewsClass();
        // The id is matched as a string argument; the method returns null when no row has that id.
        Cursor cursor = db.query(DBHelper.TABLE_NEWS, null, DBHelper.TABLE_NEWS_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            nc.id = cursor.getInt(cursor.getColumnIndex(DBHelper.TABLE_NEWS_ID));
            nc.title = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_TITLE));
            nc.link = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_LINK));
            nc.description = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_DESCRIPTION));
            nc.content = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_CONTENT));
            nc.enclosure = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_ENCLOSURE));
            nc.date = cursor.getLong(cursor.getColumnIndex(DBHelper.TABLE_NEWS_DATE));
            nc.rss_name = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_RSS_NAME));
            nc.rss_ico = cursor.getString(cursor.getColumnIndex(DBHelper.TABLE_NEWS_RSS_ICO));
        } else nc = null;
        cursor.close();
        return nc;
    }

    /**
     * Orders newest first by swapping the operands. With dates 100 and 200, compare(item100,
     * item200) is positive, so the 200 item sorts ahead. A null date would throw.
     */
    public class NewsComparator implements Comparator<NewsClass> {
        @Override
        public int compare(NewsClass e1, NewsClass e2) {
            return e2.date.compareTo(e1.date);
        }
    }
}
