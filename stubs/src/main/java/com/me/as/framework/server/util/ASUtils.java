// Stand-in for the application server's general helpers: date text.
package com.me.as.framework.server.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class ASUtils {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    private ASUtils() {
    }

    /** The epoch-millisecond time as readable local date text, e.g. "2024-05-01 13:45:10 UTC". */
    public static String getDate(long millis) {
        return FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
