/*
 * Contract for objects that duplicate themselves into a fresh or existing target.
 */
package ru.melsania.newark.utils.rss2;

public interface Copyable<T>
{
    T copy();

    void copyTo( final T target );

    T createForCopy();
}
