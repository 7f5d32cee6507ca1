/*
 * Loads news items on a background AsyncTask, either from the RSS feed or one page at a time from
 * the local database through RssHelper, and reports the list to a GetNewsListener. When requested,
 * it also attaches a square, rounded thumbnail to each item. The page counter is shared state:
 * each successful database load advances it, so the next getNewsFromDB call fetches the following
 * page. The one-argument constructor sets no listener and no image loader, so only getNewsById
 * works on an instance built that way.
 */
package ru.melsania.newark.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.helpers.RssHelper;
import ru.melsania.newark.utils.RoundedDrawable;

public class NewsManager {
	private GetNewsTask getNewsTask;
	private GetNewsListener getNewsListener;
	private ImageLoader imageLoader;
    private Context context;
    private RssHelper rssHelper;

    /**
     * Task parameters. doInBackground compares the string it receives against these constants to
     * choose the source.
     */
    private final String FROM_RSS = "from_rss";
    private final String FROM_DB = "from_db";

    /**
     * Once either with-bitmap method sets this, nothing clears it, so later plain loads on the
     * same manager also fetch images.
     */
    private boolean withBitmap = false;
    private int page;

    /**
	 * Callbacks that the caller can use
	 */
	public interface GetNewsListener {
		void onPreQuery();
        void onPostQuery(List<NewsClass> news);
	}

	private class GetNewsTask extends AsyncTask<String, String, List<NewsClass>> {
		private String param;

		@Override
		protected void onPreExecute() {
			getNewsListener.onPreQuery();
		}

		@Override
		protected List<NewsClass> doInBackground(String... sUrl) {
			param = sUrl[0];
            List<NewsClass> news = new ArrayList<>();

            if (param == FROM_RSS)        news = rssHelper.getNewsFromRSS();
            if (param == FROM_DB)         news = rssHelper.getNewsFromDB(page);

            // An empty page comes back as null, with no items to draw.
            if (withBitmap && news != null) {
                for (NewsClass item : news) {
                    try {
                        Bitmap bm = imageLoader.loadImageSync(item.enclosure.length()>0 ? item.enclosure : "drawable://"+R.drawable.default_bg);
                        item.bitmap = scaleImage(bm, 60);
                    } catch (Exception e){}
                }
            }

            return news;
		}

		@Override
		protected void onPostExecute(List<NewsClass> news) {
			super.onPostExecute(news);

            // Only successful database loads advance the page. A null result leaves the counter
            // alone, so the same page is requested again.
            if (news!=null && param == FROM_DB) page++;

            getNewsListener.onPostQuery(news);
		}
	}

    public NewsManager(Context context) {
        this.context = context;
        rssHelper = new RssHelper(context);
    }

    public NewsManager(Context context, GetNewsListener getNewsListener, int startPage) {
		this.context = context;
		this.getNewsListener = getNewsListener;
        rssHelper = new RssHelper(context);

        page = startPage;

		imageLoader = ImageLoader.getInstance();
	}

    public void getNewsWithBitmapFromRSS() {
        withBitmap = true;
        getNewsFromRSS();
    }

    public void getNewsWithBitmapFromDB() {
        withBitmap = true;
        getNewsFromDB();
    }

    public void getNewsFromRSS() {
        getNewsTask = new GetNewsTask();
        getNewsTask.execute(FROM_RSS);
    }

    public void getNewsFromDB() {
        getNewsTask = new GetNewsTask();
        getNewsTask.execute(FROM_DB);
    }

    public NewsClass getNewsById(int id) {
        return rssHelper.getNewsByID(id);
    }


	public void onDestroy() {
		if (getNewsTask!=null) getNewsTask.cancel(true);
	}

    /**
     * Center-crops the source to a square, scales it to boundBoxInDp, and rounds the corners by 5
     * dp. For a 200×100 source, the crop starts at x 50 and is 100×100. At density 2 the box is
     * 128 px, so scale is 1.28 and the result is 128×128 with a 10 px radius.
     */
    private Bitmap scaleImage(Bitmap source, int boundBoxInDp)
    {
        Bitmap squareBitmap = null;
        if (source.getWidth()>=source.getHeight()){
            squareBitmap = Bitmap.createBitmap(
                    source,
                    (source.getWidth() - source.getHeight())/2,
                    0,
                    source.getHeight(),
                    source.getHeight());
        }else{
            squareBitmap = Bitmap.createBitmap(
                    source,
                    0,
                    (source.getHeight() - source.getWidth())/2,
                    source.getWidth(),
                    source.getWidth());
        }


        int width = squareBitmap.getWidth();
        int height = squareBitmap.getHeight();

        // Determine the constrained dimension, which determines both dimensions.
        float scale;
        float widthScale = (float) dpToPx(boundBoxInDp) / width;
        float heightScale = (float) dpToPx(boundBoxInDp) / height;
        // The crop is square, so the two scales are always equal and both branches give the same
        // value.
        if (widthScale <= heightScale) {
            scale = widthScale;
        } else {
            scale = heightScale;
        }

        // Create 2D transformation matrix in software for quality
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Use matrix transformation to create scaled bitmap
        RoundedDrawable roundedDrawable = new RoundedDrawable(Bitmap.createBitmap(squareBitmap,
                0 // starting x
                , 0 // starting y
                , width // x length
                , height // y height
                , matrix // transformation
                , true)); // filter
        roundedDrawable.setCornerRadius(dpToPx(5));
        return roundedDrawable.toBitmap();
    }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel: 5 dp at density 1.5 gives
     * 7.5, which rounds to 8.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }
}
