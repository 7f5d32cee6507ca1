package ru.melsania.newark;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.melsania.newark.activity.AdvertsAddActivity;
import ru.melsania.newark.activity.AdvertsFullActivity;
import ru.melsania.newark.activity.LockScreenActivity;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.activity.PhotoGalleryActivity;
import ru.melsania.newark.activity.SettingsActivity;
import ru.melsania.newark.data.AdvertsClass;
import ru.melsania.newark.fragments.AdvertsFragment;
import ru.melsania.newark.fragments.CurrencyFragment;
import ru.melsania.newark.fragments.NewsFullFragment;
import ru.melsania.newark.fragments.SettingsFragment;
import ru.melsania.newark.fragments.WeatherFragment;
import ru.melsania.newark.helpers.DBHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen of the manifest, every fragment and the filter dialog open with their resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void everyScreenOpens() {
        ContentValues news = new ContentValues();
        news.put(DBHelper.TABLE_NEWS_TITLE, "Заголовок");
        news.put(DBHelper.TABLE_NEWS_LINK, "http://localhost/1");
        news.put(DBHelper.TABLE_NEWS_DESCRIPTION, "Текст");
        news.put(DBHelper.TABLE_NEWS_CONTENT, "");
        news.put(DBHelper.TABLE_NEWS_ENCLOSURE, "");
        news.put(DBHelper.TABLE_NEWS_DATE, 1L);
        CityMobApp.getDB().insert(DBHelper.TABLE_NEWS, null, news);
        open(NewsFullPagerActivity.class, new Intent().putExtra("id", 1));
        open(PhotoGalleryActivity.class, new Intent().putStringArrayListExtra("photoList", new ArrayList<>(Arrays.asList("drawable://2130837595"))));
        open(AdvertsAddActivity.class, new Intent());
        assertNotNull(open(AdvertsFullActivity.class, new Intent().putExtra("id", 1)).findViewById(R.id.fam));
        open(LockScreenActivity.class, new Intent());
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);

        MainActivity main = open(MainActivity.class, new Intent());
        for (Fragment fragment : new Fragment[]{new SettingsFragment(), NewsFullFragment.newInstance(1),
                new CurrencyFragment(), new WeatherFragment(), new AdvertsFragment()}) {
            main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
        }

        MainActivity.advertsType = new ArrayList<>(Arrays.asList(new AdvertsClass.Type.Sections(1, "realty", "Недвижимость")));
        main.findViewById(R.id.fab_btn_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("advertsFilterDialog"));
    }
}
