/*
 * Posts host-agent status reports for five devices, then asks MEHostAgentTelemetry for the
 * tenant's counts per OS and status. Each status post answers 202 and is stored later, so report()
 * waits until the device has both its MEResource row and its MEHostAgentContact row. The counts
 * come back keyed by an OS letter. Each value is an array of single-key objects that map a status
 * to its count.
 */
package com.calvodex.meagent.server.telemetry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MEHostAgentTelemetryTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** Reports a host-agent status for a new device through HTTP and waits until its last contact is stored. */
    private static void report(String device, String tag, String status, long contactSeconds) throws Exception {
        // Every identity field is derived from the device name, so each call registers a distinct
        // device in the seeded tenant.
        String identity = "{\"device_name\":\"" + device + "\",\"domain_name\":\"corp\",\"device_uuid\":\"U-" + device + "\",\"service_tag\":\"ST-" + device
                + "\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\",\"me_uid\":\"uid-" + device + "\"}";
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"device_identity\":" + identity
                + ",\"data\":{\"host_agent_status_details\":{\"host_agent_status\":\"" + status + "\",\"host_agent_version\":\"1.0\",\"host_agent_tag\":\"" + tag
                + "\",\"host_agent_time\":\"" + contactSeconds + "\",\"policy_type\":\"Install\"}}}");
        // 202 means the report was accepted, not stored, hence the wait below.
        assertEquals(202, response.statusCode());
        Criteria named = new Criteria(new Column("MEResource", "NAME"), device, 0);
        LaunchedServer.await("contact of " + device, () -> {
            try {
                Object id = LaunchedServer.rows("MEResource", named).stream().findFirst().map(r -> r.get("ME_RESOURCE_ID")).orElse(null);
                return id != null && !LaunchedServer.rows("MEHostAgentContact", new Criteria(new Column("MEHostAgentContact", "ME_RESOURCE_ID"), id, 0)).isEmpty();
            } catch (Exception e) {
                // Checked exceptions from the row queries are rethrown unchecked so they can leave
                // the lambda.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Managed host agents contacted in the last 30 days are counted per OS and status. */
    @Test
    void countsManagedHostAgentsPerOsAndStatus() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        report("win1", "mehostagent-win-neutral", "2", now);
        report("win2", "mehostagent-win-neutral", "2", now);
        report("win3", "mehostagent-win-neutral", "4", now);
        // 40 × 86400 seconds puts this contact 40 days back, beyond the 30-day window, so winOld
        // must not be counted.
        report("winOld", "mehostagent-win-neutral", "2", now - 40L * 86400);
        report("lin1", "mehostagent-lin-amd-64bit", "2", now);

        JSONObject counts = MEHostAgentTelemetry.getInstance().getManagedHostAgentCount(LaunchedServer.TENANT_UUID);
        // Only w and l appear, because only windows and linux tags were reported.
        assertEquals(2, counts.length(), counts.toString());
        JSONObject windows = new JSONObject();
        // The single-key objects are merged into one object, so the check below does not depend on
        // element order.
        for (Object entry : counts.getJSONArray("w")) {
            windows.put(((JSONObject) entry).keys().next(), ((JSONObject) entry).getLong(((JSONObject) entry).keys().next()));
        }
        // Status 2 comes from win1 and win2 and status 4 from win3, while winOld is left out;
        // linux has one device with status 2.
        assertEquals("{\"2\":2,\"4\":1}", windows.toString());
        assertEquals("[{\"2\":1}]", counts.getJSONArray("l").toString());
    }

    /** A tenant with no managed host agents gives an empty object. */
    @Test
    void unknownTenantCountsNothing() {
        // An unknown tenant yields an empty object rather than an exception.
        assertEquals("{}", MEHostAgentTelemetry.getInstance().getManagedHostAgentCount("no-such-tenant").toString());
    }
}
