/*
 * Checks a first start under Robolectric: the config comes from the assets, the launcher intent
 * names the splash screen, the splash screen starts MainActivity and finishes, and MainActivity
 * opens on the news screen. Each activity is built from the intent the one before it produced, so
 * the test follows the chain the system would take.
 */
package ru.melsania.newark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.activity.SplashScreenActivity;
import ru.melsania.newark.fragments.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesMainActivityWithNewsAndAssetConfig() {
        CityMobApp app = (CityMobApp) RuntimeEnvironment.getApplication();
        // Nothing was saved by an earlier run, so the start reads the config from the assets.
        assertEquals("Новости, объявления, курсы валют и погода города.", CityMobApp.getSrcConfig().about);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the splash screen through create, start and resume, and its shadow then
        // holds the intent it started.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Новости", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        // The news title and a NewsFragment in content_frame show that news is the screen shown
        // first.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
    }
}
