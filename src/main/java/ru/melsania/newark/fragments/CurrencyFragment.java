/*
 * Shows a refreshable list of exchange rates. One CurrencyManager, made once in onCreate, serves
 * every load. getCurrencyListener appends the rates it gets to valuteList, the list the adapter
 * was built over, then notifies the adapter and stops the spinner. Each new view and each
 * pull-to-refresh empties the list before asking for rates again.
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
import ru.melsania.newark.adapters.CurrencyAdapter;
import ru.melsania.newark.data.CurrencyClass;
import ru.melsania.newark.managers.CurrencyManager;

public class CurrencyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView rv_currency;
    private CurrencyManager currencyManager;
    private CurrencyAdapter currencyAdapter;
    private ArrayList<CurrencyClass.Valute> valuteList;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before any view exists; its first load starts only in onCreateView, after
        // swipeRefreshLayout is set, because the listener reads that field.
        currencyManager = new CurrencyManager(getCurrencyListener);
        valuteList = new ArrayList<CurrencyClass.Valute>();
        currencyAdapter = new CurrencyAdapter(getActivity(), valuteList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Retained, so the manager and list outlive view recreation while onCreateView runs again.
        setRetainInstance(true);

        View v = inflater.inflate(R.layout.currency_fragment, container, false);

        //Подключение SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.ab_btn_background_select);
        swipeRefreshLayout.setOnRefreshListener(this);
        //Подключение RecycleView
        rv_currency = (RecyclerView) v.findViewById(R.id.rv_currency);
        rv_currency.setHasFixedSize(true);
        // The adapter was built over valuteList, which the listener fills later.
        rv_currency.setAdapter(currencyAdapter);
        // Runs on every view creation. The kept list is cleared first, because onPostQuery appends.
        valuteList.clear();
        currencyManager.getCurrency();
        return v;
    }

    /*
    * Получение списка валют
    * */
    private CurrencyManager.GetCurrencyListener getCurrencyListener = new CurrencyManager.GetCurrencyListener() {
        @Override
        public void onPreQuery() {
            if (!swipeRefreshLayout.isRefreshing()) {
                // Posted to the layout's queue rather than set inside the callback.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }

        @Override
        public void onPostQuery(CurrencyClass currency) {
            // A null result leaves the list as it is but still stops the spinner.
            if (currency != null) {
                valuteList.addAll(currency.currencies);
                currencyAdapter.notifyDataSetChanged();
            }
            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currencyManager != null) currencyManager.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Cleared first because onPostQuery appends. The same manager is reused, unlike the
        // adverts and news fragments, which build a new one.
        valuteList.clear();
        currencyManager.getCurrency();
    }
}
