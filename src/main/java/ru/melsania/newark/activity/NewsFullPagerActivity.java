/*
 * Pages through every stored news item, opening at the one whose id arrives in the "id" extra.
 * onCreate sets up the toolbar and pager, then hands the launching intent to onNewIntent, which
 * reads the id and starts a NewsManager query. The reply in getNewsListener replaces newsList,
 * attaches the adapter, builds shareIntent for the first page and turns to the selected item. Each
 * page change rebuilds shareIntent, so the share action follows the page on screen.
 */
package ru.melsania.newark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.fragments.NewsFullFragment;
import ru.melsania.newark.managers.NewsManager;

public class NewsFullPagerActivity extends AppCompatActivity {

	private TextView tbTitle;

	private Intent shareIntent;
	private Toolbar toolbar;
	private ViewPager mPager;
	private MenuItem menuShare;

	private NewsManager newsManager;
	private List<NewsClass> newsList;

	/**
	 * The id from the extra, or 0 when it is absent. It is matched against item ids, not
	 * positions.
	 */
	private int selectedId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_full_pager_activity);

		newsList = new ArrayList<>();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_tb_back);
		tbTitle = (TextView) toolbar.findViewById(R.id.tv_title);
		tbTitle.setText(getString(R.string.fragment_title_news));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				initShareIntent(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		onNewIntent(getIntent());
	}

	/**
	 * position indexes newsList and must be within its size. The share item is revealed here if
	 * the menu already exists; if the menu is created later, onCreateOptionsMenu reveals it
	 * instead.
	 */
	private void initShareIntent(int position) {
		shareIntent =
				new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(newsList.get(position).title).toString())
						.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(newsList.get(position).description).toString() + "\r\n" + newsList.get(position).link);

		if (menuShare != null && !menuShare.isVisible()) {
			menuShare.setVisible(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Without extras there is no item to open, so the activity closes.
		if (null != intent.getExtras()) {

			selectedId = intent.getExtras().containsKey("id") ? intent.getExtras().getInt("id") : 0;

			newsManager = new NewsManager(NewsFullPagerActivity.this, getNewsListener, -1);
			newsManager.getNewsFromDB();

		} else {
			finish();
		}
	}

	private NewsManager.GetNewsListener getNewsListener = new NewsManager.GetNewsListener() {
		@Override
		public void onPreQuery() {

		}

		@Override
		public void onPostQuery(List<NewsClass> list) {
			// An empty store comes back as null and leaves the pager without pages.
			newsList = list != null ? list : new ArrayList<NewsClass>();
			mPager.setAdapter(newsFullPagerAdapter);

			// Page 0 gets its share text here, because setCurrentItem below fires onPageSelected
			// only when it moves to another page.
			if (!newsList.isEmpty())
				initShareIntent(0);

			// Linear search by id. If no item matches, the pager stays on the first page.
			for (int i = 0; i < newsList.size(); i++) {
				if (newsList.get(i).id == selectedId) {
					mPager.setCurrentItem(i);
					break;
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_full_pager_activity, menu);
		menuShare = menu.findItem(R.id.action_share);
		if (shareIntent != null) {
			menuShare.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

			case android.R.id.home: {
				finish();
				return true;
			}
			case R.id.action_share: {
				startActivity(Intent.createChooser(shareIntent, "Поделиться:"));
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}

	}

	private FragmentPagerAdapter newsFullPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		@Override
		public Fragment getItem(int i) {
			// Each page gets only the item's id.
			return NewsFullFragment.newInstance(newsList.get(i).id);
		}

		@Override
		public int getCount() {
			return newsList.size();
		}
	};

}
