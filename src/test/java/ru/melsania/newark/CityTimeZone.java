package ru.melsania.newark;

import org.junit.rules.ExternalResource;

import java.util.TimeZone;

/**
 * Runs a test in the city's time zone, in which the stand-in's region feed writes its times.
 */
final class CityTimeZone extends ExternalResource {
    private TimeZone zone;

    @Override
    protected void before() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
    }

    @Override
    protected void after() {
        TimeZone.setDefault(zone);
    }
}
