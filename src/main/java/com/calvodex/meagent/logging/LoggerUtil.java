/*
 * Builds the text of one log record: a bracketed header of time, level, logger name and thread id,
 * the caller's already formatted message on the same line, then any exception's stack trace.
 */
package com.calvodex.meagent.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

/**
 * The shared layout of the ME agent log files: one line per record with its time, level, logger
 * and thread, then the stack trace of a thrown exception, if any.
 */
public class LoggerUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"; // No I18N

    /**
     * Formats as "[time]|[level]|[logger]|[thread id]|message", e.g.
     * "[2024-01-31 10:15:00.123]|[INFO]|[MEAgentServerLogger]|[1]|started".
     */
    public static String defaultLogFormatter(LogRecord record, String message) {
        StringBuilder builder = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so a fresh one per call keeps concurrent callers
        // from sharing state. The time is rendered in the JVM's default zone.
        builder.append('[').append(new SimpleDateFormat(DATE_FORMAT).format(new Date(record.getMillis()))).append("]|");
        builder.append('[').append(record.getLevel().getName()).append("]|");
        builder.append('[').append(record.getLoggerName()).append("]|");
        builder.append('[').append(record.getLongThreadID()).append("]|");
        builder.append(message).append(System.lineSeparator());
        // The trace comes after the line separator, so it always starts on its own line.
        if (record.getThrown() != null) {
            StringWriter stackTrace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(stackTrace));
            builder.append(stackTrace);
        }
        return builder.toString();
    }
}
