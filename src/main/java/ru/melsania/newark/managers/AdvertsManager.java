/*
 * Loads advert data from the JSON API named in the source config on background threads and hands
 * each result to a listener on the UI thread. Three task types share one pattern: open the URL,
 * read the body only on HTTP 200, parse it with Gson, and pass null on any failure. The list task
 * keeps a page counter and a one-shot filter across calls. The full-advert and type tasks copy
 * their listener from the matching field when they are created, and onDestroy cancels the most
 * recent task of each kind.
 */
package ru.melsania.newark.managers;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.data.AdvertsClass;

public class AdvertsManager
{
    /**
     * Passed as the task argument to pick the query. The task compares by reference, so these
     * constants themselves must be passed.
     */
    public static final String ADVERTS_LIST = "adverts_list";
    public static final String ADVERTS_LIST_FILTER = "adverts_list_filter";
    private int LIMIT = 20;
    /**
     * Next page to request. It advances only after a list query returns a result, so a failed
     * request is retried with the same page.
     */
    private int page;
    private String advertsType = "";
    private String advertsFilter = "";
    private GetAdvertsListener getAdvertsListener;
    private GetAdvertsFullListener getAdvertsFullListener;
    private GetTypeListener getTypeListener;
    private GetTypeTask getTypeTask;
    private GetAdvertsTask getAdvertsTask;
    private GetAdvertsFullTask getAdvertsFullTask;

    public interface GetTypeListener {
        public void onPreQuery();
        public void onPostQuery(AdvertsClass.Type connectResult);
    }

    public interface GetAdvertsListener {
        public void onPreQuery();
        public void onPostQuery(AdvertsClass.AdvertsList connectResult);
    }

    public interface GetAdvertsFullListener {
        public void onPreQuery();
        public void onPostQuery(AdvertsClass.AdvertsFull connectResult);
    }

    public AdvertsManager()
    {

    }

    public AdvertsManager(GetAdvertsListener getAdvertsListener, String advertsType, int page)
    {
        this.getAdvertsListener = getAdvertsListener;
        // A null type keeps the empty default, which leaves the type parameter out of the query.
        if (advertsType != null) this.advertsType = advertsType;
        this.page = page;
    }

    public AdvertsManager(GetAdvertsListener getAdvertsListener, String advertsFilter)
    {
        this.getAdvertsListener = getAdvertsListener;
        // The filter is appended as-is after "?objects=list", so it must start with "&". It must
        // not be null, since getAdverts calls length() on it. page stays 0 here.
        this.advertsFilter = advertsFilter;
    }

    /**
     * Each type call replaces the listener and the task field, so onDestroy can cancel only the
     * most recent type task. Each task keeps the listener that it was started with.
     */
    public void getAdvertsType(GetTypeListener getTypeListener) {
        this.getTypeListener = getTypeListener;
        getTypeTask = new GetTypeTask();
        getTypeTask.execute("?objects=type_tree");
    }

    public void getCityType(GetTypeListener getTypeListener) {
        this.getTypeListener = getTypeListener;
        getTypeTask = new GetTypeTask();
        getTypeTask.execute("?objects=tree&type=city");
    }

    public void getTransportType(GetTypeListener getTypeListener) {
        this.getTypeListener = getTypeListener;
        getTypeTask = new GetTypeTask();
        getTypeTask.execute("?objects=tree&type=transport");
    }

    public void getJobType(GetTypeListener getTypeListener) {
        this.getTypeListener = getTypeListener;
        getTypeTask = new GetTypeTask();
        getTypeTask.execute("?objects=tree&type=job");
    }


    public void getAdverts() {
        // A non-empty filter takes precedence over paging. The task clears it after one run, so
        // the next call falls back to the paged list. A listener from an argument constructor is
        // required, since onPreExecute calls it.
        getAdvertsTask = new GetAdvertsTask();
        if (advertsFilter.length() > 0) getAdvertsTask.execute(ADVERTS_LIST_FILTER);
        else getAdvertsTask.execute(ADVERTS_LIST);
    }

    public void getAdvertsFull(int id, GetAdvertsFullListener getAdvertsFullListener) {
        // The field must be set before the task is built, because the task copies it in its field
        // initializer.
        this.getAdvertsFullListener = getAdvertsFullListener;
        getAdvertsFullTask = new GetAdvertsFullTask();
        getAdvertsFullTask.execute(id);
    }

    private class GetAdvertsTask extends AsyncTask<String,String ,AdvertsClass.AdvertsList>
    {
        private String flag;
        @Override
        protected void onPreExecute()
        {
            // This task reads the outer listener field at call time instead of copying it at
            // construction.
            getAdvertsListener.onPreQuery();
        }

