/*
 * Tests MEApplicationAgentComponentStatusDataProvider's lookups against a device that is
 * registered and reported on through the server's HTTP endpoints. Setup registers one device, then
 * reports an install (status 2, 1.0.0) and an upgrade (status 4, 1.1.0) of the sample agent. It
 * waits for each report to be stored, because reports are processed on their own threads. Every
 * lookup, whether by resource UUID, machine name, ME UID, agent name, resource id or tag and
 * version, must then return that one upgraded row.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MEApplicationAgentComponentStatusDataProviderTest {

    /**
     * The UUID returned by registration; resourceId is the numeric key of the same MEResource row.
     */
    private static String resource;
    private static Long resourceId;

    /** Registers a device and reports an install, then an upgrade, of the sample agent on it. */
    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
        HttpResponse<String> registered = LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{\"device_identity\":{\"device_name\":\"pc-q\",\"domain_name\":\"corp\",\"device_uuid\":\"u-q\",\"service_tag\":\"st-q\",\"me_uid\":\"UID-Q\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\"}}");
        resource = new JSONObject(registered.body()).getJSONObject("message").getString("me_resource_id");
        resourceId = (Long) LaunchedServer.rows("MEResource", new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_UUID"), resource, 0)).get(0).get("ME_RESOURCE_ID");
        // report waits until each status is stored, so the upgrade always arrives after the
        // install has been stored and replaces it instead of racing it.
        report("2", "1.0.0", "1700000200");
        report("4", "1.1.0", "1700000300");
    }

    private static void report(String status, String version, String time) throws Exception {
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/application-agent/status", "{\"me_resource_id\":\"" + resource
                + "\",\"data\":{\"application_agent_status_details\":[{\"application_tag\":\"mesampleagent-win\",\"version\":\"" + version + "\",\"status\":\"" + status + "\",\"updated_time\":\"" + time + "\"}]}}");
        // 202 only means the report was accepted; it is stored later, hence the wait below.
        assertEquals(202, response.statusCode());
        Criteria stored = new Criteria(Column.getColumn("MEManagedComponentTag", "ME_RESOURCE_ID"), resourceId, 0)
                .and(new Criteria(Column.getColumn("MEManagedComponentTag", "VERSION"), version, 0));
        LaunchedServer.await("status " + status, () -> {
            try {
                return !LaunchedServer.rows("MEManagedComponentTag", stored).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static void assertUpgraded(List<MEApplicationAgentComponentStatus> statuses) {
        assertEquals(1, statuses.size());
        assertUpgraded(statuses.get(0));
        assertEquals("mesampleagent-win", statuses.get(0).getApplication_tag());
    }

    private static void assertUpgraded(MEApplicationAgentComponentStatus status) {
        assertEquals(4, status.getStatus());
        assertEquals("UPGRADE SUCCESSFUL", status.getStatus_message());
        assertEquals("1.1.0", status.getVersion());
        // The report's string updated_time is expected back as a long.
        assertEquals(1700000300L, status.getUpdated_time());
        assertEquals(resourceId, status.getMe_resource_id());
    }

    /** Every status query returns the one row the two reports left (the upgrade replaced the install). */
    @Test
    void statusQueriesReturnTheReportedStatus() {
        MEApplicationAgentComponentStatusDataProvider provider = MEApplicationAgentComponentStatusDataProvider.getInstance();
        assertUpgraded(provider.getApplicationAgentStatusByResource(resource));
        assertUpgraded(provider.getApplicationAgentStatusByMachineName("pc-q", "corp"));
        // Lowercase "uid-q" still finds the device registered with "UID-Q", so the ME UID lookup
        // ignores case.
        assertUpgraded(provider.getApplicationAgentStatusByMEUID("uid-q"));
        assertUpgraded(provider.getApplicationAgentStatusByMEUID("UID-Q", List.of("mesampleagent-win")));
        assertUpgraded(provider.getApplicationAgentStatus("MESampleAgent"));
        // This overload takes the numeric resource id as its decimal string.
        assertUpgraded(provider.getApplicationAgentStatus(String.valueOf(resourceId), "MESampleAgent"));
        assertUpgraded(provider.getApplicationAgentStatus(resource, "mesampleagent-win", "1.1.0"));
    }

    /** Blank or unmatched input gives an empty list, a missing tag null. */
    @Test
    void queriesWithoutInputOrMatchReturnNothing() {
        MEApplicationAgentComponentStatusDataProvider provider = MEApplicationAgentComponentStatusDataProvider.getInstance();
        // A blank domain gives no match even though the machine name exists.
        assertTrue(provider.getApplicationAgentStatusByMachineName("pc-q", "").isEmpty());
        assertTrue(provider.getApplicationAgentStatusByMEUID(null).isEmpty());
        assertTrue(provider.getApplicationAgentStatusByMEUID("UID-Q", List.of("mehostagent-win-neutral")).isEmpty());
        assertTrue(provider.getApplicationAgentStatusByResource("no-such-resource").isEmpty());
        // A null tag gives null rather than an empty list, because this overload returns a single
        // status.
        assertNull(provider.getApplicationAgentStatus(resource, null, "1.1.0"));
    }
}
