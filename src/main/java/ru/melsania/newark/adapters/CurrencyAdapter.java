/*
 * Shows currency exchange rates as RecyclerView cards, one per element of the given list. Each
 * bind loads a flag image named after the currency code. It then writes the nominal amount with
 * its code and the value in rubles. Finally it picks an up or down arrow and text color from the
 * sign of the change.
 */
package ru.melsania.newark.adapters;

import android.content.Context;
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

import java.util.ArrayList;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.R;
import ru.melsania.newark.data.CurrencyClass;

public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder> {
    /**
     * Held by reference; the caller's list decides both the count and the content of every card.
     */
    private ArrayList<CurrencyClass.Valute> valuteList;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    public CurrencyAdapter(Context context, ArrayList<CurrencyClass.Valute> valuteList) {
        this.context = context;
        this.valuteList = valuteList;
        imageLoader = ImageLoader.getInstance();
        // These options scale the image to the view and clear a recycled view before loading, so
        // an old flag does not linger. Results are cached in memory and on disk.
        displayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public CurrencyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.currency_cardview, viewGroup, false);
        return new CurrencyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CurrencyViewHolder currencyViewHolder, final int position) {
        CurrencyClass.Valute valute = valuteList.get(position);
        // The flag address is the configured flags prefix followed by the code and ".png", so
        // charCode "USD" gives a name ending in "USD.png".
        imageLoader.displayImage(CityMobApp.getSrcConfig().currency.flags + valute.charCode + ".png", new ImageViewAware(currencyViewHolder.vFlag, false), displayImageOptions);
        // The nominal text is the nominal string, a space and the code, and the value text gets a
        // trailing ruble sign.
        currencyViewHolder.vNominal.setText(valute.getNominalString() + " " + valute.charCode);
        currencyViewHolder.vValue.setText(valute.getValueString() + " ₽");
        // Only a strictly positive diff counts as a rise. A diff of zero or below gets the down
        // arrow and the down color.
        if (valute.diff > 0) {
            currencyViewHolder.vDynamic.setImageResource(R.drawable.ic_currency_up);
            currencyViewHolder.vDiff.setTextColor(context.getResources().getColor(R.color.CurrencyDynamicUp));
        } else {
            currencyViewHolder.vDynamic.setImageResource(R.drawable.ic_currency_down);
            currencyViewHolder.vDiff.setTextColor(context.getResources().getColor(R.color.CurrencyDynamicDown));
        }
        // Icon, color and text are all set on every bind, so a recycled holder keeps nothing from
        // the rate it showed before.
        currencyViewHolder.vDiff.setText(valute.getDiffString());
    }

    @Override
    public int getItemCount() {
        return valuteList.size();
    }

    public static class CurrencyViewHolder extends RecyclerView.ViewHolder {
        protected ImageView vFlag;
        protected TextView vNominal;
        protected TextView vValue;
        protected ImageView vDynamic;
        protected TextView vDiff;

        public CurrencyViewHolder(View v) {
            super(v);
            vFlag = (ImageView) v.findViewById(R.id.iv_flag);
            vNominal = (TextView) v.findViewById(R.id.tv_nominal);
            vValue = (TextView) v.findViewById(R.id.tv_value);
            vDynamic = (ImageView) v.findViewById(R.id.iv_dynamic);
            vDiff = (TextView) v.findViewById(R.id.tv_diff);
        }
    }
}
