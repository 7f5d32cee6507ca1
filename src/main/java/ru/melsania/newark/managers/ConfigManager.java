/*
 * Supplies the app's configuration as JSON in two ways. It reads a raw string from the bundled
 * config.json asset, or it parses a ConfigClass with Gson from a URL held in a string resource.
 * The remote fetch runs in an AsyncTask that calls the listener on the UI thread before the
 * request and again with the result, or with null on any failure.
 */
package ru.melsania.newark.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.melsania.newark.R;
import ru.melsania.newark.data.ConfigClass;

public class ConfigManager
{
    private Context context;
    private GetConfigListener getConfigListener;
    private GetConfigTask getConfigTask;

    public interface GetConfigListener
    {
        public void onPreQuery();
        public void onPostQuery(ConfigClass config);
    }

    public ConfigManager(Context context, GetConfigListener getConfigListener)
    {
        this.context = context;
        this.getConfigListener = getConfigListener;
    }

    /**
     * Suited only to getConfigStringFromAssets: without a listener, getConfig fails in
     * onPreExecute.
     */
    public ConfigManager(Context context)
    {
        this.context = context;
    }

    public void getConfig() {
        getConfigTask = new GetConfigTask();
        getConfigTask.execute();
    }

    public String getConfigStringFromAssets()
    {
        String configString = null;
        try
        {
            configString = StreamToString(context.getAssets().open("config.json"));
        }
        catch (Exception e)
        {

        }
        // Null when the asset is missing or unreadable.
        return configString;
    }

    private class GetConfigTask extends AsyncTask<String,String ,ConfigClass>
    {
        @Override
        protected void onPreExecute()
        {
            getConfigListener.onPreQuery();
        }

        @Override
        protected ConfigClass doInBackground(String... string)
        {
            ConfigClass config = null;
            try
            {
                URL url = new URL(context.getString(R.string.app_json_config_url));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // A non-200 status or any exception leaves config null, and that is what the
                // listener receives.
                config = c.getResponseCode() == HttpURLConnection.HTTP_OK ? new Gson().fromJson(StreamToString(c.getInputStream()), ConfigClass.class) : null;
            }
            catch (Exception e)
            {

            }
            return config;
        }

        @Override
        protected void onPostExecute(ConfigClass result)
        {
            super.onPostExecute(result);
            getConfigListener.onPostQuery(result);
        }
    }

    public void onDestroy() {
        // A cancelled task skips onPostExecute, so the listener gets no onPostQuery after this.
        if (getConfigTask != null) getConfigTask.cancel(true);
    }

    private String StreamToString(InputStream is)
    {
        // Same line-joining reader as the adverts manager: newlines are dropped, and the result is
        // null if reading fails.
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
