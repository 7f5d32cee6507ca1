/*
 * Downloads an XML weather feed from the address in the app's source config and turns it into a
 * WeatherClass for a listener. getWeather starts a GetWeatherTask. Its onPreExecute calls
 * onPreQuery on the UI thread, and doInBackground fetches and parses the document off that thread.
 * onPostExecute then walks the root's day and day_part elements and hands the result to
 * onPostQuery. onDestroy cancels the task, and a cancelled AsyncTask skips onPostExecute, so the
 * listener then gets no onPostQuery.
 */
package ru.melsania.newark.managers;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.data.WeatherClass;

public class WeatherManager {

    /**
     * Both callbacks run on the UI thread, and onPostQuery always receives a non-null
     * WeatherClass, which is empty when the download or parse failed.
     */
    public interface GetWeatherListener {
        public void onPreQuery();
        public void onPostQuery(WeatherClass weatherClass);
    }

    private GetWeatherTask getWeatherTask;
    private GetWeatherListener getWeatherListener;

    public WeatherManager(GetWeatherListener getWeatherListener) {
        this.getWeatherListener = getWeatherListener;
    }

    /**
     * Each call starts a new task and overwrites the stored reference, so onDestroy cancels only
     * the most recently started one.
     */
    public void getWeather() {
        getWeatherTask = new GetWeatherTask();
        getWeatherTask.execute();
    }

    /**
     * cancel(true) also interrupts the background thread if the request is still running.
     */
    public void onDestroy() {
        if (getWeatherTask != null) {
            getWeatherTask.cancel(true);
        }
    }

    private class GetWeatherTask extends AsyncTask<String, Void, Element> {
        @Override
        protected void onPreExecute() {
            getWeatherListener.onPreQuery();
        }

        @Override
        protected Element doInBackground(String... strings) {
            try {
                // A bad URL, a network error or malformed XML is caught below and turns into a
                // null root.
                URL xmlURL = new URL(CityMobApp.getSrcConfig().weather);
                HttpURLConnection connection = (HttpURLConnection) xmlURL.openConnection();
                // A status other than 200 skips parsing and returns null as well.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Внешние сущности в ответе сервера не загружаем
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {}
                    // Only the root element leaves the background thread; all field extraction
                    // happens later in onPostExecute.
                    return factory
                            .newDocumentBuilder()
                            .parse(connection.getInputStream())
                            .getDocumentElement();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Element root) {
            super.onPostExecute(root);
            WeatherClass weather = new WeatherClass();
            // With a null root the listener still gets a WeatherClass, just without exactname or
            // days.
            if (root != null) {
                weather.exactname = root.getAttribute("exactname");
                // getElementsByTagName matches descendants at any depth, not just direct children.
                NodeList daysList = root.getElementsByTagName("day");
                if (daysList.getLength() > 0) {
                    for (int i = 0; i < daysList.getLength(); i++) {
                        WeatherClass.Day day = new WeatherClass.Day();
                        Element dayElement = (Element)daysList.item(i);

                        try {
                            // The single d accepts a day of month with one or two digits, and a
                            // parse failure is only logged, so the day is kept without a date set
                            // here.
                            day.date = new SimpleDateFormat("yyyy-MM-d").parse(dayElement.getAttribute("date"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        NodeList dayPartsList = dayElement.getElementsByTagName("day_part");
                        if (dayPartsList.getLength() > 0) {
                            for (int k = 0; k < dayPartsList.getLength(); k++) {
                                WeatherClass.Day.Day_part dayPart = new WeatherClass.Day.Day_part();
                                Element dayPartElement = (Element)dayPartsList.item(k);

                                try {
                                    dayPart.typeid = Integer.parseInt(dayPartElement.getAttribute("typeid"));
                                    // Only parts with typeid at most 4 are kept; the others are
                                    // never added.
                                    if (dayPart.typeid <= 4) {
                                        dayPart.avg = Integer.parseInt(
                                                ((Element) dayPartElement.getElementsByTagName("temperature-data").item(0))
                                                        .getElementsByTagName("avg").item(0)
                                                        .getFirstChild()
                                                        .getNodeValue()
                                        );

                                        dayPart.image_v3 = dayPartElement.getElementsByTagName("image-v3").item(0).getFirstChild().getNodeValue();
                                        dayPart.weather_type = dayPartElement.getElementsByTagName("weather_type").item(0).getFirstChild().getNodeValue();
                                        dayPart.wind_speed = dayPartElement.getElementsByTagName("wind_speed").item(0).getFirstChild().getNodeValue();
                                        dayPart.humidity = Integer.parseInt(dayPartElement.getElementsByTagName("humidity").item(0).getFirstChild().getNodeValue());
                                        dayPart.pressure = Integer.parseInt(dayPartElement.getElementsByTagName("pressure").item(0).getFirstChild().getNodeValue());
                                        // add comes last, so a part that is missing a tag (item(0)
                                        // returns null) or has a non-numeric value throws before
                                        // reaching it and is dropped. The day's other parts are
                                        // still read.
                                        day.day_parts.add(dayPart);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A day is added even when none of its parts survived.
                        weather.days.add(day);
                    }
                }
            }
            getWeatherListener.onPostQuery(weather);
        }
    }
}
