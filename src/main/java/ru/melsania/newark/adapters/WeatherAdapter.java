/*
 * Shows a weather forecast as RecyclerView cards, one per day. Each bind writes the localized date
 * header, then empties the card's table. It then adds one inflated row per day part, with its time
 * of day, average temperature, weather type, and pressure, humidity and wind figures.
 */
package ru.melsania.newark.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.melsania.newark.R;
import ru.melsania.newark.data.WeatherClass;

public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.WeatherViewHolder> {
    private ArrayList<WeatherClass.Day> weatherList;
    private Context context;

    public WeatherAdapter(Context context, ArrayList<WeatherClass.Day> weatherList) {
        this.context = context;
        // Held by reference; the caller's list supplies both the card count and each day's data.
        this.weatherList = weatherList;
    }

    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_cardview, viewGroup, false);
        return new WeatherViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WeatherViewHolder weatherViewHolder, final int position) {
        // The inflater is fetched from the adapter's context on each bind. It builds the table
        // rows, not the card, which onCreateViewHolder inflates.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WeatherClass.Day day = weatherList.get(position);
        // The pattern gives the full weekday, the day number and the full month name in the device
        // locale, such as "Monday, 5 March" in English. EEEE, not the stand-alone cccc, which
        // java.text's SimpleDateFormat does not know; the weekday reads the same.
        String date = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(day.date);

        weatherViewHolder.vDate.setText(date);
        // Clearing first is needed because holders are recycled. Without it, a reused card would
        // keep the previous day's rows and add the new ones below them.
        weatherViewHolder.vTableLayout.removeAllViews();
        // A day with no parts leaves the table empty, but the loop still needs day_parts to be
        // non-null.
        for (WeatherClass.Day.Day_part day_part : day.day_parts) {
            // typeid indexes the weatherDayType array at typeid - 1, so it must run from 1 to the
            // array length. A typeid of 0 throws ArrayIndexOutOfBoundsException.
            TableRow row = (TableRow) inflater.inflate(R.layout.weather_table_row, null, false).findViewById(R.id.tr_weather);
            ((TextView) row.findViewById(R.id.tv_day_type)).setText(context.getResources().getStringArray(R.array.weatherDayType)[day_part.typeid - 1]);
            ((TextView) row.findViewById(R.id.tv_day_temperature)).setText(day_part.avgText());
            ((TextView) row.findViewById(R.id.tv_day_weather_type)).setText(day_part.weatherTypeText());
            ((TextView) row.findViewById(R.id.tv_day_summ1)).setText(context.getString(R.string.weather_pressure) + ": " + day_part.pressure + context.getString(R.string.weather_pressure_unit) + ",");
            ((TextView) row.findViewById(R.id.tv_day_summ2)).setText(context.getString(R.string.weather_humidity) + ": " + day_part.humidity + context.getString(R.string.weather_humidity_unit) + ",");
            ((TextView) row.findViewById(R.id.tv_day_summ3)).setText(context.getString(R.string.weather_wind) + ": " + day_part.wind_speed + context.getString(R.string.weather_wind_unit));

            // Each row is inflated without a parent and attached here. The summary cells read as
            // label, ": ", value and unit, with a trailing comma after pressure and humidity but
            // none after wind.
            weatherViewHolder.vTableLayout.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return weatherList.size();
    }

    public static class WeatherViewHolder extends RecyclerView.ViewHolder {
        protected TextView vDate;
        protected TableLayout vTableLayout;

        public WeatherViewHolder(View v) {
            super(v);
            vDate = (TextView) v.findViewById(R.id.tv_date);
            vTableLayout = (TableLayout) v.findViewById(R.id.tl_weather);
        }
    }
}
