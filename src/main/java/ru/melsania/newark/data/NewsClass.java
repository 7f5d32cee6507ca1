/*
 * Plain holder for one news item, with its feed's icon and name and a Bitmap image.
 */
package ru.melsania.newark.data;

import android.graphics.Bitmap;

public class NewsClass {
    public Long date;
    public String title;
    public String description;
    public String enclosure;
    public String content;
    public Bitmap bitmap;
    public String link;
    public int id;
    public String rss_ico;
    public String rss_name;
}
