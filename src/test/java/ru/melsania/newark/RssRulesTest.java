/*
 * Tests the RSS parser, RssHelper's storing and paging, and its HTML clean-up against a
 * TextServer. The server serves whatever the feed field holds when a request arrives. Each test
 * sets feed before it parses, and helperOnFeed makes that server the config's only news source
 * before building an RssHelper. A new server is started before each test and closed after it, and
 * the failure test closes it early so the URL cannot be reached.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.melsania.newark.data.ConfigClass;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.helpers.DBHelper;
import ru.melsania.newark.helpers.RssHelper;
import ru.melsania.newark.utils.rss2.RSSItem;
import ru.melsania.newark.utils.rss2.SimpleRss2Parser;
import ru.melsania.newark.utils.rss2.SimpleRss2ParserCallback;

/**
 * The rules the news jobs rest on: reading a feed, storing its items and paging through them.
 */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
    /**
     * The RSS pubDate pattern: day name, day, month name, year, time and a numeric zone offset.
     */
    private static final String RFC = "EEE, dd MMM yyyy HH:mm:ss Z";
    private TextServer server;
    private String feed;

    @Before
    public void serveFeed() throws Exception {
        // The lambda reads feed at request time, so a test may change feed between two parses on
        // the same server.
        server = new TextServer(address -> feed);
    }

    @After
    public void stopFeed() {
        server.close();
    }

    private String url() {
        return server.url("/feed.xml");
    }

    /**
     * Declares the content and media namespaces, so content:encoded and media:thumbnail inside
     * items can be read.
     */
    private static String rss(String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>t</title>" + items + "</channel></rss>";
    }

    /**
     * A null date leaves out pubDate entirely, and extra is placed inside the item after it.
     */
    private static String item(String link, String date, String extra) {
        return "<item><title>Новость " + link + "</title><link>http://news/" + link + "</link>"
                + (date == null ? "" : "<pubDate>" + date + "</pubDate>") + extra + "</item>";
    }

    @Test
    public void parserReadsEachTimeFormatAndLeavesAMissingDateNull() {
        feed = rss(item("1", "Wed, 16 Dec 2026 22:00:00 +0300", "<description>&lt;p&gt;a&lt;/p&gt;</description>"
                + "<content:encoded><![CDATA[<b>c</b>]]></content:encoded>") + item("2", null, ""));
        List<RSSItem> items = new SimpleRss2Parser(url(), RFC, null).parse();
        assertEquals(2, items.size());
        // 22:00 at +0300 is 19:00 UTC on 16 Dec 2026, which is the millisecond value checked.
        assertEquals(1797447600000L, items.get(0).getDate().getTime());
        assertEquals("http://news/1", items.get(0).getLink().toString());
        // The entity-escaped description comes back unescaped, and the CDATA content comes back as
        // written.
        assertEquals("<p>a</p>", items.get(0).getDescription());
        assertEquals("<b>c</b>", items.get(0).getContent());
        // An item without pubDate still parses, with a null date.
        assertNull(items.get(1).getDate());

        feed = rss(item("3", "2026-12-16 22:00:00", ""));
        // This pattern has no zone, so the text is read in the default zone, and the expected
        // value is built with Calendar in that same zone.
        RSSItem other = new SimpleRss2Parser(url(), "yyyy-MM-dd HH:mm:ss", null).parse().get(0);
        java.util.Calendar expected = java.util.Calendar.getInstance();
        expected.clear();
        expected.set(2026, java.util.Calendar.DECEMBER, 16, 22, 0, 0);
        assertEquals(expected.getTime(), other.getDate());
    }

    @Test
    public void parserFailureReachesTheCallbackOrTheCaller() {
        // Closing the server first makes every fetch fail.
        server.close();
        final List<Exception> errors = new ArrayList<>();
        SimpleRss2ParserCallback callback = new SimpleRss2ParserCallback() {
            @Override
            public void onError(Exception e) {
                errors.add(e);
            }

            @Override
            public void onFeedParsed(List<RSSItem> data) {
                fail("nothing was parsed");
            }
        };
        // With a callback, the error reaches onError exactly once and parse returns null.
        assertNull(new SimpleRss2Parser(url(), RFC, callback).parse());
        assertEquals(1, errors.size());
        try {
            new SimpleRss2Parser(url(), RFC, null).parse();
            fail("a failure without a callback goes to the caller");
        } catch (RuntimeException expected) {
            // RssHelper's catch takes it and goes on with the next feed.
        }
    }

    private RssHelper helperOnFeed() {
        ConfigClass config = CityMobApp.getSrcConfig();
        // News is an inner class, so it is built on the config instance.
        ConfigClass.News news = config.new News();
        news.rss_url = url();
        news.rss_name = "Тест";
        news.rss_ico = "http://icons/test.png";
        news.rss_time_format = RFC;
        // The config now lists only this feed, so the helper built next reads nothing else.
        config.news = new ArrayList<>(List.of(news));
        return new RssHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedItemsTakeEnclosureThenThumbnailAndADatelessItemEndsTheFeed() {
        String enclosure = "<enclosure url=\"http://pic/e.png\"/>", thumbnail = "<media:thumbnail url=\"http://pic/t.png\"/>";
        // Five items: 1 at 10:00 with both pictures, 2 at 12:00 with a thumbnail, 3 at 11:00 with
        // none, 4 without a date, and 5 at 13:00 with an enclosure.
        feed = rss(item("1", "Wed, 16 Dec 2026 10:00:00 +0300", thumbnail + enclosure)
                + item("2", "Wed, 16 Dec 2026 12:00:00 +0300", thumbnail)
                + item("3", "Wed, 16 Dec 2026 11:00:00 +0300", "")
                + item("4", null, enclosure)
                + item("5", "Wed, 16 Dec 2026 13:00:00 +0300", enclosure));
        List<NewsClass> stored = helperOnFeed().getNewsFromRSS();
        // Item 4 has no date, so neither it nor item 5 after it is stored, leaving three, even
        // though 5 is the newest.
        assertEquals(3, stored.size());
        // Newest first.
        assertEquals("http://news/2", stored.get(0).link);
        // In date order, item 2 (12:00) takes its thumbnail, item 3 (11:00) has no picture and
        // stores an empty string, and item 1 (10:00) has both and keeps the enclosure.
        assertEquals("http://pic/t.png", stored.get(0).enclosure);
        assertEquals("", stored.get(1).enclosure);
        assertEquals("http://pic/e.png", stored.get(2).enclosure);
        assertEquals("http://icons/test.png", stored.get(2).rss_ico);
        // A positive id shows the row was inserted and its database id was set on the returned
        // news.
        assertTrue(stored.get(0).id > 0);
    }

    @Test
    public void aLinkIsStoredOnceAndItsLookupsAreClosed() {
        List<String> leaks = new ArrayList<>();
        CloseGuard.Reporter reporter = CloseGuard.getReporter();
        // CloseGuard reports a resource that is collected without being closed, and this reporter
        // keeps the stack trace of where it was opened.
        CloseGuard.setReporter((message, site) -> leaks.add(Arrays.toString(site.getStackTrace())));
        try {
            feed = rss(item("1", "Wed, 16 Dec 2026 10:00:00 +0300", ""));
            RssHelper helper = helperOnFeed();
            assertEquals(1, helper.getNewsFromRSS().size());
            // The second read finds the link already stored and returns nothing new, while the
            // table still holds one row.
            assertTrue(helper.getNewsFromRSS().isEmpty());
            assertEquals(1, android.database.DatabaseUtils.queryNumEntries(CityMobApp.getDB(), DBHelper.TABLE_NEWS));
            // Two rounds of collection and finalization give CloseGuard's finalizers the chance to
            // report.
            for (int i = 0; i < 2; i++) {
                System.gc();
                System.runFinalization();
            }
            // Only leaks opened inside getNewsFromRSS count, so resources left open elsewhere do
            // not fail this test.
            leaks.removeIf(site -> !site.contains("getNewsFromRSS"));
            assertEquals("cursors left open", 0, leaks.size());
        } finally {
            CloseGuard.setReporter(reporter);
        }
    }

    @Test
    public void pageNHoldsRowsTwentyNToTwentyNPlusNineteenAndAnEmptyPageIsNull() {
        RssHelper helper = helperOnFeed();
        // 45 rows with dates 0, 1000, ..., 44000 ms, so newest-first order runs from n44 down to
        // n0.
        for (int i = 0; i < 45; i++) {
            ContentValues row = new ContentValues();
            row.put(DBHelper.TABLE_NEWS_TITLE, "n" + i);
            row.put(DBHelper.TABLE_NEWS_LINK, "http://news/" + i);
            row.put(DBHelper.TABLE_NEWS_DATE, 1000L * i);
            CityMobApp.getDB().insert(DBHelper.TABLE_NEWS, null, row);
        }
        // Page 0 is n44 to n25, so page 1 runs from n24 to n5, 20 rows. Page 2 holds the last
        // five, n4 to n0, and page 3 has none, which comes back as null rather than an empty list.
        List<NewsClass> second = helper.getNewsFromDB(1);
        assertEquals(20, second.size());
        assertEquals("n24", second.get(0).title);
        assertEquals("n5", second.get(19).title);
        assertEquals(5, helper.getNewsFromDB(2).size());
        assertNull(helper.getNewsFromDB(3));
    }

    @Test
    public void picturesAndFramesLoseTheirFixedSizes() {
        String html = "<p>a</p><img src=\"http://pic/1.png\" width=\"640\" height=\"480\" style=\"float:left\"/>"
                + "<iframe src=\"http://video/1\" width=\"560\" height=\"315\" style=\"border:0\"></iframe>";
        feed = rss(item("1", "Wed, 16 Dec 2026 10:00:00 +0300", "<description><![CDATA[" + html + "]]></description>"
                + "<content:encoded><![CDATA[" + html + "]]></content:encoded>"));
        NewsClass news = helperOnFeed().getNewsFromRSS().get(0);
        // Description and content go through the same clean-up: width, height and the old style
        // are removed, and a fixed centring style is written instead.
        for (String stored : new String[]{news.description, news.content}) {
            assertFalse(stored, stored.contains("width=") || stored.contains("height=") || stored.contains("float") || stored.contains("border"));
            assertTrue(stored, stored.contains("<img src=\"http://pic/1.png\" style=\"display: block; margin: 10px auto; max-width: 350; width:100%;\""));
            assertTrue(stored, stored.contains("<iframe src=\"http://video/1\" style=\"display: block; margin: 10px auto; max-width: 100%;\""));
        }
    }
}
