/*
 * Checks that a UTC start stamp parsed by Gson into RideTimeStamp is shown in the default zone.
 * Zone and locale are JVM-wide, so setup saves and replaces them and the After hook puts them
 * back.
 */
package com.veldavel.ozonerider.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

/** The ride times that ride history shows, from the backend's UTC stamps, on a phone in India. */
public class RideTimeStampTest {
    private TimeZone zone;
    private Locale locale;

    @Before
    public void phoneInIndia() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void utcStampShowsAsLocalTime() {
        RideTimeStamp times = new Gson().fromJson("{\"start_ride\":\"2020-01-05T14:30:00.000Z\"}", RideTimeStamp.class);
        // 14:30 UTC plus India's 5:30 offset is 20:00, shown as 08:00 PM.
        assertEquals("Jan 05, 08:00 PM", times.getStartRide());
    }
}
