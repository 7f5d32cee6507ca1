/*
 * Gson model of the app configuration: currency source and flags, the adverts API URL, one entry
 * per RSS feed with its URL, icon, name and time format, and about and weather strings.
 */
package ru.melsania.newark.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConfigClass {
    @SerializedName("currency")
    public Currency currency;
    @SerializedName("adverts")
    public Adverts adverts;
    /**
     * Starts empty, so a config without a news key gives an empty list, not null, because Gson
     * runs the default constructor.
     */
    @SerializedName("news")
    public List<News> news = new ArrayList<News>();
    @SerializedName("about")
    public String about;
    @SerializedName("weather")
    public String weather;

    public class Currency {
        @SerializedName("source")
        public String source;
        @SerializedName("flags")
        public String flags;
    }

    public class Adverts {
        @SerializedName("api_url")
        public String api_url;
    }

    public class News {
        @SerializedName("rss_url")
        public String rss_url;
        @SerializedName("rss_ico")
        public String rss_ico;
        @SerializedName("rss_name")
        public String rss_name;
        @SerializedName("rss_time_format")
        public String rss_time_format;
    }
}
