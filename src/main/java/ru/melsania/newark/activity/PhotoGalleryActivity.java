/*
 * Photo pager. onCreate sets up the toolbar and passes the launching intent to onNewIntent.
 * onNewIntent builds a TouchImageAdapter over the "photoList" string extra, opens at the
 * "photoSelectedId" position and links the circle indicator to the pager. Without extras, or
 * without a photo list, the pager gets no adapter. The toolbar's back arrow closes the activity.
 */
package ru.melsania.newark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.adapters.TouchImageAdapter;

public class PhotoGalleryActivity extends AppCompatActivity {

	private TextView tbTitle;

	private List<String> photoList;
	/**
	 * A page index into photoList, or 0 when the extra is absent.
	 */
	private int photoSelectedId;

	private Toolbar toolbar;
	private PageIndicator photoIndicator;
	private ViewPager viewPager;
	private TouchImageAdapter touchImageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photogallery_activity);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_tb_back);
		tbTitle = (TextView) toolbar.findViewById(R.id.tv_title);
		tbTitle.setText(getString(R.string.fragment_title_photoGallery));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (null != intent.getExtras()) {

			photoSelectedId = intent.getExtras().containsKey("photoSelectedId") ? intent.getExtras().getInt("photoSelectedId") : 0;

			if (intent.getExtras().containsKey("photoList")) {
				photoList = intent.getExtras().getStringArrayList("photoList");

				viewPager = (ViewPager) findViewById(R.id.view_pager);
				touchImageAdapter = new TouchImageAdapter(this, photoList);
				viewPager.setAdapter(touchImageAdapter);
				// Set after the adapter so the index is checked against the loaded list. An index
				// past the end lands on the last page.
				viewPager.setCurrentItem(photoSelectedId);

				photoIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
				// Bound after the pager has its adapter, because the indicator reads the page
				// count from it.
				photoIndicator.setViewPager(viewPager);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

			case android.R.id.home: {
				finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

}
