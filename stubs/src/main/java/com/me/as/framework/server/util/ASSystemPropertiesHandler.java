// Stand-in for the application server's system settings: where the server home folder is.
package com.me.as.framework.server.util;

public final class ASSystemPropertiesHandler {

    public static final String SERVER_HOME_PROPERTY = "server.home";

    private ASSystemPropertiesHandler() {
    }

    /** The server home folder, from the system property server.home. */
    public static String getServerHome() {
        String home = System.getProperty(SERVER_HOME_PROPERTY);
        if (home == null || home.isEmpty()) {
            throw new IllegalStateException("System property " + SERVER_HOME_PROPERTY + " is not set");
        }
        return home;
    }
}
