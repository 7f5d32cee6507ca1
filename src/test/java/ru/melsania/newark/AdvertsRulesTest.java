/*
 * Checks two rules under the adverts screens: the query string AdvertsFilterDialog hands its
 * listener, and how AdvertsManager steps through pages. Filter cases open a fresh dialog each and
 * read the newest string collected in filters. Paging cases use Pages, which records each result
 * and waits for one more per load.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.data.AdvertsClass;
import ru.melsania.newark.gialogs.AdvertsFilterDialog;
import ru.melsania.newark.managers.AdvertsManager;

/**
 * The rules the adverts jobs rest on: the filter's query, and the list's paging.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsRulesTest {
    /**
     * Shared by every dialog a test opens, so a case reads only its newest entry.
     */
    private final List<String> filters = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    private View openFilter(MainActivity main) {
        AdvertsFilterDialog dialog = new AdvertsFilterDialog();
        dialog.setAdvertsFilterDialogListener(filters::add);
        dialog.show(main.getFragmentManager(), "filter");
        // The form is usable only once its three lists have loaded: 3 cities, 4 entries in
        // spinner_transport_marka and 3 in spinner_job_vid.
        Await.until("the dialog and its trees", () -> dialog.getView() != null
                && ((Spinner) dialog.getView().findViewById(R.id.spinner_city)).getCount() == 3
                && ((Spinner) dialog.getView().findViewById(R.id.spinner_transport_marka)).getCount() == 4
                && ((Spinner) dialog.getView().findViewById(R.id.spinner_job_vid)).getCount() == 3);
        return dialog.getView();
    }

    private static void choose(View form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        Await.until("the choice to settle", () -> true);
    }

    private String search(View form) {
        // The string is read at once, so the click must hand it to the listener before returning.
        form.findViewById(R.id.btn_search).performClick();
        return filters.get(filters.size() - 1);
    }

    @Test
    public void filterSendsTheDeepestSectionAndOnlyTheChosenTypesFields() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until("the advert types", () -> MainActivity.advertsType != null);

        // Realty: the third level's section, "all" entries, no rooms and empty price and text add nothing.
        View form = openFilter(main);
        assertEquals("&type=realty&section=111&filter[s_min]=&filter[s_max]=", search(form));

        form = openFilter(main);
        choose(form, R.id.spinner_type1, 1);
        choose(form, R.id.spinner_city, 2);
        // City position 2 gives city_id=2 and spinner_transport_marka position 1 gives marka=1;
        // the empty year_max is still sent.
        choose(form, R.id.spinner_transport_marka, 1);
        ((EditText) form.findViewById(R.id.editText_year_min)).setText("2013");
        // Transport has no third level, so the section sent is the second-level one, 21.
        assertEquals(View.GONE, form.findViewById(R.id.ll_type3).getVisibility());
        assertEquals("&type=transport&section=21&filter[city_id]=2&filter[marka]=1&filter[year_min]=2013&filter[year_max]=", search(form));

        form = openFilter(main);
        choose(form, R.id.spinner_type1, 2);
        choose(form, R.id.spinner_type2, 1);
        choose(form, R.id.spinner_job_vid, 1);
        // spinner_job_prof position 2 under spinner_job_vid position 1 gives job_spec=12; the
        // empty price_max is left out, and the phrase goes last as q, percent-encoded.
        choose(form, R.id.spinner_job_prof, 2);
        ((EditText) form.findViewById(R.id.editText_price_min)).setText("30000");
        ((EditText) form.findViewById(R.id.et_search)).setText("касс");
        assertEquals("&type=job&section=32&filter[job_category]=1&filter[job_spec]=12&filter[price_min]=30000&q=%D0%BA%D0%B0%D1%81%D1%81", search(form));
    }

    private static class Pages implements AdvertsManager.GetAdvertsListener {
        /**
         * One entry per finished load, null for a failed one.
         */
        final List<AdvertsClass.AdvertsList> results = new ArrayList<>();

        @Override
        public void onPreQuery() {
        }

        @Override
        public void onPostQuery(AdvertsClass.AdvertsList list) {
            results.add(list);
        }

        AdvertsClass.AdvertsList next(AdvertsManager manager) {
            int count = results.size();
            // The count is taken first so the wait can tell this load's result from earlier ones;
            // index count is the new entry.
            manager.getAdverts();
            Await.until("the page", () -> results.size() > count);
            return results.get(count);
        }
    }

    @Test
    public void listPageAdvancesOnlyAfterASuccessfulLoad() throws Exception {
        Pages pages = new Pages();
        AdvertsManager manager = new AdvertsManager(pages, "realty", 1);
        Await.config();
        String api = CityMobApp.getSrcConfig().adverts.api_url;
        // Binding port 0 takes a free port and closing it at once leaves a port nothing listens
        // on, so the next load's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            CityMobApp.getSrcConfig().adverts.api_url = "http://localhost:" + closed.getLocalPort() + "/adverts/";
        }
        // The failed load yields null and must not move the page on.
        assertNull(pages.next(manager));
        CityMobApp.getSrcConfig().adverts.api_url = api;
        // With the real URL back, the first page still comes next with 10 adverts, and the page
        // after it is empty.
        assertEquals(10, pages.next(manager).objects.size());
        assertEquals(0, pages.next(manager).objects.size());
    }

    @Test
    public void filterIsUsedForOneLoadOnly() {
        Pages pages = new Pages();
        AdvertsManager manager = new AdvertsManager(pages, "&type=job");
        // The filtered first load finds 6 job adverts.
        assertEquals(6, pages.next(manager).objects.size());
        // The next load is the unfiltered list from its page 0, which holds nothing.
        assertEquals(0, pages.next(manager).objects.size());
    }
}
