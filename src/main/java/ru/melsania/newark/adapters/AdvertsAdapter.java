/*
 * Feeds a RecyclerView with advert cards, one card per element of the given list. The constructor
 * sets up one shared image loader, one set of display options and one relative-time formatter.
 * onCreateViewHolder inflates a card, and its holder caches the child views. onBindViewHolder
 * fills those views from the element at the given position. Tapping a card opens
 * AdvertsFullActivity with the advert's id as the "id" extra.
 */
package ru.melsania.newark.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.AdvertsFullActivity;
import ru.melsania.newark.data.AdvertsClass;

public class AdvertsAdapter extends RecyclerView.Adapter<AdvertsAdapter.AdvertsViewHolder> {
    /**
     * The list is held by reference, not copied, so changes the caller makes show up on the next
     * count or bind. Bind also writes a placeholder photo path back into elements that have none.
     */
    private List<AdvertsClass.AdvertsList.Sections> advertsList;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private PrettyTime prettyTime;

    public AdvertsAdapter(Context context, List<AdvertsClass.AdvertsList.Sections> advertsList) {
        this.context = context;
        this.advertsList = advertsList;
        imageLoader = ImageLoader.getInstance();
        // EXACTLY scales the decoded image to the target view. resetViewBeforeLoading clears a
        // recycled ImageView before the new load, so it does not briefly show the previous
        // advert's picture. Results are cached in memory and on disk.
        displayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        prettyTime = new PrettyTime();
    }

    @Override
    public AdvertsViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adverts_cardview, viewGroup, false);
        return new AdvertsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdvertsViewHolder advertsViewHolder, final int position) {
        // fall back to the bundled placeholder image
        if (advertsList.get(position).photo == null || advertsList.get(position).photo.length() == 0)
            advertsList.get(position).photo = "drawable://" + R.drawable.default_bg;
        imageLoader.displayImage(advertsList.get(position).photo, new ImageViewAware(advertsViewHolder.vImage, false), displayImageOptions);
        // Title and description are parsed as HTML, so markup in them is rendered as styled text
        // rather than shown as tags.
        advertsViewHolder.vTitle.setText(Html.fromHtml(advertsList.get(position).title));
        advertsViewHolder.vDescription.setText(Html.fromHtml(advertsList.get(position).description));
        // Both branches set the visibility on every bind, because a recycled holder may still
        // carry the phone row state of the advert it showed before.
        if (advertsList.get(position).phone != null && advertsList.get(position).phone.length() > 0) {
            advertsViewHolder.vLLPhone.setVisibility(View.VISIBLE);
            advertsViewHolder.vPhone.setText(advertsList.get(position).phone);
        } else
            advertsViewHolder.vLLPhone.setVisibility(View.GONE);

        // PrettyTime phrases the date relative to the current time, such as "2 hours ago".
        advertsViewHolder.vDate.setText(prettyTime.format(advertsList.get(position).getDate()));

        advertsViewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position was captured when the card was bound, and the element is read from the
                // list again only when the tap happens.
                context.startActivity(new Intent().putExtra("id", advertsList.get(position).id).setClass(context, AdvertsFullActivity.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return advertsList.size();
    }

    public static class AdvertsViewHolder extends RecyclerView.ViewHolder {
        protected ImageView vImage;
        protected TextView vTitle;
        protected TextView vDescription;
        protected LinearLayout vLLPhone;
        protected TextView vPhone;
        protected TextView vDate;
        protected View view;

        /**
         * Child views are looked up once here, so binds do no findViewById calls. The root is kept
         * so the whole card can take the tap listener.
         */
        public AdvertsViewHolder(View v) {
            super(v);
            vImage = (ImageView) v.findViewById(R.id.adverts_image);
            vTitle = (TextView) v.findViewById(R.id.adverts_title);
            vDescription = (TextView) v.findViewById(R.id.adverts_description);
            vLLPhone = (LinearLayout) v.findViewById(R.id.ll_adverts_phone);
            vPhone = (TextView) v.findViewById(R.id.adverts_phone);
            vDate = (TextView) v.findViewById(R.id.adverts_date);

            view = v;
        }

        public View getView() {
            return view;
        }
    }
}
