/*
 * Lists news items as RecyclerView cards with a picture, an optional source icon, the title and a
 * relative date. The adapter keeps the caller's list by reference and binds each card from the
 * element at its position. Tapping a card opens NewsFullPagerActivity with the item's id. Both the
 * picture and the icon go through the shared ImageLoader with one set of display options.
 */
package ru.melsania.newark.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.data.NewsClass;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    /**
     * Not copied: bind writes the placeholder path into elements whose enclosure is empty, so the
     * caller's items change too.
     */
    private List<NewsClass> newsList;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private PrettyTime prettyTime;

    public NewsAdapter(Context context, List<NewsClass> newsList) {
        this.context = context;
        this.newsList = newsList;
        imageLoader = ImageLoader.getInstance();
        displayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        prettyTime = new PrettyTime();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news_cardview, viewGroup, false);
        return new NewsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder newsViewHolder, final int position) {
        // fall back to the bundled placeholder image
        if (newsList.get(position).enclosure == null || newsList.get(position).enclosure.length() == 0)
            newsList.get(position).enclosure = "drawable://" + R.drawable.default_bg;
        imageLoader.displayImage(newsList.get(position).enclosure, new ImageViewAware(newsViewHolder.vImage, false), displayImageOptions);

        // The source icon is loaded and shown only when rss_ico is non-empty. Otherwise it is
        // GONE. Both branches run on every bind because holders are recycled.
        if (newsList.get(position).rss_ico != null && newsList.get(position).rss_ico.length() > 0) {
            imageLoader.displayImage(newsList.get(position).rss_ico, new ImageViewAware(newsViewHolder.vRssIco, false), displayImageOptions);
            newsViewHolder.vRssIco.setVisibility(View.VISIBLE);
        } else
            newsViewHolder.vRssIco.setVisibility(View.GONE);
        newsViewHolder.vTitle.setText(newsList.get(position).title);
        // date is taken as milliseconds since the epoch, the unit the Date(long) constructor
        // expects, and PrettyTime renders it relative to now.
        newsViewHolder.vDate.setText(prettyTime.format(new Date(newsList.get(position).date)));
        // Each bind sets a new listener that replaces the old one, so a recycled card opens the
        // item at the position it was last bound to.
        newsViewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent().putExtra("id", newsList.get(position).id).setClass(context, NewsFullPagerActivity.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        protected ImageView vImage;
        protected TextView vTitle;
        protected TextView vDate;
        protected ImageView vRssIco;
        protected View view;

        public NewsViewHolder(View v) {
            super(v);
            vImage = (ImageView) v.findViewById(R.id.news_image);
            vTitle = (TextView) v.findViewById(R.id.news_title);
            vDate = (TextView) v.findViewById(R.id.news_date);
            vRssIco = (ImageView) v.findViewById(R.id.news_rss_ico);

            // The root view is kept so onBindViewHolder can attach the tap listener to the whole
            // card.
            view = v;
        }

        public View getView() {
            return view;
        }
    }
}
