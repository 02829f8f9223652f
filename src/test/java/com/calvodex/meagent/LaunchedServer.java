/*
 * Test helper that boots one real server per JVM from a temporary copy of the server-home
 * directory, then offers HTTP calls, direct table reads and polling against it. start must run
 * first, because port, home, published and send all rely on the static state it sets. The copy
 * leaves out the published web folder's files, so every file a test finds there was written by the
 * running server.
 */
package com.calvodex.meagent;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.launcher.MEAgentServerLauncher;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the server as a user does, through the launcher, on a copy of the shipped server home
 * with port 0; each test class runs in its own JVM.
 */
public final class LaunchedServer {

    /**
     * The tenant UUID the tests put into request bodies and file paths; the tests expect the
     * shipped server data to know this tenant.
     */
    public static final String TENANT_UUID = "0b7c3f4e-1d2a-4c5b-9e8f-a1b2c3d4e5f6";
    private static MEAgentServerLauncher launcher;
    private static Path home;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private LaunchedServer() {
    }

    /** Starts once per JVM; each extra line is appended to mefw-server.conf first. */
    public static synchronized void start(String... confLines) throws Exception {
        // Later calls return at once and ignore their confLines, so the first test class started
        // in a JVM decides the configuration.
        if (launcher != null) {
            return;
        }
        home = Files.createTempDirectory("meagent-home");
        Path shipped = Paths.get("server-home").toAbsolutePath();
        try (Stream<Path> files = Files.walk(shipped)) {
            // Files.walk visits a directory before its contents, so createDirectories always runs
            // before any file is copied into it.
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(shipped.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else if (!source.toString().contains("webapps/me-agent")) {
                    Files.copy(source, target);
                }
            }
        }
        Path hostSettings = home.resolve("conf/host-settings.properties");
        // With port 0 the OS picks a free port, and port() reads back the one actually bound. If
        // the exact text "http.port=8080" is absent, the file is left unchanged.
        Files.writeString(hostSettings, Files.readString(hostSettings).replace("http.port=8080", "http.port=0"));
        Path conf = home.resolve("conf/MEAgentFramework/mefw-server.conf");
        for (String line : confLines) {
            // Each line is wrapped in newlines so that it never joins the file's last line.
            Files.writeString(conf, "\n" + line + "\n", StandardOpenOption.APPEND);
        }
        launcher = MEAgentServerLauncher.start(home.toString());
    }

    public static int port() {
        return launcher.getPort();
    }

    public static Path home() {
        return home;
    }

    /** A file under the published folder, e.g. "tenants/<uuid>/hostagent-settings.json". */
    public static Path published(String relative) {
        return home.resolve("webapps/me-agent/" + relative);
    }

    public static HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static List<Row> rows(String table, Criteria criteria) throws Exception {
        DataObject dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(table, criteria);
        List<Row> rows = new ArrayList<>();
        Iterator<?> iterator = dataObject.getRows(table);
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    /** Polls until the condition holds (queue items are processed on their own threads). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to twenty seconds. The condition is checked before the
        // deadline, so one that already holds returns without sleeping.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
