/*
 * Drawer-based main screen. menuInit binds the five section rows and the advert-types list. A
 * click on a row goes through menuOnClickListener, which moves the highlight and calls
 * menuChanged; menuChanged swaps the fragment in content_frame and sets the toolbar title. The
 * advert types arrive from AdvertsManager and are kept in the static advertsType. Static fields
 * also carry state outside the instance: flagStart marks a started, not yet destroyed instance,
 * and tbTitle lets titleChange run without an activity reference.
 */
package ru.melsania.newark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.melsania.newark.R;
import ru.melsania.newark.adapters.AdvertsTypesListAdapter;
import ru.melsania.newark.data.AdvertsClass;
import ru.melsania.newark.fragments.AdvertsFragment;
import ru.melsania.newark.fragments.CurrencyFragment;
import ru.melsania.newark.fragments.NewsFragment;
import ru.melsania.newark.fragments.SettingsFragment;
import ru.melsania.newark.fragments.WeatherFragment;
import ru.melsania.newark.managers.AdvertsManager;
import ru.melsania.newark.services.LockScreenService;
import ru.melsania.newark.utils.AlarmInit;

/**
 * Hosts the drawer with the news, adverts, currency, weather and settings sections. Every
 * creation also starts LockScreenService.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Set in onStart and cleared in onDestroy. Being static, it is shared by every instance in the
	 * process.
	 */
	public static boolean flagStart = false;
	/**
	 * Null until the types query returns a non-null result. Each success replaces it with a new
	 * list.
	 */
	public static ArrayList<AdvertsClass.Type.Sections> advertsType;

	/**
	 * Static so titleChange works without an instance. It points at the toolbar title of the most
	 * recently created MainActivity.
	 */
	private static TextView tbTitle;

	private LinearLayout ll_menu_news, ll_menu_adverts, ll_menu_currency, ll_menu_weather, ll_menu_settings;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private FrameLayout menu_frame;
	private ListView lv_menu_adverts_type;
	private ActionBarDrawerToggle actionBarDrawerToggle;

	/**
	 * The row currently highlighted. It is null until the first selection.
	 */
	private View menuSelectedView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// Starting a service that is already running only delivers a new start command, so
		// repeated creations do not start a second copy.
		startService(new Intent(MainActivity.this, LockScreenService.class));

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		tbTitle = (TextView) toolbar.findViewById(R.id.tv_title);

		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Both accessibility strings reuse the app name.
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		menu_frame = (FrameLayout) findViewById(R.id.menu_frame);

		// The adverts filter dialog and the drawer's types submenu list these types.
		new AdvertsManager().getAdvertsType(new AdvertsManager.GetTypeListener() {
			@Override
			public void onPreQuery() {
			}

			@Override
			public void onPostQuery(AdvertsClass.Type type) {
				if (type != null) {
					advertsType = new ArrayList<>(type.objects);
					lv_menu_adverts_type.setAdapter(new AdvertsTypesListAdapter(MainActivity.this, advertsType));
				}
			}
		});

		menuInit();
		// Selects news on first creation. menuSelectedView is still null, so the click goes
		// through. A recreated activity keeps the section that its fragment manager restores.
		if (savedInstanceState == null) menuOnClickListener.onClick(ll_menu_news);
	}

	@Override
	public void onStart() {
		super.onStart();

		flagStart = true;

		// Runs on every start, not only on first creation.
		AlarmInit.initOnRun(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		flagStart = false;
	}

	private void menuInit() {

		ll_menu_news = (LinearLayout) menu_frame.findViewById(R.id.ll_menu_news);
		ll_menu_news.setOnClickListener(menuOnClickListener);

		ll_menu_adverts = (LinearLayout) menu_frame.findViewById(R.id.ll_menu_adverts);
		ll_menu_adverts.setOnClickListener(menuOnClickListener);

		lv_menu_adverts_type = (ListView) menu_frame.findViewById(R.id.lv_menu_adverts_type);
		lv_menu_adverts_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a type opens AdvertsFragment filtered to that type and sets the toolbar
				// title to the type's name. The highlighted row and the submenu stay as they are.
				AdvertsClass.Type.Sections type = (AdvertsClass.Type.Sections) parent.getItemAtPosition(position);
				titleChange(type.name);

				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, AdvertsFragment.newInstance(type.type)).commit();
				drawerLayout.closeDrawer(menu_frame);
			}
		});

		ll_menu_currency = (LinearLayout) menu_frame.findViewById(R.id.ll_menu_currency);
		ll_menu_currency.setOnClickListener(menuOnClickListener);

		ll_menu_weather = (LinearLayout) menu_frame.findViewById(R.id.ll_menu_weather);
		ll_menu_weather.setOnClickListener(menuOnClickListener);

		ll_menu_settings = (LinearLayout) menu_frame.findViewById(R.id.ll_menu_settings);
		ll_menu_settings.setOnClickListener(menuOnClickListener);
	}

	/**
	 * The nested onClick in each case keeps the highlight in step. When the row is already
	 * selected it returns at once; otherwise it selects the row and calls menuChanged again.
	 */
	public void menuChanged(int view_id) {

		subMenuVisible(view_id);

		// An id outside the five rows only updates the submenu and closes the drawer.
		switch (view_id) {
			case R.id.ll_menu_news: {
				titleChange(getString(R.string.fragment_title_news));
				menuOnClickListener.onClick(ll_menu_news);

				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new NewsFragment()).commit();
				break;
			}
			case R.id.ll_menu_adverts: {
				titleChange(getString(R.string.fragment_title_adverts));
				menuOnClickListener.onClick(ll_menu_adverts);

				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AdvertsFragment()).commit();
				break;
			}
			case R.id.ll_menu_currency: {
				titleChange(getString(R.string.fragment_title_currency));
				menuOnClickListener.onClick(ll_menu_currency);

				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new CurrencyFragment()).commit();
				break;
			}
			case R.id.ll_menu_weather: {
				titleChange(getString(R.string.fragment_title_weather));
				menuOnClickListener.onClick(ll_menu_weather);

				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new WeatherFragment()).commit();
				break;
			}
			case R.id.ll_menu_settings: {
				titleChange(getString(R.string.fragment_title_settings));
				menuOnClickListener.onClick(ll_menu_settings);

				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
				break;
			}
		}
	}

	public void subMenuVisible(int view_id) {
		// The advert types show only while the adverts section is chosen.
		lv_menu_adverts_type.setVisibility(view_id == R.id.ll_menu_adverts ? View.VISIBLE : View.GONE);

		// Every section change closes the drawer here.
		drawerLayout.closeDrawer(menu_frame);
	}

	public static void titleChange(String title) {
		// An empty string leaves the current title.
		if (title.length() > 0) {
			tbTitle.setText(title);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer icon to the open or closed state after creation.
		actionBarDrawerToggle.syncState();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, and leaves the activity only when the drawer is
		// already closed.
		if (drawerLayout.isDrawerOpen(menu_frame))
			drawerLayout.closeDrawer(menu_frame);
		else
			super.onBackPressed();
	}

	private View.OnClickListener menuOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the row that is already selected does nothing, so the section is not rebuilt
			// on a repeat tap.
			if (v != menuSelectedView) {
				if (menuSelectedView != null) {
					menuSelectedView.setSelected(false);
				}
				if (v != null) {
					v.setSelected(true);
				}
				// Stored before menuChanged runs. menuChanged clicks the same row again, and the
				// check above is what stops that from looping.
				menuSelectedView = v;

				menuChanged(v.getId());
			}
		}
	};

}
