/*
 * Runs the start, the news list and the news reader against Backend, with the default time zone
 * set to the city's so printed dates match. The config test checks that a start's query saves the
 * server's config through SettingsManager and that a later onCreate begins from that saved copy.
 * The list test checks paging by 20 and refreshing against the count of rows in the news table.
 * The reader tests open NewsFullPagerActivity from a card or on an empty store, and read each
 * page's WebView through its Robolectric shadow.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.fragments.NewsFragment;
import ru.melsania.newark.fragments.NewsFullFragment;
import ru.melsania.newark.helpers.DBHelper;
import ru.melsania.newark.managers.SettingsManager;

/**
 * The start, the news list and news reading through the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    /**
     * The reader's printed time of 21:30 holds only in the zone this rule sets for each test.
     */
    @Rule
    public final CityTimeZone cityTimeZone = new CityTimeZone();

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void startSavesTheServersConfigAndTheNextStartBeginsFromIt() {
        CityMobApp app = (CityMobApp) RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager(app);
        // The start's config query runs in the background, so the test idles the looper until the
        // saved settings hold the server's text.
        Await.until("the config query", () -> settings.getAppSettings().contains("Ленты: Город, Область"));
        assertEquals("Ленты: Город, Область; объявления, курсы валют и погода.", CityMobApp.getSrcConfig().about);

        // A new start reads the saved copy before its own query answers.
        settings.setAppSettings(settings.getAppSettings().replace("Ленты:", "Сохранено, ленты:"));
        // Calling onCreate again plays a second start on the same saved settings. The changed text
        // shows that the saved copy was read, not the assets.
        app.onCreate();
        assertTrue(CityMobApp.getSrcConfig().about.startsWith("Сохранено, ленты:"));
        assertEquals("http://localhost:8089/rss/city.xml", CityMobApp.getSrcConfig().news.get(0).rss_url);
    }

    private static RecyclerView newsList(MainActivity main) {
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (RecyclerView) news.getView().findViewById(R.id.rv_news);
    }

    /**
     * Counts every row of the news table, whichever page it falls on.
     */
    private static long storedNews() {
        return android.database.DatabaseUtils.queryNumEntries(CityMobApp.getDB(), DBHelper.TABLE_NEWS);
    }

    @Test
    public void newsListPagesAndRefreshesWithoutDuplicates() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = newsList(main);
        // The list shows a page of 20 while all 25 fetched items are stored, so the store holds
        // more than the first page.
        Await.until("the first page", () -> list.getAdapter().getItemCount() == 20);
        assertEquals(25, storedNews());

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 and row 1 come from different feeds, so both feeds are merged into one list.
        assertEquals("Открылся новый каток в центральном парке", ((TextView) first.findViewById(R.id.news_title)).getText().toString());
        assertEquals("Область получит новые автобусы",
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.news_title)).getText().toString());
        Await.until("the picture and the source icon", () -> ((ImageView) first.findViewById(R.id.news_image)).getDrawable() != null
                && ((ImageView) first.findViewById(R.id.news_rss_ico)).getDrawable() != null);

        // Scrolling to position 19, the last row of the first page, makes the list load the next
        // page, which brings the count to 25.
        list.scrollToPosition(19);
        Await.until("the second page", () -> list.getAdapter().getItemCount() == 25);

        NewsFragment fragment = (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Each of two refreshes in a row drops the list back to its first page of 20 while the
        // store stays at 25, so no fetched link is inserted twice.
        for (int pull = 0; pull < 2; pull++) {
            fragment.onRefresh();
            Await.until("the refreshed first page", () -> list.getAdapter().getItemCount() == 20);
        }
        assertEquals(25, storedNews());
    }

    @Test
    public void tappingACardOpensItsNewsToReadSwipeAndShare() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = newsList(main);
        Await.until("the first page", () -> list.getAdapter().getItemCount() == 20);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping row 1 starts the reader, and this intent is handed to it so it opens on that
        // row.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsFullPagerActivity.class.getName(), open.getComponent().getClassName());

        NewsFullPagerActivity reader = Robolectric.buildActivity(NewsFullPagerActivity.class, open).setup().visible().get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        // The reader loads the stored news in the background, so the test waits for the adapter
        // and for the pager to sit on the tapped position 1.
        Await.until("the stored news", () -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
        String html = webViewData(reader, pager, 1);
        assertTrue(html, html.contains("<h1>Область получит новые автобусы</h1>"));
        // Month names follow the default locale, so either language passes.
        assertTrue(html, html.contains("16 декабря 2026 21:30") || html.contains("16 December 2026 21:30"));
        assertTrue(html, html.contains("src='http://localhost:8089/img/news-region-0.png'"));
        assertTrue(html, html.contains("<a href=\"http://localhost:8089/news/region/0\">"));
        assertTrue(html, html.contains("ЧИТАТЬ НА САЙТЕ"));

        // Moves to page 2, whose fragment the share and video checks below read.
        pager.setCurrentItem(2);
        assertTrue(webViewData(reader, pager, 2).contains("Мэрия объявила график вывоза снега"));
        MenuItem shareItem = ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share);
        assertTrue(shareItem.isVisible());
        reader.onOptionsItemSelected(shareItem);
        // The started intent carries the share intent under EXTRA_INTENT. Its subject is the title
        // and its text ends with CRLF and the news link.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Мэрия объявила график вывоза снега", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Мэрия объявила график вывоза снега. Подробности"));
        assertTrue(text, text.endsWith("\r\nhttp://localhost:8089/news/city/1"));

        // A full-screen video takes the window, and the reader comes back when it closes.
        WebChromeClient video = shadowOf(webView(reader, 2)).getWebChromeClient();
        // Showing a custom view takes over the window, so the pager can no longer be found. Hiding
        // it must bring back the very same pager instance and the toolbar.
        video.onShowCustomView(new View(reader), () -> { });
        assertNull(reader.findViewById(R.id.pager));
        video.onHideCustomView();
        assertSame(pager, reader.findViewById(R.id.pager));
        assertNotNull(reader.findViewById(R.id.toolbar));
    }

    @Test
    public void readerOfAnEmptyStoreOpensWithoutPages() {
        // With nothing stored, id 1 matches no news, yet the reader must still open with an
        // adapter of zero pages.
        NewsFullPagerActivity reader = Robolectric.buildActivity(NewsFullPagerActivity.class, new Intent().putExtra("id", 1)).setup().get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        Await.until("the stored news", () -> pager.getAdapter() != null);
        assertEquals(0, pager.getAdapter().getCount());
    }

    private static android.webkit.WebView webView(NewsFullPagerActivity reader, int position) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so a page is
        // found only after the pager has created it.
        NewsFullFragment page = (NewsFullFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        assertNotNull(page);
        return (android.webkit.WebView) page.getView().findViewById(R.id.web_view);
    }

    private static String webViewData(NewsFullPagerActivity reader, ViewPager pager, int position) {
        // Returns the HTML last passed to loadDataWithBaseURL, as the WebView's shadow recorded
        // it.
        return shadowOf(webView(reader, position)).getLastLoadDataWithBaseURL().data;
    }
}
