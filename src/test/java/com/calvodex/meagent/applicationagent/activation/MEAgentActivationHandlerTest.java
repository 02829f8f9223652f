/*
 * Tests MEAgentActivationHandler against the launched server. A valid status update writes a
 * MeApplicationAgentStatus row and republishes the tenant's windows store and provisioning file.
 * Invalid items throw MEAgentException, and an unprovisioned agent id returns false. The expected
 * ids, names and UUIDs come from the sample agent seeded in the shipped server home. All tests
 * share one server, so rows written by one test stay visible to the others.
 */
package com.calvodex.meagent.applicationagent.activation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.applicationagent.provision.MEAgentHandler;
import com.calvodex.meagent.exception.MEAgentException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MEAgentActivationHandlerTest {

    private static final String TENANT = LaunchedServer.TENANT_UUID;

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
        Path manifest = LaunchedServer.published("agent-data/MESampleAgent/windows/MESampleAgent-manifest.json");
        // Waits for the manifest that start-up writes, so that the sample agent's rows and files
        // exist before any test runs.
        LaunchedServer.await("start-up manifests", () -> Files.exists(manifest));
    }

    private static JSONArray statuses(JSONObject... items) {
        return new JSONArray(List.of(items));
    }

    private static JSONObject item(Object agentId, String tenant, Object status) {
        JSONObject item = new JSONObject();
        // putOpt skips a null value, so passing null leaves that key out entirely; the refusal
        // tests build their incomplete items this way.
        item.putOpt("APPLICATION_AGENT_ID", agentId);
        item.putOpt("TENANT_UUID", tenant);
        item.putOpt("STATUS", status);
        return item;
    }

    /** The status row is written and the tenant's windows agent store republished. */
    @Test
    void statusUpdateWritesRowAndPublishesTheTenantStore() throws Exception {
        // Agent id 2 is the seeded MESampleAgent. Status 1 is expected back as the row's STATUS
        // and as the string "1" in the store.
        assertTrue(MEAgentActivationHandler.getInstance().meApplicationStatusUpdate(statuses(item(2L, TENANT, 1))));

        List<Row> rows = LaunchedServer.rows("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), 2L, 0));
        assertEquals(1, rows.size());
        // The test tenant's UUID resolves to ME_TENANT_ID 1 in the seeded data.
        assertEquals(1L, rows.get(0).get("ME_TENANT_ID"));
        assertEquals(1, rows.get(0).get("STATUS"));

        JSONObject entry = new JSONObject(Files.readString(LaunchedServer.published("tenants/" + TENANT + "/windows/application-agent-store.json")))
                .getJSONArray("ApplicationAgentStore").getJSONObject(0);
        assertEquals("MESampleAgent", entry.getString("application_name"));
        assertEquals("9d8c7b6a-5f4e-4d3c-8b2a-190807060504", entry.getString("application_uuid"));
        assertEquals("1", entry.getString("status"));
        assertTrue(entry.getString("meta_file_path").endsWith("/agent-data/MESampleAgent/windows/MESampleAgent-manifest.json"), entry.toString());
        // Publishing is per OS: the tenant gets no linux store.
        assertFalse(Files.exists(LaunchedServer.published("tenants/" + TENANT + "/linux/application-agent-store.json")));
        // The provisioning file is rewritten as well, and it names the store file.
        assertTrue(Files.readString(LaunchedServer.published("tenants/" + TENANT + "/windows/server-provisioning.json")).contains("application-agent-store.json"));

        // MEAgentHandler's agent query reports the tenant status and the provisioned version.
        JSONObject agent = MEAgentHandler.getInstance().getMeApplicationAgentByName("MESampleAgent");
        JSONObject target = agent.getJSONArray("TARGET").getJSONObject(0);
        assertEquals(1, target.getInt("STATUS"));
        assertEquals(TENANT, target.getString("TENANT_UUID"));
        assertEquals("mesampleagent-win", agent.getJSONArray("METADATA").getJSONObject(0).getString("APPLICATION_TAG_NAME"));
        assertEquals(1, agent.getJSONArray("METADATA").getJSONObject(0).getJSONArray("VERSION").length());
    }

    /** Missing fields and an unknown tenant are refused; an unprovisioned agent writes nothing. */
    @Test
    void invalidStatusUpdatesAreRefused() throws Exception {
        MEAgentActivationHandler handler = MEAgentActivationHandler.getInstance();
        assertThrows(MEAgentException.class, () -> handler.meApplicationStatusUpdate(statuses(item(null, TENANT, 1))));
        assertThrows(MEAgentException.class, () -> handler.meApplicationStatusUpdate(statuses(item(2L, null, 1))));
        assertThrows(MEAgentException.class, () -> handler.meApplicationStatusUpdate(statuses(item(2L, TENANT, null))));
        // An unknown tenant is an error, unlike an unknown agent just below, which only makes the
        // call return false.
        assertThrows(MEAgentException.class, () -> handler.meApplicationStatusUpdate(statuses(item(2L, "no-such-tenant", 1))));
        // Agent 99 has no provisioning, so the call writes nothing and reports false instead of
        // throwing.
        assertFalse(handler.meApplicationStatusUpdate(statuses(item(99L, TENANT, 1))));
        assertTrue(LaunchedServer.rows("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), 99L, 0)).isEmpty());
        // The list entry point checks no provisioning: an unknown agent is refused and gets no row.
        assertThrows(MEAgentException.class, () -> handler.meApplicationStatusUpdate(List.of(new MEApplicationAgentStatusBean(98L, TENANT, 1))));
        assertTrue(LaunchedServer.rows("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), 98L, 0)).isEmpty());
    }

    /** A status array parsed from JSON text, whose small agent id the parser keeps as an Integer, is written. */
    @Test
    void statusUpdateFromParsedJsonText() throws Exception {
        // Parsing JSON text yields an Integer for 2, unlike the Long ids built above, so the
        // handler has to accept either numeric type.
        assertTrue(MEAgentActivationHandler.getInstance().meApplicationStatusUpdate(
                new JSONArray("[{\"APPLICATION_AGENT_ID\":2,\"TENANT_UUID\":\"" + TENANT + "\",\"STATUS\":1}]")));
    }
}
