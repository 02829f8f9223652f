/*
 * End-to-end test of the application agent status endpoint. A POST is answered 202 at once, the
 * report is stored as MEManagedComponentTag rows on a separate thread, and the whole parsed list
 * is handed to each listener registered under APPLICATION_STATUS_PROCESSOR. The test registers its
 * own recording listener through the conf line it passes to start. Because start ignores conf
 * lines once a server is running, this setup works only if this class is the first to start the
 * server in its JVM. Bodies the servlet cannot parse and queue are answered 500.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class MEApplicationAgentStatusUpdateServletTest {

    /** The status listener the start-up registers from APPLICATION_STATUS_PROCESSOR. */
    public static class RecordingListener implements MEApplicationAgentStatusInterface {
        /**
         * Keyed by resource UUID. It is concurrent because the listener runs on a server thread
         * while the test thread reads it.
         */
        static final Map<String, List<MEApplicationAgentComponentStatus>> RECEIVED = new ConcurrentHashMap<>();

        @Override
        public void processApplicationAgentStatus(String meResourceUUID, List<MEApplicationAgentComponentStatus> componentStatusList) {
            // The list is copied so that what is stored no longer depends on the caller's list.
            RECEIVED.put(meResourceUUID, new CopyOnWriteArrayList<>(componentStatusList));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start("APPLICATION_STATUS_PROCESSOR=" + RecordingListener.class.getName());
        // Listener registration finishes only after start returns, so the test waits for the
        // MEListenerList row before it sends any report.
        LaunchedServer.await("status listener registration", () -> {
            try {
                return !LaunchedServer.rows("MEListenerList", new Criteria(Column.getColumn("MEListenerList", "LISTENER_CLASSNAME"), RecordingListener.class.getName(), 0)).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static String register(String name) throws Exception {
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{\"device_identity\":{\"device_name\":\"" + name
                + "\",\"domain_name\":\"corp\",\"device_uuid\":\"u-" + name + "\",\"service_tag\":\"st-" + name + "\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\"}}");
        // Registration answers 200, unlike the status endpoint, which answers 202.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id");
    }

    private static Long resourceId(String uuid) throws Exception {
        return (Long) LaunchedServer.rows("MEResource", new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_UUID"), uuid, 0)).get(0).get("ME_RESOURCE_ID");
    }

    /** The report is queued, stored as a component-tag row of the seeded agent and handed to the listener. */
    @Test
    void statusReportIsStoredAndHandedToTheListeners() throws Exception {
        String resource = register("pc-app");
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/application-agent/status", "{\"me_resource_id\":\"" + resource
                + "\",\"data\":{\"application_agent_status_details\":[{\"application_tag\":\"mesampleagent-win\",\"version\":\"1.0.0\",\"previous_version\":\"0.9.0\",\"status\":\"2\",\"remarks\":\"ok\",\"updated_time\":\"1700000200\"},"
                + "{\"application_tag\":\"no-such-tag\",\"version\":\"1.0.0\",\"status\":\"2\",\"updated_time\":\"1700000200\"}]}}");
        assertEquals(202, response.statusCode());
        // error_code is a string inside the body, separate from the HTTP status.
        assertEquals("200", new JSONObject(response.body()).getJSONObject("message").getString("error_code"));

        Criteria byResource = new Criteria(Column.getColumn("MEManagedComponentTag", "ME_RESOURCE_ID"), resourceId(resource), 0);
        LaunchedServer.await("component tag row", () -> {
            try {
                return !LaunchedServer.rows("MEManagedComponentTag", byResource).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        List<Row> rows = LaunchedServer.rows("MEManagedComponentTag", byResource);
        // Two items were sent, but only the known tag is stored; the unknown tag gets no row.
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        // TAG_METADATA_ID 3 is the metadata row the test expects for mesampleagent-win.
        assertEquals(3L, row.get("TAG_METADATA_ID"));
        assertEquals(2, row.get("STATUS"));
        assertEquals("1.0.0", row.get("VERSION"));
        assertEquals("0.9.0", row.get("PREVIOUS_VERSION"));
        // The string updated_time is stored as MODIFIED_TIME, a long.
        assertEquals(1700000200L, row.get("MODIFIED_TIME"));

        LaunchedServer.await("listener call", () -> RecordingListener.RECEIVED.containsKey(resource));
        List<MEApplicationAgentComponentStatus> received = RecordingListener.RECEIVED.get(resource);
        // The listener receives both items, including the unknown tag, so the unknown tag is
        // dropped only from storage.
        assertEquals(2, received.size());
        assertEquals("mesampleagent-win", received.get(0).getApplication_tag());
        assertEquals(2, received.get(0).getStatus());
    }

    /** A body the servlet cannot parse and queue is answered 500. */
    @Test
    void unqueueableBodyIsAnsweredWith500() throws Exception {
        // One body is not JSON at all; the other is JSON but has no data object.
        for (String body : new String[]{"not json", "{\"me_resource_id\":\"x\"}"}) {
            HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/application-agent/status", body);
            assertEquals(500, response.statusCode(), body);
            assertEquals("500", new JSONObject(response.body()).getJSONObject("message").getString("error_code"));
        }
    }
}
