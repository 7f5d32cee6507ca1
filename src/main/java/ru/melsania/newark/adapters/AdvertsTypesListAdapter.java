/*
 * Adapts a list of advert types to rows that each show one type's name, recycling row views
 * through a holder kept in the view's tag.
 */
package ru.melsania.newark.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.melsania.newark.R;
import ru.melsania.newark.data.AdvertsClass;

public class AdvertsTypesListAdapter extends ArrayAdapter<AdvertsClass.Type.Sections> {
    private Context context;
    private ArrayList<AdvertsClass.Type.Sections> type;

    public AdvertsTypesListAdapter(Context context, ArrayList<AdvertsClass.Type.Sections> type) {
        super(context, R.layout.main_left_submenu_adverts_type_item, type);
        this.context = context;
        this.type = type;
    }


    @Override
    public int getCount() {
        // Counts the same list that was handed to the superclass, so both see the same elements.
        return this.type.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A row is inflated only when there is no view to recycle. Its holder is stored as the
        // view's tag so later calls skip the findViewById lookup.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.main_left_submenu_adverts_type_item, parent, false);
            holder = new ViewHolder();
            holder.tv_adverts_type_name = (TextView) v.findViewById(R.id.tv_adverts_type_name);
            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        AdvertsClass.Type.Sections adverts_type = type.get(position);

        // A null element leaves the TextView untouched, so a recycled row keeps the name it showed
        // before.
        if (adverts_type != null) {
            holder.tv_adverts_type_name.setText(adverts_type.name);
        }

        return v;
    }

    /**
     * Spinners show their open list with the same rows as the chosen entry.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    private class ViewHolder {
        public TextView tv_adverts_type_name;
    }
}
