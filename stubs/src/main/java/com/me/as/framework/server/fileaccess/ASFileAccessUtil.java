// Stand-in for the application server's file reading helpers: plain file I/O on the local disk.
package com.me.as.framework.server.fileaccess;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class ASFileAccessUtil {

    private ASFileAccessUtil() {
    }

    /** Opens the file; the caller closes the stream. */
    public static InputStream readFileFromServer(String path) throws IOException {
        return new BufferedInputStream(Files.newInputStream(Paths.get(path)));
    }

    /** Opens the file; the caller closes the stream. */
    public static InputStream getFileAsInputStream(String path) throws IOException {
        return readFileFromServer(path);
    }

    /** Loads a properties file (never null; a missing file throws). */
    public static Properties readProperties(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = readFileFromServer(path)) {
            props.load(in);
        }
        return props;
    }
}
