/*
 * Tries a fixed list of patterns in turn against the date text, after trimming it and dropping any
 * leading weekday. It returns the first strict parse that uses up the whole text. Patterns that
 * end in a zone read the zone from the text; the others are read as UTC.
 */
package com.mivorio.dev626263.app690063;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds: RFC-822 as in RSS ("Tue, 10 Jun 2003 04:00:00 GMT") and ISO-8601
 * ("2003-06-10T04:00:00Z", "2003-06-10"). Returns null for a text it cannot read.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z", "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "yyyy-MM", "yyyy"};

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // The weekday is left out: feeds often name the wrong one.
        text = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            // Locale.US keeps English month names such as Jun readable whatever the device
            // language is, and non-lenient parsing rejects values such as month 13.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Example: "2003-06-10" fails every pattern with a zone or a time, reaches yyyy-MM-dd
            // and is read as midnight UTC.
            if (!pattern.endsWith("z") && !pattern.endsWith("X")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A parse that stops early is rejected, so trailing text sends the loop on to the next
            // pattern instead of giving a partial date.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
