/*
 * Loads a weather forecast through WeatherManager and lists its days in a RecyclerView with
 * swipe-to-refresh. The fragment and the adapter share one list, which is cleared before each
 * request. The listener's onPreQuery shows the refresh spinner; onPostQuery appends the days, sets
 * the screen title and hides the spinner.
 */
package ru.melsania.newark.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.adapters.WeatherAdapter;
import ru.melsania.newark.data.WeatherClass;
import ru.melsania.newark.managers.WeatherManager;

public class WeatherFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {

    private WeatherManager weatherManager;
    private ArrayList<WeatherClass.Day> weatherList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv_weather;
    private WeatherAdapter weatherAdapter;

    private WeatherManager.GetWeatherListener getWeatherListener = new WeatherManager.GetWeatherListener() {

        @Override
        public void onPreQuery() {
            if (!swipeRefreshLayout.isRefreshing()) {
                // Posting defers the call until the view is attached; it is skipped when a swipe
                // has already started the spinner.
                swipeRefreshLayout.post(new Runnable() {
                    @Override public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }

        @Override
        public void onPostQuery(WeatherClass weather) {
            // A null result leaves the list empty but still falls through to stop the spinner.
            if (weather != null)
            {
                // Заголовок
                if (weather.exactname != null) {
                    // The title is the fixed prefix followed by the place name from the response.
                    MainActivity.titleChange("г. " + weather.exactname);
                }

                // The adapter holds this same list, so appending and notifying is enough to show
                // the days.
                weatherList.addAll(weather.days);
                weatherAdapter.notifyDataSetChanged();
            }

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Manager, list and adapter are made once per instance, which the retained-instance
        // setting keeps across rotations.
        weatherManager = new WeatherManager(getWeatherListener);

        weatherList = new ArrayList<>();
        weatherAdapter = new WeatherAdapter(getActivity(), weatherList);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.weather_fragment, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.ab_btn_background_select);
        swipeRefreshLayout.setOnRefreshListener(this);

        rv_weather = (RecyclerView) rootView.findViewById(R.id.rv_weather);
        // The RecyclerView's size does not depend on how many days the adapter holds.
        rv_weather.setHasFixedSize(true);
        rv_weather.setAdapter(weatherAdapter);

        // The kept list is cleared first, because onPostQuery appends.
        weatherList.clear();
        weatherManager.getWeather();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (weatherManager != null) {
            // The null check covers a destroy before onCreate finished.
            weatherManager.onDestroy();
        }
    }

    @Override
    public void onRefresh() {
        // Same clear-then-fetch order as onCreateView, so a refresh replaces the days rather than
        // adding to them.
        weatherList.clear();
        weatherManager.getWeather();
    }

}
