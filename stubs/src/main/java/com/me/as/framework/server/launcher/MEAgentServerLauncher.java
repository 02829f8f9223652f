// Stand-in for the application server's start-up of the ME agent server component: it sets the
// server home, loads the schema and seed rows into the store, creates and starts MEAgentService,
// binds the queues to their processors and serves the web application on 127.0.0.1.
package com.me.as.framework.server.launcher;

import com.adventnet.persistence.InMemoryStore;
import com.calvodex.meagent.service.MEAgentService;
import com.calvodex.meagent.util.MEPEUtils;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.queue.ASQueueHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Usage: MEAgentServerLauncher [patchClass patchMethod], with the system property server.home
 * (default "server-home"). Given a patch, its static method runs once the service is up.
 */
public class MEAgentServerLauncher {

    private static final long START_TIMEOUT_MILLIS = 120000L;
    private final Server server;

    private MEAgentServerLauncher(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        MEAgentServerLauncher launcher = start(System.getProperty("server.home", "server-home"));
        if (args.length == 2) {
            runPatch(args[0], args[1]);
        }
        launcher.server.join();
    }

    public static MEAgentServerLauncher start(String serverHome) throws Exception {
        File home = new File(serverHome).getCanonicalFile();
        System.setProperty("server.home", home.getPath());
        File conf = new File(home, "conf");
        try (InputStream logging = new FileInputStream(new File(conf, "logging.properties"))) {
            LogManager.getLogManager().readConfiguration(logging);
        }
        // LogManager loads a handler's formatter through the system class loader only; load it
        // through this one, where the component's classes are (as under mvn exec:java).
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            String formatter = LogManager.getLogManager().getProperty(handler.getClass().getName() + ".formatter");
            if (formatter != null) {
                handler.setFormatter((Formatter) Class.forName(formatter).getDeclaredConstructor().newInstance());
            }
        }
        Properties hostSettings = new Properties();
        try (InputStream settings = new FileInputStream(new File(conf, "host-settings.properties"))) {
            hostSettings.load(settings);
        }
        InMemoryStore.getInstance().loadSchema(new File(conf, "schema.json"));
        InMemoryStore.getInstance().loadRows(new File(conf, "seed-rows.json"));

        MEAgentService service = new MEAgentService();
        service.create(null);
        service.start();
        if (!ASApiFactoryProvider.getSchedulerAPI().awaitIdle(START_TIMEOUT_MILLIS)) {
            throw new IllegalStateException("ME agent service start-up did not finish");
        }
        for (String key : hostSettings.stringPropertyNames()) {
            if (key.startsWith("queue.")) {
                ASQueueHandler.bindProcessor(key.substring("queue.".length()), hostSettings.getProperty(key).trim());
            }
        }

        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(hostSettings.getProperty("http.port").trim())));
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/");
        webApp.setResourceBase(new File(home, hostSettings.getProperty("webapp.dir").trim()).getPath());
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        MEAgentServerLauncher launcher = new MEAgentServerLauncher(server);
        // Hands the component the server's communication settings, as the application server does.
        MEPEUtils.getInstance().setProtocol(server.getURI().getScheme());
        MEPEUtils.getInstance().setHttpPort(String.valueOf(launcher.getPort()));
        MEPEUtils.getInstance().setHttpsPort(hostSettings.getProperty("https.port").trim());
        return launcher;
    }

    /**
     * Runs a static patch method, as the server does after an upgrade.
     */
    public static void runPatch(String className, String methodName) throws Exception {
        Class.forName(className).getMethod(methodName).invoke(null);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
