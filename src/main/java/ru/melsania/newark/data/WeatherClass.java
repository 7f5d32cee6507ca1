/*
 * A place's forecast as a list of days, each split into parts with wind, pressure, humidity,
 * temperature and a weather description.
 */
package ru.melsania.newark.data;

import java.util.ArrayList;
import java.util.Date;

public class WeatherClass {
    public String exactname;
    public ArrayList<Day> days = new ArrayList<Day>();
    public static class Day {
        public Date date;
        public ArrayList<Day_part> day_parts = new ArrayList<Day_part>();
        public static class Day_part {
            public String wind_speed;
            public String weather_type;
            public int pressure;
            public int avg;
            public int humidity;
            public String image_v3;
            public int typeid;
            /**
             * Adds a plus only above zero: 5 gives +5, 0 gives 0, -3 gives -3.
             */
            public String avgText(){
                return avg > 0 ? "+" + String.valueOf(avg) : String.valueOf(avg);
            }

            /**
             * Capitalises the first letter; weather_type must be non-null and non-empty, or
             * substring throws.
             */
            public String weatherTypeText(){
                return weather_type.substring(0, 1).toUpperCase() + weather_type.substring(1);
            }
        }
    }
}
