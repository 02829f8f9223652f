/*
 * Loads the shipped logging settings into the global LogManager and captures System.err while
 * logging two records. One is an INFO record with a parameter and the other a SEVERE record with
 * an exception. The captured lines are then matched against the formatter layout. The relative
 * settings path resolves only when the working directory is the project root.
 */
package com.calvodex.meagent.logging;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MEAgentLogFormatterTest {

    /** With the shipped logging settings, records come out as "[time]|[level]|[logger]|[thread]|message", a thrown exception's trace after. */
    @Test
    void shippedLoggingWritesTheFormatterLayout() throws Exception {
        PrintStream console = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try (InputStream settings = Files.newInputStream(Paths.get("server-home/conf/logging.properties"))) {
            // System.err is swapped before readConfiguration, so a handler built from the settings
            // that writes to System.err writes into the buffer.
            System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
            LogManager.getLogManager().readConfiguration(settings);
            Logger logger = Logger.getLogger("MEAgentServerLogger");
            logger.log(Level.INFO, "tenant {0} ready", "t1");
            logger.log(Level.SEVERE, "publish failed", new IllegalStateException("boom"));
            for (Handler handler : Logger.getLogger("").getHandlers()) {
                // Flushing the root handlers pushes out any buffered output before the console
                // stream is restored.
                handler.flush();
            }
        } finally {
            System.setErr(console);
            // Resetting drops the handlers configured here, so later tests do not log into the
            // discarded buffer.
            LogManager.getLogManager().reset();
        }
        String[] lines = captured.toString(StandardCharsets.UTF_8).split("\\R");
        // A record's first line is a millisecond timestamp, the level, the logger name, a numeric
        // thread id and the formatted message. {0} is already replaced, so the INFO line ends in
        // "tenant t1 ready".
        String head = "^\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}]\\|\\[%s]\\|\\[MEAgentServerLogger]\\|\\[\\d+]\\|%s$";
        assertTrue(lines[0].matches(String.format(head, "INFO", "tenant t1 ready")), lines[0]);
        assertTrue(lines[1].matches(String.format(head, "SEVERE", "publish failed")), lines[1]);
        // The exception's class and message follow on their own line.
        assertTrue(lines[2].equals("java.lang.IllegalStateException: boom"), lines[2]);
        // The first stack frame is in this test class, where the exception was created.
        assertTrue(lines[3].trim().startsWith("at " + MEAgentLogFormatterTest.class.getName()), lines[3]);
    }
}
