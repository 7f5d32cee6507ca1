/*
 * Full-screen activity that shows over the keyguard with today's date, the first stored news item
 * and a row of shortcut buttons. onCreate sets the window flags and hidden navigation, registers a
 * call-state listener and builds the image options, then fills the views. onResume redraws the
 * date, hides navigation again and queries the news again. The query reports back through
 * getNewsListener, which fills the picture and title and builds shareIntent, the field the share
 * button reads. An off-hook call or the unlock button finishes the activity, and onDestroy removes
 * the call listener.
 */
package ru.melsania.newark.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.managers.NewsManager;

public class LockScreenActivity extends Activity {

	private FloatingActionButton fab_btn_action_share, fab_btn_action_internet, fab_btn_action_phone, fab_btn_action_camera,
			fab_btn_action_unlock;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private TextView tv_date, tv_title;
	private ImageView iv_image;

	/**
	 * Built from the first news item in onPostQuery. It stays null until a query returns a
	 * non-empty list, and the share button does nothing while it is null.
	 */
	private Intent shareIntent;
	/**
	 * Kept in a field so onDestroy can unregister the same instance it registered.
	 */
	private StateListener phoneStateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView. onResume applies the same flags again because the system
		// clears hidden navigation once the user touches the screen.
		setDecorView();
		// Lets the window appear above the keyguard and keeps the screen lit while it is up.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.lockscreen_activity);

		phoneStateListener = new StateListener();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		imageLoader = ImageLoader.getInstance();
		// NONE loads images without downscaling, and resetViewBeforeLoading clears the old picture
		// while a new one loads. Results are cached in memory and on disk.
		displayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true).build();

		// The views must be bound before updateNews runs, because the news callback writes to
		// iv_image and tv_title.
		initActionMenu();
		initDate();
		initNews();
	}

	@Override
	protected void onResume() {
		setDecorView();
		initDate();
		updateNews();

		super.onResume();
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Closes the lock screen once a call goes off-hook, so the call screen is not covered. A
	 * ringing call leaves it in place.
	 */
	class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case (TelephonyManager.CALL_STATE_OFFHOOK):
					finish();
					break;
				case (TelephonyManager.CALL_STATE_RINGING):
					break;
			}
		}
	}

	/**
	 * Back is swallowed, so the unlock button or an off-hook call is what ends the screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@SuppressWarnings("deprecation")
	private void setDecorView() {

		// IMMERSIVE exists only from KitKat, so older releases get only the plain hide-navigation
		// flags.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	private void initActionMenu() {

		fab_btn_action_share = (FloatingActionButton) findViewById(R.id.fab_btn_action_share);
		fab_btn_action_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (shareIntent != null) {
					startActivity(Intent.createChooser(shareIntent, "Поделиться:"));
				}
			}
		});

		fab_btn_action_internet = (FloatingActionButton) findViewById(R.id.fab_btn_action_internet);
		fab_btn_action_internet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					// Find the default browser and launch it from its main entry
					ResolveInfo mInfo = getPackageManager().resolveActivity(
							new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com")), 0);

					// The resolved component is relaunched with MAIN and LAUNCHER rather than with
					// the URL. If nothing handles the URL, the null ResolveInfo throws here and
					// the catch below drops it, so the tap has no effect.
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(mInfo.activityInfo.packageName, mInfo.activityInfo.name));

					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					startActivity(intent);

				} catch (Exception e) {

				}
			}
		});

		fab_btn_action_phone = (FloatingActionButton) findViewById(R.id.fab_btn_action_phone);
		fab_btn_action_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					// DIAL with no number opens the dialer empty. A failure to start it is dropped
					// by the catch.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					startActivity(intent);

				} catch (Exception e) {

				}

			}
		});

		fab_btn_action_camera = (FloatingActionButton) findViewById(R.id.fab_btn_action_camera);
		fab_btn_action_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					// Resolves the activity that would take a photo, then starts that component as
					// a launcher entry rather than as a capture request. A null result throws and
					// is dropped by the catch.
					ResolveInfo mInfo = getPackageManager().resolveActivity(
							new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);

					Intent intent = new Intent();
					intent.setComponent(new ComponentName(mInfo.activityInfo.packageName, mInfo.activityInfo.name));

					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					startActivity(intent);

				} catch (Exception e) {

				}

			}
		});

		fab_btn_action_unlock = (FloatingActionButton) findViewById(R.id.fab_btn_action_unlock);
		fab_btn_action_unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// ############ DATE ############

	private void initDate() {
		// Runs again from onResume, so the text shows the current day whenever the screen comes
		// back. The pattern uses the default locale and gives a text shaped like "Thu, 5 March".
		tv_date = (TextView) findViewById(R.id.tv_date);
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE, d MMMM");
		tv_date.setText(dateFormat.format(date));
	}

	// ############ news ############

	private void initNews() {
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_title = (TextView) findViewById(R.id.tv_title);

		updateNews();
	}

	private void updateNews() {
		// Each refresh creates a fresh NewsManager whose reply goes to getNewsListener. Both
		// onCreate and onResume reach here.
		NewsManager newsManager = new NewsManager(this, getNewsListener, 0);
		newsManager.getNewsFromDB();
	}

	private NewsManager.GetNewsListener getNewsListener = new NewsManager.GetNewsListener() {
		@Override
		public void onPreQuery() {

		}

		@Override
		public void onPostQuery(final List<NewsClass> newsList) {

			// A null or empty result leaves the previous picture, title and shareIntent unchanged.
			if (newsList == null || newsList.size() == 0) {
				return;
			}

			if (newsList.get(0).enclosure == null || newsList.get(0).enclosure.length() == 0) {
				newsList.get(0).enclosure = "drawable://" + R.drawable.default_bg;
			}

			imageLoader.displayImage(newsList.get(0).enclosure, new ImageViewAware(iv_image, false), displayImageOptions);

			String title = newsList.get(0).title;
			// Adds a final period unless the title already ends with one. For "Storm warning", the
			// last '.' is at -1 and length-1 is 12, so it becomes "Storm warning."; "Done." stays
			// as it is. An empty title gives -1 on both sides and stays empty.
			tv_title.setText(title.lastIndexOf(".") == title.length() - 1 ? title : title + ".");
			tv_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Passes the item's id so NewsFullPagerActivity can open at that item's page.
					startActivity(
							new Intent().putExtra("id", newsList.get(0).id).setClass(LockScreenActivity.this, NewsFullPagerActivity.class)
					);

				}
			});

			// HTML is stripped from the title and the description. The body is the description,
			// then CRLF, then the link.
			shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,
					Html.fromHtml(newsList.get(0).title).toString())
					.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(newsList.get(0).description).toString() + "\r\n" + newsList.get(0).link);

		}
	};

}
