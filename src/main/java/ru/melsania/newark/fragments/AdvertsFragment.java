/*
 * Shows a refreshable, endlessly scrolling grid of adverts of one type, loaded page by page
 * through an AdvertsManager. Results arrive in getAdvertsListener, which appends them to
 * advertsList, the same list the adapter was given, then notifies the adapter and stops the
 * refresh spinner. Pull-to-refresh and each view creation rebuild the manager and empty the list
 * through rv_init. The search button's dialog swaps in a manager built from a filter URL instead,
 * and the add button opens AdvertsAddActivity.
 */
package ru.melsania.newark.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.AdvertsAddActivity;
import ru.melsania.newark.adapters.AdvertsAdapter;
import ru.melsania.newark.data.AdvertsClass;
import ru.melsania.newark.gialogs.AdvertsFilterDialog;
import ru.melsania.newark.managers.AdvertsManager;
import ru.melsania.newark.utils.EndlessRecyclerOnScrollListener;

public class AdvertsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView rv_adverts;
    private AdvertsManager advertsManager;
    private String advertsType;
    private AdvertsAdapter advertsAdapter;
    private List<AdvertsClass.AdvertsList.Sections> advertsList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab_btn_search, fab_btn_add;
    /**
     * The type travels in the arguments bundle, so it survives the framework recreating the
     * fragment; onCreate reads it back.
     */
    public static AdvertsFragment newInstance(String advertsType) {
        AdvertsFragment fragment = new AdvertsFragment();
        Bundle args = new Bundle();
        args.putString("advertsType", advertsType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives an empty type rather than null; with no arguments at all
            // advertsType stays null.
            this.advertsType = getArguments().getString("advertsType", "");
        }
        //Список объявлений для адаптера
        advertsList = new ArrayList<>();
        //Адаптер
        advertsAdapter = new AdvertsAdapter(getActivity(), advertsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The instance is retained, so onCreate, the list and the adapter live on while this
        // method runs again for each new view.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.adverts_fragment, container, false);

        //Подключение SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.ab_btn_background_select);
        swipeRefreshLayout.setOnRefreshListener(this);
        //Подключение RecycleView
        rv_adverts = (RecyclerView) v.findViewById(R.id.rv_adverts);
        rv_adverts.setHasFixedSize(true);

        //Подключение FloatingActionButton
        fab_btn_search = (FloatingActionButton) v.findViewById(R.id.fab_btn_search);
        fab_btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvertsFilterDialog dialog = new AdvertsFilterDialog();
                dialog.setAdvertsFilterDialogListener(new AdvertsFilterDialog.AdvertsFilterDialogListener() {
                    @Override
                    public void AdvertsFilterDialogResult(String url) {
                        Log.e("URAL56", url);
                        // Replaces the current results with the filtered ones.
                        rv_filter_init(url);
                    }
                });
                dialog.show(getActivity().getFragmentManager(), "advertsFilterDialog");
            }
        });

        fab_btn_add = (FloatingActionButton) v.findViewById(R.id.fab_btn_add);
        fab_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(getActivity(), AdvertsAddActivity.class));
            }
        });
        rv_init();

        return v;
    }

    /*
    * Получение списка объявлений
    * */
    private AdvertsManager.GetAdvertsListener getAdvertsListener = new AdvertsManager.GetAdvertsListener() {
        // This listener is built at field initialisation, before any view exists, but it reads
        // swipeRefreshLayout only when called, so it acts on the latest view's layout.
        @Override
        public void onPreQuery() {
            if (!swipeRefreshLayout.isRefreshing()) {
                // Posting defers the change to the layout's message queue instead of setting it
                // during this callback.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }

        @Override
        public void onPostQuery(AdvertsClass.AdvertsList adverts) {
            // A null result adds nothing but still stops the spinner below; a result with null
            // objects would throw in addAll.
            if (adverts != null) {
                advertsList.addAll(adverts.objects);
                advertsAdapter.notifyDataSetChanged();
            }
            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        }
    };

    /*
    * Инициализация RecycleView
    * */
    private void rv_init() {
        // A fresh manager on every init or refresh, so paging starts over. The old one's load is
        // cancelled so that it adds nothing to the new list.
        if (advertsManager != null) advertsManager.onDestroy();
        advertsManager = new AdvertsManager(getAdvertsListener, advertsType, 1);
        advertsList.clear();
        //Обработчик scroll
        rv_adverts.setOnScrollListener(new EndlessRecyclerOnScrollListener((GridLayoutManager) rv_adverts.getLayoutManager()) {
            // Reads the advertsManager field when it fires, so after a filter search further pages
            // come from the filter manager. The cast above needs the layout to give rv_adverts a
            // GridLayoutManager.
            @Override
            public void onLoadMore() {
                advertsManager.getAdverts();
            }
        });
        // Setting the adapter again makes the view rebind from the cleared list.
        rv_adverts.setAdapter(advertsAdapter);
        advertsManager.getAdverts();
    }

    /*
    * Поиск
    * */
    private void rv_filter_init(String advertsFilter) {
        // Needs an existing manager; rv_init has made one by the time the search button can be
        // pressed, since it runs in onCreateView.
        advertsManager.onDestroy();
        advertsManager = new AdvertsManager(getAdvertsListener, advertsFilter);
        advertsList.clear();
        rv_adverts.setAdapter(advertsAdapter);
        advertsManager.getAdverts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the current manager when the fragment is destroyed for good.
        if (advertsManager != null) advertsManager.onDestroy();
    }

    @Override
    public void onRefresh() {
        rv_init();
    }
}
