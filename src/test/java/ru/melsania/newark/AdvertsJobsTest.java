/*
 * Drives the adverts screens end to end under Robolectric against the local backend, which is
 * started once for the class and reset after each test. Most tests start from openAdverts, which
 * clicks the drawer's Adverts entry and waits for the first 20 cards. advertsList finds the list
 * through the fragment in content_frame, and card binds any position into a fresh holder so cards
 * off screen can be read too.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;
import ru.melsania.newark.activity.AdvertsAddActivity;
import ru.melsania.newark.activity.AdvertsFullActivity;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.activity.PhotoGalleryActivity;
import ru.melsania.newark.fragments.AdvertsFragment;

/**
 * The adverts list, its types submenu and filter, the advert page, its photo gallery and the add page,
 * through the backend stand-in, from the drawer's Adverts entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsJobsTest {
    /**
     * Base of the URLs the WebView pages are expected to load, with view/ and add/ appended to it.
     */
    private static final String API = "http://localhost:8089/adverts/";

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void forgetAddedAdverts() throws Exception {
        // JUnit calls @After methods whether or not the test passed, so the reset also follows a
        // failed test.
        Backend.start().reset();
    }

    /** MainActivity with the Adverts entry chosen and its first page shown. */
    static MainActivity openAdverts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_menu_adverts).performClick();
        // The first page holds 20 adverts; the list is looked up again on each check because the
        // fragment and its view appear only after the click is handled.
        Await.until("the first page of adverts", () -> advertsList(main) != null && advertsList(main).getAdapter().getItemCount() == 20);
        assertEquals("Объявления", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        return main;
    }

    static RecyclerView advertsList(MainActivity main) {
        // Null until AdvertsFragment is in content_frame and has created its view, so callers poll
        // it rather than keep an early null.
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment instanceof AdvertsFragment && ((AdvertsFragment) fragment).getView() != null
                ? (RecyclerView) ((AdvertsFragment) fragment).getView().findViewById(R.id.rv_adverts) : null;
    }

    /** The card the list's adapter makes for this position, laid out or not. */
    @SuppressWarnings("unchecked")
    static View card(RecyclerView list, int position) {
        // A new holder bound directly and never attached to the list, so positions beyond the
        // laid-out rows can be read.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void advertsEntryListsPagesRefreshesAndOpensAnAdvert() {
        MainActivity main = openAdverts();
        RecyclerView list = advertsList(main);
        // Position 0 is laid out after openAdverts, so its attached holder exists; other positions
        // are read through card.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Продам 1-комнатную квартиру", text(first, R.id.adverts_title));
        assertEquals("1-комн., 42 м², 2 этаж, рядом остановка.", text(first, R.id.adverts_description));
        assertEquals("+7 900 100-10-20", text(first, R.id.adverts_phone));
        assertTrue(text(first, R.id.adverts_date).length() > 0);
        // The fourth advert has no phone.
        assertEquals(View.GONE, card(list, 3).findViewById(R.id.ll_adverts_phone).getVisibility());
        // The picture arrives after the text, so it is waited for separately.
        Await.until("the card's picture", () -> ((ImageView) first.findViewById(R.id.adverts_image)).getDrawable() != null);

        // Moving to the last of the 20 rows asks for the next page, which holds 5 adverts: 20 + 5
        // = 25.
        list.scrollToPosition(19);
        Await.until("the second page", () -> list.getAdapter().getItemCount() == 25);
        ((AdvertsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        // A refresh starts again from the first page, so the count falls back from 25 to 20 rather
        // than growing.
        Await.until("the list to start over", () -> list.getAdapter().getItemCount() == 20);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Under Robolectric the click only records the intent, so it is read back instead of a
        // started activity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvertsFullActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("id", 0));
    }

    @Test
    public void drawerTypesSubmenuListsTheAdvertsOfTheTappedType() {
        MainActivity main = openAdverts();
        // The submenu is shown once Adverts is chosen and fills with 4 types, Транспорт at
        // position 1.
        ListView types = (ListView) main.findViewById(R.id.lv_menu_adverts_type);
        assertEquals(View.VISIBLE, types.getVisibility());
        Await.until("the advert types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 4);
        View transport = types.getAdapter().getView(1, null, types);
        assertEquals("Транспорт", text(transport, R.id.tv_adverts_type_name));

        // Tapping a type sets the title at once, then replaces the list with that type's 8
        // adverts, each title starting with one of the words in the pattern.
        types.performItemClick(transport, 1, 1);
        assertEquals("Транспорт", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        Await.until("the transport adverts", () -> advertsList(main) != null && advertsList(main).getAdapter().getItemCount() == 8);
        RecyclerView list = advertsList(main);
        for (int i = 0; i < 8; i++) {
            assertTrue(text(card(list, i), R.id.adverts_title).matches("(Lada|Kia|ГАЗель) .*"));
        }

        // Choosing another drawer entry hides the submenu again.
        main.findViewById(R.id.ll_menu_news).performClick();
        assertEquals(View.GONE, types.getVisibility());
    }

    @Test
    public void filterShowsTheTypesFieldsAndNarrowsTheList() {
        MainActivity main = openAdverts();
        // Waits for the advert types, which the dialog's first spinner shows.
        Await.until("the advert types", () -> MainActivity.advertsType != null);
        main.findViewById(R.id.fab_btn_search).performClick();
        Await.until("the filter dialog", () -> main.getFragmentManager().findFragmentByTag("advertsFilterDialog") != null);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("advertsFilterDialog");
        View form = dialog.getView();
        Spinner types = (Spinner) form.findViewById(R.id.spinner_type1);
        // The city list loads on its own, 3 entries, after the dialog opens.
        Await.until("the cities", () -> ((Spinner) form.findViewById(R.id.spinner_city)).getAdapter().getCount() == 3);
        // Type 0, Недвижимость, is preselected, so its rooms and third-level fields are shown and
        // the transport fields hidden.
        assertEquals("Недвижимость", ((TextView) types.getAdapter().getDropDownView(0, null, types).findViewById(R.id.tv_adverts_type_name)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_rooms).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_type3).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.ll_transport).getVisibility());

        ((Spinner) form.findViewById(R.id.spinner_type3)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_rooms)).setSelection(2);
        Await.until("the choices", () -> true);
        // Third-level position 1 with rooms position 2 narrows the list to 3 adverts, all with the
        // same title.
        form.findViewById(R.id.btn_search).performClick();

        RecyclerView list = advertsList(main);
        Await.until("the filtered list", () -> list.getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals("Сдам 2-комнатную квартиру", text(card(list, i), R.id.adverts_title));
        }
    }

    @Test
    public void searchBeforeTheFilterListsLoadSendsTheSectionAndTheWholePhrase() {
        MainActivity main = openAdverts();
        Await.until("the advert types", () -> MainActivity.advertsType != null);
        // Transport cars, then job résumés with a phrase, before the dialog's city, make and job
        // lists load: type, section and phrase as chosen, then how many adverts match.
        String[][] searches = {{"1", "0", "", "7"}, {"2", "1", "работу: кассир", "1"}};
        for (String[] search : searches) {
            main.findViewById(R.id.fab_btn_search).performClick();
            // Runs the dialog's pending transaction now, so its view can be read without waiting.
            main.getFragmentManager().executePendingTransactions();
            View form = ((DialogFragment) main.getFragmentManager().findFragmentByTag("advertsFilterDialog")).getView();
            ((Spinner) form.findViewById(R.id.spinner_type1)).setSelection(Integer.parseInt(search[0]));
            ((Spinner) form.findViewById(R.id.spinner_type2)).setSelection(Integer.parseInt(search[1]));
            ((TextView) form.findViewById(R.id.et_search)).setText(search[2]);
            form.findViewById(R.id.btn_search).performClick();
            RecyclerView list = advertsList(main);
            // Compares with the row's own count, so the next search starts only after this one's
            // result.
            Await.until("the found adverts", () -> list.getAdapter().getItemCount() == Integer.parseInt(search[3]));
        }
        // The single job match from the last search is the card checked here.
        assertEquals("Ищу работу: кассир", text(card(advertsList(main), 0), R.id.adverts_title));
    }

    @Test
    public void advertPageShowsTheViewPageAndItsCallAndPhotoButtons() {
        // Opened directly with an "id" extra of 3, not through the list.
        AdvertsFullActivity advert = Robolectric.buildActivity(AdvertsFullActivity.class,
                new Intent().putExtra("id", 3)).setup().get();
        WebView web = (WebView) advert.findViewById(R.id.web_view);
        // The URL is set only after the advert is loaded, so it is polled; it is API + "view/?ID="
        // + the id.
        Await.until("the advert", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(API + "view/?ID=3", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, advert.findViewById(R.id.fam).getVisibility());

        // The call button dials the advert's phone as a tel: URI with its spaces and dashes kept.
        advert.findViewById(R.id.fab_btn_call).performClick();
        Intent dial = shadowOf(advert).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 900 100-12-22", dial.getData().toString());

        // The photo button hands all the advert's photo URLs, in order, to the gallery as
        // "photoList".
        advert.findViewById(R.id.fab_btn_photo).performClick();
        Intent gallery = shadowOf(advert).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Arrays.asList("http://localhost:8089/img/advert-3-0.png", "http://localhost:8089/img/advert-3-1.png"),
                gallery.getStringArrayListExtra("photoList"));
    }

    @Test
    public void galleryPagesThroughThePhotosFromTheChosenOne() {
        // Three photos with the third, index 2, chosen.
        ArrayList<String> photos = new ArrayList<>(Arrays.asList(
                "http://localhost:8089/img/advert-3-0.png", "http://localhost:8089/img/advert-3-1.png", "http://localhost:8089/img/advert-3-2.png"));
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
                new Intent().putStringArrayListExtra("photoList", photos).putExtra("photoSelectedId", 2)).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens at photoSelectedId, not at the first photo.
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(gallery.findViewById(R.id.indicator));
        // ViewPager keeps one page on each side by default, so from the last page only pages 1 and
        // 2 exist: 2 children, each with its image loaded.
        Await.until("the photo", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ImageView) pager.getChildAt(i)).getDrawable() == null) return false;
            }
            return pager.getChildCount() == 2;
        });
    }

    @Test
    public void addPageSendsAnAdvertThatTheListThenShows() throws Exception {
        MainActivity main = openAdverts();
        // The add button only records an intent, which is then used to build the add page by hand.
        main.findViewById(R.id.fab_btn_add).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        AdvertsAddActivity page = Robolectric.buildActivity(AdvertsAddActivity.class, add).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(API + "add/", url);

        // Sends the page's form as the WebView would.
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The first POST form's action gives the URL to send to; the whole page is the failure
        // message if none is found.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body is form-encoded by hand with an empty phone; the title is already
            // percent-encoded, so plain ASCII bytes are written.
            out.write("type=job&title=%D0%9D%D1%83%D0%B6%D0%B5%D0%BD+%D1%81%D1%82%D0%BE%D1%80%D0%BE%D0%B6&description=x&price=30000&phone="
                    .getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(200, post.getResponseCode());

        ((AdvertsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        RecyclerView list = advertsList(main);
        // After a refresh the list is again one page of 20, with the newly posted advert first.
        Await.until("the new advert", () -> list.getAdapter().getItemCount() == 20
                && text(card(list, 0), R.id.adverts_title).equals("Нужен сторож"));
    }
}
