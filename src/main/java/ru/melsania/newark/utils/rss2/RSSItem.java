package ru.melsania.newark.utils.rss2;

import android.net.Uri;

import java.util.Date;

/**
 * One item of an RSS 2.0 feed, as SimpleRss2Parser reads it. Every field stays null when the item
 * does not have it.
 */
public class RSSItem
{
    private String title;
    private Uri link;
    private String description;
    private String content;
    private String enclosure;
    private String mediaThumbnail;
    private Date date;

    public String getTitle() { return title; }
    public void setTitle( final String title ) { this.title = title; }

    public Uri getLink() { return link; }
    public void setLink( final Uri link ) { this.link = link; }

    public String getDescription() { return description; }
    public void setDescription( final String description ) { this.description = description; }

    /**
     * The item's content:encoded text.
     */
    public String getContent() { return content; }
    public void setContent( final String content ) { this.content = content; }

    /**
     * The url of the item's enclosure.
     */
    public String getEnclosure() { return enclosure; }
    public void setEnclosure( final String enclosure ) { this.enclosure = enclosure; }

    /**
     * The url of the item's media:thumbnail.
     */
    public String getMediaThumbnail() { return mediaThumbnail; }
    public void setMediaThumbnail( final String mediaThumbnail ) { this.mediaThumbnail = mediaThumbnail; }

    /**
     * The pubDate, or null when the item has none or it does not match the feed's time format.
     */
    public Date getDate() { return date; }
    public void setDate( final Date date ) { this.date = date; }
}