        @Override
        protected AdvertsClass.AdvertsList doInBackground(String... strings)
        {
            AdvertsClass.AdvertsList advertsList = null;
            flag = strings[0];
            try
            {
                String url_params = "";
                // For type "auto" on page 1 this yields "&type=auto&object_count=20&page=1".
                if (flag == ADVERTS_LIST) url_params = (advertsType.length() > 0 ? "&type=" + advertsType : "") + "&object_count=" + LIMIT + "&page=" + page;
                if (flag == ADVERTS_LIST_FILTER) url_params = advertsFilter;
                URL url = new URL(CityMobApp.getSrcConfig().adverts.api_url + "?objects=list" + url_params);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Any status other than 200, or any exception while opening, reading or parsing,
                // ends in a null result with nothing logged.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    String jsStr = StreamToString(c.getInputStream());
                    advertsList = new Gson().fromJson(jsStr, AdvertsClass.AdvertsList.class);
                }
                else advertsList = null;
            }
            catch (Exception e)
            {

            }
            return advertsList;
        }

        @Override
        protected void onPostExecute(AdvertsClass.AdvertsList result)
        {
            super.onPostExecute(result);
            // Runs on the UI thread, so page and advertsFilter change there and not in the
            // background.
            if (flag == ADVERTS_LIST && result != null) page++;
            if (flag == ADVERTS_LIST_FILTER) advertsFilter = "";
            // A task cancelled by onDestroy skips onPostExecute, so the listener never receives
            // onPostQuery.
            getAdvertsListener.onPostQuery(result);
        }
    }

    private class GetAdvertsFullTask extends AsyncTask<Integer,String ,AdvertsClass.AdvertsFull>
    {
        /**
         * Copied when the task is constructed, so a later getAdvertsFull call with another
         * listener does not redirect this task's result.
         */
        private GetAdvertsFullListener getAdvertsFullListener = AdvertsManager.this.getAdvertsFullListener;

        @Override
        protected void onPreExecute()
        {
            getAdvertsFullListener.onPreQuery();
        }

        @Override
        protected AdvertsClass.AdvertsFull doInBackground(Integer... id)
        {
            AdvertsClass.AdvertsFull advertsFull = null;
            int object_id = id[0];
            try
            {
                // The id goes into the query as object_id; for example, 15 gives
                // "?objects=full&object_id=15".
                URL url = new URL(CityMobApp.getSrcConfig().adverts.api_url + "?objects=full&object_id=" + object_id);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    String jsStr = StreamToString(c.getInputStream());
                    advertsFull = new Gson().fromJson(jsStr, AdvertsClass.AdvertsFull.class);
                }
                else advertsFull = null;
            }
            catch (Exception e)
            {

            }
            return advertsFull;
        }

        @Override
        protected void onPostExecute(AdvertsClass.AdvertsFull result)
        {
            super.onPostExecute(result);
            getAdvertsFullListener.onPostQuery(result);
        }
    }

    private class GetTypeTask extends AsyncTask<String,String ,AdvertsClass.Type>
    {
        /**
         * Copied at construction, so concurrent type queries each report to the listener that
         * started them.
         */
        private GetTypeListener getTypeListener = AdvertsManager.this.getTypeListener;

        @Override
        protected void onPreExecute()
        {
            getTypeListener.onPreQuery();
        }

        @Override
        protected AdvertsClass.Type doInBackground(String... typeParam)
        {
            AdvertsClass.Type type = null;
            try
            {
                // typeParam[0] is the full query string, including the "?", as chosen by the
                // public type methods.
                URL url = new URL(CityMobApp.getSrcConfig().adverts.api_url + typeParam[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                type = c.getResponseCode() == HttpURLConnection.HTTP_OK ? new Gson().fromJson(StreamToString(c.getInputStream()), AdvertsClass.Type.class) : null;
            }
            catch (Exception e)
            {

            }
            return type;
        }

        @Override
        protected void onPostExecute(AdvertsClass.Type result)
        {
            super.onPostExecute(result);
            getTypeListener.onPostQuery(result);
        }
    }

    public void onDestroy() {
        // Only the last task of each kind is referenced, so earlier tasks that are still running
        // are not cancelled.
        if (getTypeTask != null) getTypeTask.cancel(true);
        if (getAdvertsTask != null) getAdvertsTask.cancel(true);
        if (getAdvertsFullTask != null) getAdvertsFullTask.cancel(true);
    }

    private String StreamToString(InputStream is)
    {
        // Reads the body line by line and joins the lines without separators, which is harmless
        // for JSON. Returns null if reading fails, and Gson then parses null to a null result.
        String configString = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            is.close();
            configString = sb.toString();
        }
        catch (Exception e)
        {
        }
        return configString;
    }
}
