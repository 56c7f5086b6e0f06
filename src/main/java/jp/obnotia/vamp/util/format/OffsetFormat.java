/*
 * Recognises the two VAST offset forms, time and percentage, but converts only the time form to
 * milliseconds; a percentage is only matched here, never converted.
 */
package jp.obnotia.vamp.util.format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VAST offsets: a time "HH:MM:SS" or "HH:MM:SS.mmm", or a percentage such as "25%".
 */
public final class OffsetFormat {
    /**
     * Hours take any number of digits, minutes and seconds at most 59, and the fraction up to
     * three digits; whitespace around the whole text is allowed.
     */
    private static final Pattern TIME = Pattern.compile("^\\s*(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d{1,3}))?\\s*$");
    private static final Pattern PERCENT = Pattern.compile("^\\s*\\d+(?:\\.\\d+)?\\s*%\\s*$");

    private OffsetFormat() {
    }

    public static boolean isTime(String text) {
        return text != null && TIME.matcher(text).matches();
    }

    public static boolean isPercent(String text) {
        return text != null && PERCENT.matcher(text).matches();
    }

    /**
     * "00:01:05.5" gives 65500. Text that is not a time gives null.
     */
    public static Long toMillis(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = TIME.matcher(text);
        if (!m.matches()) {
            return null;
        }
        long millis = (Long.parseLong(m.group(1)) * 3600L + Long.parseLong(m.group(2)) * 60L
                + Long.parseLong(m.group(3))) * 1000L;
        if (m.group(4) != null) {
            // Right-pads the fraction to three digits so that it reads as milliseconds:
            // "1:02:03.25" gives (3600 + 120 + 3) * 1000 = 3723000, plus "250", so 3723250.
            String fraction = (m.group(4) + "00").substring(0, 3);
            millis += Long.parseLong(fraction);
        }
        return millis;
    }
}
