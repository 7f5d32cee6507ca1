package ru.melsania.newark.utils.rss2;

import java.util.List;

/**
 * Интерфейс элемента RSS-парсера
 */
public interface FeedParser
{
    /**
     * Runs the parse and returns its result as a list of items, not through a callback.
     */
    List<RSSItem> parse();
}
