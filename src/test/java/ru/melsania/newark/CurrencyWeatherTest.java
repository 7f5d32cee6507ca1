/*
 * Drives MainActivity's currency and weather screens against Backend and checks their rows, a
 * refresh and a rotation. It then checks the currency and weather managers directly against a
 * TextServer whose answers each test writes itself. The screen tests share three steps: open
 * clicks a menu entry and waits for the list, refreshKeeps pulls to refresh, and rotationKeeps
 * recreates the activity. Both of the last two demand the same row count as before. The manager
 * tests first wait for the start's config query and then point the config at their own server.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import backend.Backend;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.adapters.CurrencyAdapter;
import ru.melsania.newark.data.CurrencyClass;
import ru.melsania.newark.data.WeatherClass;
import ru.melsania.newark.managers.CurrencyManager;
import ru.melsania.newark.managers.WeatherManager;

/**
 * The currency rates and the weather through the backend stand-in, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyWeatherTest {

    /**
     * Runs once before any test of the class, because the screen tests need Backend to answer.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Clicks the menu entry, then idles the main looper until the list view exists and its adapter
     * holds exactly rows items. A count that never matches fails when Await times out.
     */
    private static RecyclerView open(MainActivity main, int entry, int list, int rows) {
        main.findViewById(entry).performClick();
        Await.until("the screen's rows", () -> main.findViewById(list) != null
                && ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount() == rows);
        return (RecyclerView) main.findViewById(list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void refreshKeeps(MainActivity main, RecyclerView list, int rows) {
        // The fragment in content_frame must implement OnRefreshListener, or the cast below
        // throws.
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.refreshContainer);
        // Waits until the spinner stops and rows are back. The count check after it shows that a
        // reload replaces the rows and does not add to them: 6 stays 6, not 12.
        Await.until("the reload", () -> !refresh.isRefreshing() && list.getAdapter().getItemCount() > 0);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** A rotation rebuilds the kept screen's views, which load again and show each row once. */
    private static void rotationKeeps(ActivityController<MainActivity> controller, int list, int rows) {
        // recreate() rebuilds the activity and its views the way a rotation does.
        MainActivity main = controller.recreate().get();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the shared AsyncTask pool has no running or queued task, so the reload's
        // background work is done.
        Await.until("the reload", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // The condition is true at once, so only the idle pass inside until matters: it delivers
        // any result the finished task posted to the main looper.
        Await.until("its answer", () -> true);
        assertEquals(rows, ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount());
    }

    /**
     * Up expects the up icon and the up color, and down expects the down pair. Both the icon's
     * resource id and the diff text color are checked.
     */
    private static void assertDirection(View card, boolean up) {
        assertEquals(up ? R.drawable.ic_currency_up : R.drawable.ic_currency_down,
                shadowOf(((ImageView) card.findViewById(R.id.iv_dynamic)).getDrawable()).getCreatedFromResId());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(up ? R.color.CurrencyDynamicUp : R.color.CurrencyDynamicDown),
                ((TextView) card.findViewById(R.id.tv_diff)).getCurrentTextColor());
    }

    @Test
    public void currencyScreenShowsTheLatestRatesWithTheirChange() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The answer holds six currencies, so the list must reach exactly six rows.
        RecyclerView list = open(main, R.id.ll_menu_currency, R.id.rv_currency, 6);
        assertEquals("Курсы валют", text(main.findViewById(R.id.toolbar), R.id.tv_title));

        View usd = AdvertsJobsTest.card(list, 0);
        assertEquals("1 USD", text(usd, R.id.tv_nominal));
        assertEquals("79.94 ₽", text(usd, R.id.tv_value));
        assertEquals("0.39", text(usd, R.id.tv_diff));
        assertDirection(usd, true);
        assertEquals("1 EUR", text(AdvertsJobsTest.card(list, 1), R.id.tv_nominal));
        View aud = AdvertsJobsTest.card(list, 2);
        assertEquals("1 AUD", text(aud, R.id.tv_nominal));
        // AUD went down, yet its diff reads 0.09 with no minus sign. Only the icon and the color
        // tell the direction.
        assertEquals("0.09", text(aud, R.id.tv_diff));
        assertDirection(aud, false);
        // The nominal is shown as given, so JPY reads 100 rather than 1.
        assertEquals("100 JPY", text(AdvertsJobsTest.card(list, 5), R.id.tv_nominal));
        View shown = list.findViewHolderForAdapterPosition(0).itemView;
        // The flag arrives after the row is bound, so the test waits for the image view at
        // position 0 to get a drawable.
        Await.until("the flag", () -> ((ImageView) shown.findViewById(R.id.iv_flag)).getDrawable() != null);

        // Both a pull-to-refresh and a rotation must end with the same six rows.
        refreshKeeps(main, list, 6);
        rotationKeeps(controller, R.id.rv_currency, 6);
    }

    @Test
    public void weatherScreenShowsEachDayWithItsFourParts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = open(main, R.id.ll_menu_weather, R.id.rv_weather, 3);
        assertEquals("г. Светлогорск", text(main.findViewById(R.id.toolbar), R.id.tv_title));

        View first = AdvertsJobsTest.card(list, 0);
        assertTrue(text(first, R.id.tv_date).contains("17"));
        TableLayout parts = (TableLayout) first.findViewById(R.id.tl_weather);
        // Each day card holds one table row per day part, four here, with morning first and night
        // last.
        assertEquals(4, parts.getChildCount());
        View morning = parts.getChildAt(0);
        assertEquals("Утро", text(morning, R.id.tv_day_type));
        // A negative temperature keeps its minus sign, and a positive one gets a plus, as the +1
        // in card 2 below shows.
        assertEquals("-6", text(morning, R.id.tv_day_temperature));
        assertEquals("Облачно с прояснениями", text(morning, R.id.tv_day_weather_type));
        // The pressure and humidity lines end with a comma and the wind line does not.
        assertEquals("Давление: 748мм рт.ст.,", text(morning, R.id.tv_day_summ1));
        assertEquals("Влажность: 84%,", text(morning, R.id.tv_day_summ2));
        assertEquals("Ветер: 3.1м/с", text(morning, R.id.tv_day_summ3));
        assertEquals("Ночь", text(parts.getChildAt(3), R.id.tv_day_type));
        assertEquals("+1", text(((TableLayout) AdvertsJobsTest.card(list, 2).findViewById(R.id.tl_weather)).getChildAt(1), R.id.tv_day_temperature));

        refreshKeeps(main, list, 3);
        rotationKeeps(controller, R.id.rv_weather, 3);
    }

    /**
     * Builds a ValCurs XML answer from triples of numeric code, letter code and value, each with
     * nominal 1 and an ID taken from the loop index (R0, R3, R6). For example, valCurs(d, "840",
     * "USD", "80,5000") gives one Valute with CharCode USD and Value 80,5000.
     */
    private static String valCurs(String date, String... valutes) {
        StringBuilder xml = new StringBuilder("<ValCurs Date=\"" + date + "\">");
        for (int i = 0; i < valutes.length; i += 3) {
            xml.append("<Valute ID=\"R").append(i).append("\"><NumCode>").append(valutes[i]).append("</NumCode><CharCode>").append(valutes[i + 1])
                    .append("</CharCode><Nominal>1</Nominal><Name>n</Name><Value>").append(valutes[i + 2]).append("</Value></Valute>");
        }
        return xml.append("</ValCurs>").toString();
    }

    @Test
    public void currencyChangeItsDirectionAndUsdAndEurFirst() throws Exception {
        // Without this wait, the start's config answer could arrive after the source is set below
        // and replace it.
        Await.config();
        List<String> asked = new ArrayList<>();
        String today = valCurs("05.03.2026", "978", "EUR", "91,2500", "756", "CHF", "88,0000", "840", "USD", "80,5000");
        String yesterday = valCurs("04.03.2026", "840", "USD", "81,0000", "756", "CHF", "88,0000", "978", "EUR", "90,0000");
        // Records each request path. A path carrying date_req gets yesterday's rates and any other
        // gets today's.
        try (TextServer server = new TextServer(address -> {
            asked.add(address);
            return address.contains("date_req") ? yesterday : today;
        })) {
            CityMobApp.getSrcConfig().currency.source = server.url("/rates");
            List<CurrencyClass> result = new ArrayList<>();
            new CurrencyManager(new CurrencyManager.GetCurrencyListener() {
                @Override
                public void onPreQuery() {
                }

                @Override
                public void onPostQuery(CurrencyClass currency) {
                    result.add(currency);
                }
            }).getCurrency();
            // getCurrency answers through onPostQuery, so the test idles the looper until the
            // listener has added a result.
            Await.until("the rates", () -> !result.isEmpty());
            // The second request asks for the day before the date in today's answer: 05.03.2026
            // gives date_req=04.03.2026.
            assertEquals("/rates?date_req=04.03.2026", asked.get(1));

            ArrayList<CurrencyClass.Valute> valutes = result.get(0).currencies;
            // Today lists EUR, CHF, USD, yet USD and EUR come first and CHF follows.
            assertEquals("USD", valutes.get(0).charCode);
            assertEquals("EUR", valutes.get(1).charCode);
            assertEquals("CHF", valutes.get(2).charCode);
            // A value of 80,5000 with a decimal comma reads as 80.5. The diff is today minus
            // yesterday: 80.5 - 81 = -0.5 for USD and 91.25 - 90 = 1.25 for EUR.
            assertEquals(80.5f, valutes.get(0).value, 0.0001f);
            assertEquals(-0.5f, valutes.get(0).diff, 0.0001f);
            assertEquals(1.25f, valutes.get(1).diff, 0.0001f);

            // A detached RecyclerView with a layout manager is enough as the parent for inflating
            // and binding rows outside a screen.
            RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
            parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
            CurrencyAdapter adapter = new CurrencyAdapter(RuntimeEnvironment.getApplication(), valutes);
            // USD fell, EUR rose, and CHF stayed at 88 on both days.
            boolean[] up = {false, true, false};
            for (int i = 0; i < 3; i++) {
                CurrencyAdapter.CurrencyViewHolder holder = adapter.createViewHolder(parent, 0);
                adapter.bindViewHolder(holder, i);
                // No change counts as down.
                assertDirection(holder.itemView, up[i]);
            }
        }
    }

    @Test
    public void anUnreadableDayPartIsDroppedAndTheRestOfTheDayStays() throws Exception {
        Await.config();
        // Each part takes a typeid and an avg temperature, and every other field is the same valid
        // weather.
        String part = "<day_part typeid=\"%d\"><temperature-data><avg>%s</avg></temperature-data><image-v3>i</image-v3>"
                + "<weather_type>ясно</weather_type><wind_speed>1</wind_speed><humidity>50</humidity><pressure>750</pressure></day_part>";
        // Day one has parts 1, 2, 3 and 5, with part 2's avg not a number. Day two has only part
        // 4.
        String xml = "<forecast exactname=\"Город\"><day date=\"2026-3-5\">" + String.format(part, 1, "2") + String.format(part, 2, "нет")
                + String.format(part, 3, "-1") + String.format(part, 5, "0") + "</day><day date=\"2026-3-6\">" + String.format(part, 4, "0") + "</day></forecast>";
        try (TextServer server = new TextServer(address -> xml)) {
            CityMobApp.getSrcConfig().weather = server.url("/weather.xml");
            List<WeatherClass> result = new ArrayList<>();
            new WeatherManager(new WeatherManager.GetWeatherListener() {
                @Override
                public void onPreQuery() {
                }

                @Override
                public void onPostQuery(WeatherClass weather) {
                    result.add(weather);
                }
            }).getWeather();
            Await.until("the forecast", () -> !result.isEmpty());
            WeatherClass weather = result.get(0);
            assertEquals(2, weather.days.size());
            List<WeatherClass.Day.Day_part> parts = weather.days.get(0).day_parts;
            // Part 2 is dropped for its unreadable avg and part 5 is absent too, so day one keeps
            // typeids 1 and 3, while day two keeps its one part.
            assertEquals(2, parts.size());
            assertEquals(1, parts.get(0).typeid);
            assertEquals(3, parts.get(1).typeid);
            assertEquals(-1, parts.get(1).avg);
            assertEquals(1, weather.days.get(1).day_parts.size());
        }
    }
}
