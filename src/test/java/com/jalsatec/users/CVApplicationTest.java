/*
 * Checks CVApplication.getAgo on dates written as the server sends them (yyyy-MM-dd HH:mm:ss,
 * local time): hours, then days, and an empty string for text it cannot parse.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CVApplicationTest {

    private static String serverDate(long millisAgo) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - millisAgo));
    }

    @Test
    public void agoOfServerDates() {
        // The extra minute keeps the gap above three hours even though the format drops
        // milliseconds.
        assertEquals("hace 3 horas", new CVApplication(1, "t", "c", serverDate(3 * 3600_000L + 60_000), null, 0, 0).getAgo());
        assertEquals("hace 1 día", new CVApplication(1, "t", "c", serverDate(26 * 3600_000L), null, 0, 0).getAgo());
        assertEquals("", new CVApplication(1, "t", "c", "ayer", null, 0, 0).getAgo());
    }
}
