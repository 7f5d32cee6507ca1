/*
 * Shows a refreshable, endlessly scrolling grid of news items. A NewsManager fetches them in
 * batches, first when the view is made and again whenever scrolling nears the end. getNewsListener
 * appends each batch to newsList, the list the adapter was built over, and stops the spinner.
 * Pull-to-refresh runs rv_init, which discards the old manager, empties the list and loads again
 * with a new manager.
 */
package ru.melsania.newark.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.adapters.NewsAdapter;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.managers.NewsManager;
import ru.melsania.newark.utils.EndlessRecyclerOnScrollListener;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private RecyclerView rv_news;
    private NewsAdapter newsAdapter;
    private List<NewsClass> newsList;
    private NewsManager newsManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Список новостей для адаптера
        newsList = new ArrayList<NewsClass>();
        //Адаптер
        newsAdapter = new NewsAdapter(getActivity(), newsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Retained: onCreate's list and adapter survive view recreation, and rv_init rebuilds the
        // manager for each new view.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.news_fragment, container, false);

        //Подключение SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.ab_btn_background_select);
        swipeRefreshLayout.setOnRefreshListener(this);
        //Подключение RecycleView
        rv_news = (RecyclerView) v.findViewById(R.id.rv_news);
        rv_news.setHasFixedSize(true);

        rv_init();

        return v;
    }

    /*
    * Получение списка новостей
    * */
    private NewsManager.GetNewsListener getNewsListener = new NewsManager.GetNewsListener() {
        // The listener reads swipeRefreshLayout at call time, so it acts on the latest view. Loads
        // begin only in rv_init, after that field is set.
        @Override
        public void onPreQuery() {
            if (!swipeRefreshLayout.isRefreshing()) {
                // Posted to the layout's queue rather than set within the callback.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }

        @Override
        public void onPostQuery(List<NewsClass> news) {
            // A null list adds nothing but still stops the spinner.
            if (news != null) {
                newsList.addAll(news);
                newsAdapter.notifyDataSetChanged();
            }
            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        }
    };

    /*
    * Инициализация RecycleView
    * */
    private void rv_init() {
        // A new manager on each init or refresh, so loading starts over from the beginning. The
        // old one's load is cancelled so that it adds nothing to the new list.
        if (newsManager != null) newsManager.onDestroy();
        newsManager = new NewsManager(getActivity(), getNewsListener, 0);
        newsList.clear();
        //Обработчик scroll
        rv_news.setOnScrollListener(new EndlessRecyclerOnScrollListener((GridLayoutManager) rv_news.getLayoutManager()) {
            // Reads the newsManager field when it fires, so it uses the manager made by the latest
            // rv_init. The cast above requires a GridLayoutManager on rv_news.
            @Override
            public void onLoadMore() {
                newsManager.getNewsFromDB();
            }
        });
        // Resetting the adapter rebinds the view from the just-cleared list before the first batch
        // arrives.
        rv_news.setAdapter(newsAdapter);
        newsManager.getNewsFromDB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the current manager when the fragment is destroyed for good.
        if (newsManager != null) newsManager.onDestroy();
    }

    @Override
    public void onRefresh() {
        rv_init();
    }
}
