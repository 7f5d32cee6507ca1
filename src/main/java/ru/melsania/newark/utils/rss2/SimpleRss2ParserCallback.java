package ru.melsania.newark.utils.rss2;

import java.util.List;

/**
 * Абстрактный класс коллбека RSS-парсера с методом ошибки
 */
public abstract class SimpleRss2ParserCallback
{
    /**
     * Метод, обрабатывающий ошибку
     *
     * @param e - Exception
     */
    abstract public void onError( final Exception e );

    /**
     * Метод, возвращающий готовые данные в виде списка новостей
     *
     * @param data - список новостей
     */
    abstract public void onFeedParsed( final List<RSSItem> data );
}
