/*
 * Backs a ViewPager with one full-size ImageView per photo URL in the list. Pages are built on
 * demand in instantiateItem, and the ImageView itself is the page key, which isViewFromObject
 * compares by identity and destroyItem removes again.
 */
package ru.melsania.newark.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One page for each photo URL, each loaded into its own ImageView through ImageLoader.
 */
public class TouchImageAdapter extends PagerAdapter {
    private Context context;
    private List<String> photoList;

    public TouchImageAdapter(Context context, List<String> photoList) {
        this.context = context;
        this.photoList = photoList;
    }

    @Override
    public int getCount() {
        // The list is read live, so a caller that changes it must call notifyDataSetChanged for
        // the pager to notice.
        return photoList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Loading starts again for each page built, so a page the pager rebuilds asks ImageLoader
        // for its URL again.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageLoader.getInstance().displayImage(photoList.get(position), imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
